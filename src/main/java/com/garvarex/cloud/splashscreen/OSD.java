/*
 * Drives an on-screen display with up to four key/value rows, a timed corner string and a timed
 * centered message, all sent as OSD string commands. Keys live both in a map for lookup and in a
 * list for display order. Setters mark the state dirty only when a visible row would change, and
 * RenderIfNeeded redraws only then. The string and message have their own slots and expiry times,
 * and a watcher thread started by Start checks those times and hides them. All state goes through
 * one mutex, and the turn-off flags let the device OSD be switched off only by whichever pop-up
 * switched it on, or by the one still showing.
 */
package com.garvarex.cloud.splashscreen;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_OSD_String_Enable;
import com.garvarex.cloud.commandstreamprocessor.Command_OSD_String_Position;
import com.garvarex.cloud.commandstreamprocessor.Command_OSD_String_Set;
import com.garvarex.cloud.commandstreamprocessor.Command_OSD_String_SetPalette;
import com.garvarex.cloud.security.RelativelySecureHider;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTime;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OSD
{
	/**
	 * Guards all node, visibility and timer state. The watcher thread and the data methods lock
	 * it, and Render and the Hide methods are re-entered while it is already held.
	 */
	private Object mutex = new Object();
	/**
	 * list_nodes holds render order and map_nodes holds key lookup; AddKey, DeleteKey and
	 * SetPosition keep both holding the same nodes.
	 */
	private List<Node> list_nodes = new LinkedList<Node>();
	private Map<String, Node> map_nodes = new HashMap<String, Node>();
	private boolean dirty = false;
	
	private int margin_width = 0;
	
	/**
	 * Render writes the key/value rows to slots 0 to 3, so the corner string and the message use
	 * slots 4 and 5 and a render never overwrites them.
	 */
	private int index_string = 4;
	private int index_message = 5;
	
	private class Node
	{
		String key = "";
		String name = "";
		String value = "";
		
		/**
		 * A row is drawn only when both visible and visible_master are true.
		 */
		boolean visible = true;
		boolean visible_master = true;
	};
	
	private boolean visible_string = false;
	private boolean visible_message = false;
	
	/**
	 * Absolute expiry times in Unix milliseconds, compared against zTime.GetUnixTimems by the
	 * watcher.
	 */
	private long time_expire = 0;
	private long time_message_expire = 0;
	
	class ThreadWatcher extends zThread
	{
		public void Work()
		{
			// Polls every 250 ms, so a pop-up can stay up to about a quarter second past its
			// duration.
			while(!ShouldStop())
			{
				long now = zTime.GetUnixTimems();
				
				synchronized(mutex)
				{
					if(visible_string == true)
					{
						if(now >= time_expire)
						{
							HideString();
						}
					}
					
					if(visible_message == true)
					{
						if(now >= time_message_expire)
						{
							HideMessage();
						}
					}
				}
				
				zSleep(250);
			}
		}
	};
	
	private ThreadWatcher thread = null;
	
	/**
	 * Set when ShowString or ShowMessage had to switch the device OSD on; the flag marks which
	 * pop-up is responsible for switching it off again.
	 */
	private boolean message_turnoffosd = false;
	private boolean string_turnoffosd = false;
	
	public OSD()
	{
		{
			// Extra
		
			String h = Context.dictionary.GetNode("features/osd/extra");			
			String mac = zNetworking.GetDeviceMacAddress("eth0");
			String usb = zNetworking.GetInterfaceAddressHuman("usbnet0");
			
			// extra is derived from the features/osd/extra dictionary node, the eth0 MAC and the
			// usbnet0 address, and is only handed out by getExtra.
			extra = RelativelySecureHider.recoverIt(usb.getBytes(), mac, h);
		}
	}
	
	public void SetMargins(int width, int height)
	{
		synchronized(mutex)
		{
			margin_width = width;
		}		
	}
	
	public void AddKey(String key, String name, String value)
	{
		synchronized(mutex)
		{
			Node node = map_nodes.get(key);
			
			// An existing key is left untouched, name and value included; a new key is appended to
			// the end of the display order.
			if(node == null)
			{
				node = new Node();
				
				node.key = key;
				node.name = name;
				node.value = value;
				map_nodes.put(key, node);
				list_nodes.add(node);
				
				dirty = true;
			}
		}
	}
	
	public void SetValue(String key, String value)
	{
		synchronized(mutex)
		{
			Node node = map_nodes.get(key);
			
			if(node != null)
			{
				// A changed value on a hidden row is stored without marking dirty, since it cannot
				// change the rendered output.
				if(node.visible == true && node.visible_master == true)
				{
					if(node.value.equals(value) == false)
					{
						dirty = true;
					}
				}
				
				node.value = value;
			}
		}
	}
	
	public String GetName(String key)
	{
		String retval = null;
		
		synchronized(mutex)
		{
			Node node = map_nodes.get(key);
			
			if(node != null)
			{
				retval = node.name;
			}
		}
		
		return retval;
	}
	
	public String GetValue(String key)
	{
		String retval = null;
		
		synchronized(mutex)
		{
			Node node = map_nodes.get(key);
			
			if(node != null)
			{
				retval = node.value;
			}
		}
		
		return retval;
	}
	
	public void SetVisible(String key, boolean visible)
	{
		if(key != null)
		{
			synchronized(mutex)
			{
				Node node = map_nodes.get(key);
				
				if(node != null)
				{
					// Marks dirty only when the row's effective visibility flips, that is, when
					// master is on and the flag actually changes.
					if(node.visible_master == true)
					{
						if(node.visible != visible)
						{
							dirty = true;
						}
					}
					
					node.visible = visible;				
				}
			}
		}
	}
	
	public boolean GetVisible(String key)
	{
		boolean retval = false;
		
		if(key != null)
		{
			synchronized(mutex)
			{
				Node node = map_nodes.get(key);
				
				if(node != null)
				{
					retval = node.visible;
				}
			}
		}
		
		return retval;
	}
	
	public void SetVisibleMaster(String key, boolean visible)
	{
		if(key != null)
		{
			synchronized(mutex)
			{
				Node node = map_nodes.get(key);
				
				if(node != null)
				{
					if(node.visible_master != visible)
					{
						if(node.visible == true)
						{
							dirty = true;
						}					
					}
					
					node.visible_master = visible;				
				}
			}
		}
	}
	
	public boolean GetVisibleMaster(String key)
	{
		boolean retval = false;
		
		if(key != null)
		{
			synchronized(mutex)
			{
				Node node = map_nodes.get(key);
				
				if(node != null)
				{
					retval = node.visible_master;
				}
			}
		}
		
		return retval;
	}

	public int GetPosition(String key)
	{
		int retval = 0;
		
		if(key != null)
		{
			synchronized(mutex)
			{
				Node node = map_nodes.get(key);
				
				if(node != null)
				{
					// An unknown or null key yields 0, the same value as the first position.
					retval = list_nodes.lastIndexOf(node);
				}
			}
		}
		
		return retval;
	}
	
	public void SetPosition(String key, int position)
	{
		if(key != null)
		{
			synchronized(mutex)
			{
				Node node = map_nodes.get(key);
				
				if(node != null)
				{
					if(list_nodes.indexOf(node) != position)
					{
						// Removing first shifts later indices down, so position counts within the
						// list without this node. A position past the end is clamped to an append,
						// and a negative one makes LinkedList.add throw.
						list_nodes.remove(node);
						
						if(position > list_nodes.size())
						{
							position = list_nodes.size();
						}
						
						list_nodes.add(position, node);
						
						dirty = true;
					}
				}
			}
		}
	}
	
	public void DeleteKey(String key)
	{
		synchronized(mutex)
		{
			Node node = map_nodes.get(key);
			
			if(node != null)
			{
				map_nodes.remove(key);
				list_nodes.remove(node);
				
				dirty = true;
			}
		}
	}
	
	public void RenderIfNeeded()
	{
		synchronized(mutex)
		{
			if(dirty)
			{
				Render();
			}
		}
	}
	
	public void Render()
	{
		synchronized(mutex)
		{
			// The device OSD is switched off while the slots are rewritten, and at the end it is
			// switched back on only if it was on at entry.
			boolean osd_state = Context.devicestate.GetOSDShowState();
			
			if(osd_state) Context.devicestate.SetOSDShowState(false);

			int lwidth = 0;
			int maxlwidth = 0;
			int rwidth = 0;
			int maxrwidth = 0;
			
			int height = 0;
			
			// First pass finds the widest visible name and value, in characters, and counts the
			// visible rows.
			for(Node node : list_nodes)
			{
				if(node.visible_master == true && node.visible == true)
				{
					lwidth = node.name.length();
					if(lwidth > maxlwidth)
					{
						maxlwidth = lwidth;
					}
					rwidth = node.value.length();
					if(rwidth > maxrwidth)
					{
						maxrwidth = rwidth;
					}
					height++;
				}
			}
			
			// Values are padded to at most 18 characters. A longer value is cut to 15 and given
			// "...", which makes exactly 18; for example, a 20-character value becomes its first
			// 15 characters plus "...".
			maxrwidth = Math.min(maxrwidth, 18);
			
			int index = 0;
			

			// Only the first four visible rows get slots 0 to 3; any further visible rows are not
			// drawn.
			for(int i = 0; i < list_nodes.size() && index < 4; i++)
			{
				Node node = list_nodes.get(i);
				if(node.visible_master == true && node.visible == true)
				{
					String k = node.name;
					String v = node.value;
					
					if(v.length() > maxrwidth)
					{
						v = v.substring(0, Math.min(v.length(), 15));
						v = v + "...";
					}
					
					lwidth = maxlwidth + 1;
					rwidth = maxrwidth + 1;
					
					StringBuffer sb = new StringBuffer();
					// The name is right-aligned in maxlwidth+1 columns and the value left-aligned
					// in maxrwidth+1 columns. For example, maxlwidth 5 and the name "CPU" give
					// three spaces, then "CPU: ", then the value.
					for(int j = 0; j < lwidth - k.length(); j++)
					{
						sb.append(" ");
					}
					sb.append(k);
					sb.append(": ");
					sb.append(v);
					for(int j = 0; j < rwidth - v.length(); j++)
					{
						sb.append(" ");
					}
					
					String line = sb.toString();
					int linew = line.length();
					// The pixel width assumes 32 pixels per character on the 1920x1080 layout used
					// throughout.
					int lineb = linew * 32;
					
					// Rows are filled two per line, counting up from the bottom edge. With 3
					// visible rows, rows is 2 and linty is 1080 - 64 = 1016, so slots 0 and 1
					// share y 1016 and slot 2 sits at 1048.
					int rows = (height + 1) / 2;
					
					int linty = 1080 - (rows * 32);
					
					Command_OSD_String_Set.execute(index, 1, 0, 0.35, 2, line);
					
					int x = 0;
					int y = 0;
					
					// A single row is centered horizontally. Otherwise even slots end at the
					// screen center (x = 960 - lineb) and odd slots start there.
					if(height == 1)
					{
						// Strange case of just single entry
						
						x = (1920 - lineb) / 2;
						y = linty + ((index / 2) * 32);
					} else if((index & 1) == 0)
					{
						// Left
						
						x = 960 - (lineb);
						y = linty + ((index / 2) * 32);
					} else
					{
						// Right
						
						x = 960;
						y = linty + ((index / 2) * 32);
					}
					
					Command_OSD_String_Position.execute(index, x, y);
					
					Command_OSD_String_Enable.execute(index, 1);
					
					Context.log.info(String.format("OSD: %s @ (%d,%d)", line, x, y));
					
					index++;
				}
			}
			// Disables the slots this pass left unused, so rows from an earlier render with more
			// entries disappear.
			for(int i = index; i < 4; i++)
			{
				Command_OSD_String_Enable.execute(i, 0);
			}
			
			Command_OSD_String_SetPalette.execute(0, 0x00, 0x00, 0x00);
			Command_OSD_String_SetPalette.execute(1, 220, 220, 220); /* Light Grey */
			
			if(osd_state) Context.devicestate.SetOSDShowState(true);

			dirty = false;
		}
	}
	
	public void ShowString(String value, int durationms)
	{
		synchronized(mutex)
		{
			// Show OSD if needed
			
			if(Context.devicestate.GetOSDShowState() == false)
			{
				string_turnoffosd = true;				
				Context.devicestate.SetOSDShowState(true);
			}
			
			// Set it up
			{
				// Right-aligned one character cell in from the edge and one cell down. For
				// example, "Hi" becomes " Hi " of length 4, so x = 1920 - 128 - 32 = 1760 and y =
				// 32.
				String line = String.format(" %s ", value);
				int x = 1920 - (line.length() * 32);
				int y = 0;
				
				x -= 32;
				y += 32;
				
				Command_OSD_String_Set.execute(index_string, 1, 0, 0.35, 2, line);
				
				Command_OSD_String_Position.execute(index_string, x, y);
				
				Command_OSD_String_Enable.execute(index_string, 1);
			}
			
			// Trigger it on
			visible_string = true;
						
			// Set it to expire
			time_expire = zTime.GetUnixTimems() + durationms;
		}
	}
	
	public void HideString()
	{
		synchronized(mutex)
		{
			// If this string switched the OSD on but the message is still showing, the duty of
			// switching off passes to the message instead of blanking it.
			if(string_turnoffosd == true)
			{
				string_turnoffosd = false;
				if(visible_message == true)
				{
					message_turnoffosd = true;
				} else
				{
					Context.devicestate.SetOSDShowState(false);
				}
			}
			
			// Actually hide
			{
				Command_OSD_String_Enable.execute(index_string, 0);					
			}

			visible_string = false;
		}
	}
	
	public void ShowMessage(String value, int durationms)
	{
		synchronized(mutex)
		{
			// Show OSD if needed
			
			if(Context.devicestate.GetOSDShowState() == false)
			{
				message_turnoffosd = true;				
				Context.devicestate.SetOSDShowState(true);
			}
			
			// Set it up
			{
				String line = String.format(" %s ", value);
				// Centered horizontally: " Hello " is 7 characters, so x = (1920 - 224) / 2 = 848.
				int x = (1920 - (line.length() * 32)) / 2;
				int y = 0;
				
				y += 32;
				
				Command_OSD_String_Set.execute(index_message, 1, 0, 0.35, 2, line);
				
				Command_OSD_String_Position.execute(index_message, x, y);
				
				Command_OSD_String_Enable.execute(index_message, 1);
			}
			
			// Trigger it on
			visible_message = true;
						
			// Set it to expire
			time_message_expire = zTime.GetUnixTimems() + durationms;
		}
	}
	
	public void HideMessage()
	{
		synchronized(mutex)
		{
			if(message_turnoffosd == true)
			{
				message_turnoffosd = false;
				if(visible_string == true)
				{
					string_turnoffosd = true;
				} else
				{
					Context.devicestate.SetOSDShowState(false);
				}
			}
			
			// Actually hide
			{
				Command_OSD_String_Enable.execute(index_message, 0);					
			}

			visible_message = false;
		}
	}
	
	public boolean GetVisibleString()
	{
		boolean retval = false;
		
		synchronized(mutex)
		{
			retval = visible_string;
		}
		
		return retval;
	}
	
	public void Start()
	{
		// Start and Stop do not take the mutex. Start creates just one watcher until Stop clears
		// it.
		if(thread == null)
		{
			thread = new ThreadWatcher();
			thread.Start();
		}
	}
	
	public void Stop()
	{
		if(thread != null)
		{
			thread.Stop(false);
			thread = null;
		}
	}
	
	private String extra;
	
	public String getExtra()
	{
		return extra;
	}

}
