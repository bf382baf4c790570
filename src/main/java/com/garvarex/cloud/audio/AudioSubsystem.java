/*
 * Keeps audio settings (source, mute, volume, bass, treble) for four fixed output channels, each
 * reachable by name or by numeric id. Initialize creates the two maps and must run before Load,
 * which fills them. Both maps hold the same ChannelState objects, so a change made through one
 * lookup is seen through the other.
 */
package com.garvarex.cloud.audio;

import com.garvarex.cloud.Context;

import java.util.HashMap;
import java.util.Map;

public class AudioSubsystem {
  public Object mutex;
  enum Source { hdmi, analog };
  /**
   * Load leaves mute unset, so it keeps the Java default of false.
   */
  class ChannelState {
    String name;
    int index;
    Source source;
    boolean mute;
    int volume_db;
    int bass_db;
    int treble_db;
  }
  // Supported Audios
  // id 0 = USBC
  // id 1 = DisplayPort
  // id 2 = HDMI3
  // id 3 = HDMI4
  Map<String,ChannelState> map_name;
  Map<Integer,ChannelState> map_index;

  public AudioSubsystem( ) {
    Initialize();
  }

  void Initialize() {
    mutex = new Object();
    map_name = new HashMap<String,ChannelState>();
    map_index = new HashMap<Integer,ChannelState>();
  }

  void Load() {
    // Default channels are built only when the dictionary has no audio/subsystem/state node; when
    // the node exists, Load adds nothing and both maps stay as they were.
    if (!Context.dictionary.ExistNode("audio/subsystem/state")) {
      ChannelState channel = new ChannelState();
      channel.name = "USBC";
      channel.index = 0;
      channel.source = Source.hdmi;
      channel.volume_db = 0;
      channel.bass_db = 0;
      channel.treble_db = 0;
      map_name.put(channel.name, channel);
      map_index.put(channel.index, channel);
  
      channel = new ChannelState();
      channel.name = "DisplayPort";
      channel.index = 1;
      channel.source = Source.hdmi;
      channel.volume_db = 0;
      channel.bass_db = 0;
      channel.treble_db = 0;
      map_name.put(channel.name, channel);
      map_index.put(channel.index, channel);
  
      channel = new ChannelState();
      channel.name = "HDMI3";
      channel.index = 2;
      channel.source = Source.hdmi;
      channel.volume_db = 0;
      channel.bass_db = 0;
      channel.treble_db = 0;
      map_name.put(channel.name, channel);
      map_index.put(channel.index, channel);
  
      channel = new ChannelState();
      channel.name = "HDMI4";
      channel.index = 3;
      channel.source = Source.hdmi;
      channel.volume_db = 0;
      channel.bass_db = 0;
      channel.treble_db = 0;
      map_name.put(channel.name, channel);
      map_index.put(channel.index, channel);
    }
  }
  
  void Save() {

  }
}
