/*
 * Renders a 1920x1080 splash PNG made of a background image, an optional audio-playing badge, an
 * optional translucent panel and optional key/value rows near the bottom-right. The panel's title
 * and column text get their {key} placeholders filled from the key/value store. That store mirrors
 * OSD's map plus ordered list under one mutex, and its setters mark the image dirty so
 * RenderIfNeeded writes a new file only after a change. Each Render refreshes the splash data from
 * the device state, draws background and panel through DrawBackground, then the rows, and writes
 * the PNG to the output filename.
 */
package com.garvarex.cloud.splashscreen;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.tools.zGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Screen
{
	private Object mutex = new Object();
	private List<Node> list_nodes = new LinkedList<Node>();
	private Map<String, Node> map_nodes = new HashMap<String, Node>();
	private String filename_background = "";
	private String filename_output = "";
	private boolean dirty = false;
	
	private int margin_width = 50;
	private int margin_height = 50;
	
	/**
	 * Read from Context.devicestate at construction, so that must be set up before a Screen is
	 * created; Render refreshes it.
	 */
	DeviceState.SplashData splashdata = Context.devicestate.GetSplashData();
	
	/**
	 * Panel geometry: the panel is inset 150 pixels left and right and 230 pixels top and bottom.
	 * py also shifts by the splash yoffset and is recomputed in DrawBackground, which also sets pw
	 * and ph.
	 */
	int marginw = 150;
	int marginh = 230;
	int px = marginw;
	int py = marginh + splashdata.yoffset;
	int pw;
	int ph;
	
	private class Node
	{
		String key = "";
		String name = "";
		String value = "";
		
		boolean visible = true;
		boolean visible_master = true;
	};
	
	/**
	 * Splash data is refreshed only inside Render and no setter here watches it, so this is how to
	 * make RenderIfNeeded redraw after it changes.
	 */
	public void SetDirty()
	{
		synchronized(mutex)
		{		
			dirty = true;			
		}
	}
	
	public void SetBackgroundImageFilename(String filename)
	{
		synchronized(mutex)
		{
			if(filename_background.equals(filename) == false)
			{
				filename_background = filename;
				dirty = true;
			}
		}
	}
	
	public String GetBackgroundImageFilename()
	{
		String retval;
		
		synchronized(mutex)
		{
			retval = filename_background;
		}
		
		return retval;
	}
	
	public void SetOutputImageFilename(String filename)
	{
		synchronized(mutex)
		{
			if(filename_output.equals(filename) == false)
			{
				filename_output = filename;
				dirty = true;
			}
		}
	}
	
	public String GetOutputImageFilename()
	{
		String retval;
		
		synchronized(mutex)
		{
			retval = filename_output;
		}
		
		return retval;
	}
	
	public void SetMargins(int width, int height)
	{
		synchronized(mutex)
		{
			margin_width = width;
			margin_height = height;
		}		
	}
	
	public void AddKey(String key, String name, String value)
	{
		synchronized(mutex)
		{
			Node node = map_nodes.get(key);
			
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
				// Hidden values can still appear through placeholders in the panel text.
				if(node.value.equals(value) == false)
				{
					dirty = true;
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
		// An unknown key reads as an empty string here, unlike OSD, which returns null.
		String retval = "";
		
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
		BufferedImage canvas = null;
		BufferedImage img = null;
		
		synchronized(mutex)
		{

			// Refresh splash data
			
			splashdata = Context.devicestate.GetSplashData();
		
			// Create a canvas for drawing
			canvas = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
			
			// Paint it all
			Graphics2D g = canvas.createGraphics();
			zGraphics zg = new zGraphics(g);
			
			zg.SetFont("Arial", 36);
			
			// Draw background image
			
			DrawBackground(canvas);
			
			// Draw the Key Metrics
			
			if(splashdata.showkvps)
			{						
				int width = 0;
				int maxwidth = 0;
				
				int height = 0;
				
				// Widths here are in pixels for the current 36-point font, not in characters.
				for(Node node : list_nodes)
				{
					if(node.visible_master == true && node.visible == true)
					{
						width = zg.GetTextWidth(node.value);
						if(width > maxwidth)
						{
							maxwidth = width;
						}
						height++;
					}
				}
				
				// The last visible row sits margin_height above the bottom, and earlier rows stack
				// upward 40 pixels apart. With 3 rows and a margin of 50, y starts at 1080 - 50 -
				// 80 = 950, then 990 and 1030.
				int y = canvas.getHeight() - margin_height - ((height - 1) * 40);
				
				// Render the Key Value pairs
				
				for(int i = 0; i < list_nodes.size(); i++)
				{
					Node node = list_nodes.get(i);
					if(node.visible_master == true && node.visible == true)
					{
						String text = node.value;
						// Render KV Value (Right Justified)
						int x = canvas.getWidth() - margin_width - maxwidth;
						zg.OutlineText(text, x, y);
						
						// Render KV separator
						text = ": ";
						x -= zg.GetTextWidth(text);
						zg.OutlineText(text, x, y);
						
						// Render KV Name (Right Justified)
						text = node.name;
						x -= zg.GetTextWidth(text);
						zg.OutlineText(text, x, y);
						
						y += 40;
					}
				}
			}
			
			// Write it out!
			try
			{
				// Write a PNG out
				ImageIO.write(canvas, "png", new File(filename_output));
				
				// Done.
				
				dirty = false;
			} catch (IOException e)
			{
				// A failed write leaves dirty set, so the next RenderIfNeeded tries again.
				e.printStackTrace();
			}
			
			g.dispose();
		}		
	}
	
	void DrawBackground(BufferedImage canvas)
	{
		BufferedImage img = null;
		Graphics2D g = canvas.createGraphics();;
		
		// An unreadable background is ignored and img stays null.
		try
		{
			img = ImageIO.read(new File(filename_background));
		} catch (IOException e)
		{
		}
		g.drawImage(img, 0, 0, canvas.getWidth(), canvas.getHeight(), null);		
		
		if(splashdata.showaudioonly)
		{
			BufferedImage audioicon = null;

			zGraphics zg = new zGraphics(g);

			try
			{
				audioicon = ImageIO.read(new File("/opt/scripts/showimage_images/audio_icon.png"));
			} catch (IOException e)
			{
			}

			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


			// Audio badge: a 100x100 icon at y = 1080 - 230 + 20 = 870 with its label at 990, both
			// at the panel's left inset.
			g.drawImage(audioicon, px, canvas.getHeight() - marginh+20, 100, 100, null);

			g.setColor(new Color(255, 255, 255, 255));
			zg.SetFont("Arial", 24);
			g.drawString("Audio Playing", px, canvas.getHeight() - marginh + 140);
		}
		
		// py is recomputed here from the refreshed yoffset, because the field initializer ran only
		// once, at construction.
		if(splashdata.showpanel)
		{
			// Translucency Box
			
			py = marginh + splashdata.yoffset;
			
			zGraphics zg = new zGraphics(g);
			
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			g.setColor(new Color(36, 39, 36, 64));
			
			// On the 1920x1080 canvas the panel is 1620 by 620 pixels.
			pw = canvas.getWidth() - (marginw * 2);
			ph = canvas.getHeight() - (marginh * 2);
			
			// Translucent fill first, then a black outline and a white outline one pixel inside
			// it.
			g.fillRoundRect(px, py, pw, ph, 50, 50);
			g.setColor(new Color(0, 0, 0, 255));
			g.drawRoundRect(px, py, pw, ph, 50, 50);
			g.setColor(new Color(255, 255, 255, 255));
			g.drawRoundRect(px + 1, py + 1, pw - 2, ph - 2, 50, 50);
			
			// Draw Title
			
			g.setColor(new Color(255, 255, 255, 255));

			
			zg.SetFontBold("Arial", 72);
			String txt = ProcessString(splashdata.title);
			// Each text line is centered in the panel width; the title, subtitle and column title
			// baselines are at py + 100, py + 180 and py + 280.
			zg.OutlineText(txt, px + ((pw - zg.GetTextWidth(txt)) / 2), py + 100);
			
			// Draw Subtitle
			
			zg.SetFont("Arial", 45);
			txt = ProcessString(splashdata.subtitle);
			zg.OutlineText(txt, px + ((pw - zg.GetTextWidth(txt)) / 2), py + 100 + 80);
			
			
			// Draw First Column Title
			
			zg.SetFont("Arial", 36);
			txt = ProcessString(splashdata.columntitle);
			zg.OutlineText(txt, px + ((pw - zg.GetTextWidth(txt)) / 2), py + 100 + 180);
			
			// Draw First Column
			
			if(splashdata.secondcolumn)
			{
				// Column lines start at py + 360 and step down 40 pixels; in two-column mode each
				// column is centered in its own half of pw (810 pixels).
				String[] parts = splashdata.col1.split("\n");
				
				for(int i = 0; i < parts.length; i++)
				{
					if(parts[i] != null)
					{
						int cy = py + 100 + 180 + 80 + (i * 40);
						txt = ProcessString(parts[i].trim());
						zg.OutlineText(txt, px + (((pw / 2) - zg.GetTextWidth(txt)) / 2), cy);
					}
				}
				
				// Draw Second Column

				parts = splashdata.col2.split("\n");
				
				for(int i = 0; i < parts.length; i++)
				{
					if(parts[i] != null)
					{
						int cy = py + 100 + 180 + 80 + (i * 40);
						txt = ProcessString(parts[i].trim());
						zg.OutlineText(txt, px + (pw / 2) + (((pw / 2) - zg.GetTextWidth(txt)) / 2), cy);
					}
				}
				
				// Draw Separators
				
				{
					g.setColor(new Color(128, 128, 210, 255));
					g.setStroke(new BasicStroke((float)6.0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					
					// The separator runs down the panel's center from py + 345 to 50 pixels above
					// the panel's bottom. With yoffset 0 that is x 960 from y 575 to 800, with the
					// "or" disc centered at y 687.
					int orx = (int)(px + (pw / 2));
					int ory = (int)(py + 100 + 180 + 65);
					
					g.drawLine(orx, ory, orx, (int)(py + ph - 50));
					
					int radius = 25;
					g.fillOval(orx - radius, (ory + (int)(py + ph - 50)) / 2 - radius, radius * 2, radius * 2);
					
					zg.SetFontItalic("Arial", 24);
					g.setColor(new Color(255, 255, 255, 255));
					
					zg.CenterText("or", orx - radius, (ory + (int)(py + ph - 50)) / 2 + 6, radius *2);
				}
			} else
			{				
				String[] parts = splashdata.col1.split("\n");
				
				for(int i = 0; i < parts.length; i++)
				{
					if(parts[i] != null)
					{
						int cy = py + 100 + 180 + 80 + (i * 40);
						txt = ProcessString(parts[i].trim());
						zg.OutlineText(txt, px + ((pw - zg.GetTextWidth(txt)) / 2), cy);
					}
				}
			}
		}
		
		g.dispose();
		
		
	}
	
	/**
	 * Replaces each "{key}" with that node's value in list order, so a value containing a
	 * placeholder for a later key gets expanded too. Called from DrawBackground while Render
	 * already holds the mutex, which is fine because the lock is re-entrant.
	 */
	String ProcessString(String input)
	{
		String output = input;
		
		synchronized(mutex)
		{
			for(Node node : list_nodes)
			{
				// Literal replacement of "{key}" placeholders
				String k = "{" + node.key + "}";
				output = output.replace(k, node.value);
			}
			
			return output;
		}
	}
}
