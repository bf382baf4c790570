/*
 * Applies the master audio volume through Command_Audio_Volume_Set.execute_internal.
 * SetMasterVolume applies a value at once on the caller's thread. The Work loop, run as a zThread,
 * wakes when event_dirty is signalled or after one second. It takes and clears dirty under mutex,
 * resets the event and, when the flag was set, applies volume_current. volume_current starts from
 * the device state's mastervolume at construction.
 */
package com.garvarex.cloud.devicestate;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_Audio_Volume_Set;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zThread;

public class MasterVolumeEngine extends zThread
{
   //============================================================================
   // variables
   //============================================================================
   Object mutex;
   /**
    * Read and cleared only inside the mutex block in Work.
    */
   boolean dirty = false;
   int volume_current;
   zEvent event_dirty;
   
   //============================================================================
   // construction
   //============================================================================
   public MasterVolumeEngine() {
      mutex = new Object();
      event_dirty = new zEvent(false);
      volume_current = Context.devicestate.GetAudio().mastervolume;  
   }

   //============================================================================
   // public routines
   //============================================================================
   public void SetMasterVolume(int volume) {
      // Don't queue up volume.....just set it
      SetMasterVolumeInternal(volume);
   }
   
   public void SetMasterVolumeInternal(int volume) {
      Command_Audio_Volume_Set.execute_internal(volume);
   }
   
   //============================================================================
   // private routines
   //============================================================================
   @Override
   public void Work() {
      // The one-second timeout on event_dirty bounds how long a stop request waits to be noticed
      // when nothing is signalled.
      while(ShouldStop() == false) {
         // Wait 1 second to check for stop
         event_dirty.Wait(1000L);

         // Check for dirty
         boolean check = false;
         synchronized(mutex) {
            int newvolume = volume_current;
            // Reading and clearing the flag together, with the event reset, means a change
            // signalled after this block is picked up on the next pass.
            check = dirty;
            dirty = false;
            event_dirty.Reset();
         }
         
         if(check) {
            Context.log.info(String.format("Setting master volume: %d dB", volume_current));
            SetMasterVolumeInternal(volume_current);
         }
      }
   }
}
