/*
 * Makes fixed-size thumbnails for the files in one image folder and writes them, under the same
 * file names, into a second folder. Scan indexes the existing thumbnails by name, then reads each
 * source with ImageIO. It scales the image into a 320-wide, 16:9 box using GetScaledDimensions,
 * centres it on a canvas of that full size and writes the result in the format named by the file
 * extension. BackgroundScan runs the same Scan on a zThread, so the calling thread doesn't wait.
 */
package com.garvarex.cloud.digitalsignage;

import com.garvarex.tools.zThread;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class zSignThumbnails
{
	File folder_images = null;
	File folder_thumbnails = null;
	int maxwidth, maxheight;
	double aspectratio;
	
	public zSignThumbnails()
	{
		folder_images = new File("/opt/scripts/showimage_images");
		folder_thumbnails = new File("/opt/scripts/showimage_thumbnails");
		
		aspectratio = 16.0 / 9.0;
		maxwidth = 320;
		// 320 / (16.0 / 9.0) comes to about 180, and the cast truncates toward zero.
		maxheight = (int)(maxwidth / aspectratio);
	}
	
	class ThreadScan extends zThread
	{
		@Override
		public void Work()
		{
			Scan();
		}
	}
	
	public void BackgroundScan()
	{
		ThreadScan t = new ThreadScan();
		t.Start();
	}
	
	// Fits the image into the max box keeping its aspect ratio, centered
	Rectangle GetScaledDimensions(int maxwidth, int maxheight, int w, int h)
	{
		// The box size comes from the arguments, which hide the fields of the same name.
		Rectangle r = new Rectangle();
		
	    double iw = w;
	    double ih = h;
	    double mw = maxwidth;
	    double mh = maxheight;
	    double maxaspect = mw / mh;
	    double iaspect = iw / ih;

	    double sw = mw, sh = mh;
	    // Dividing the width by the box aspect compares the image aspect with the box aspect. For
	    // a 320x180 box, a 1000x500 image is wide and gets 320x160 at (0,10); a 500x1000 image is
	    // tall and gets 90x180 at (115,0).
	    if (iw / maxaspect > ih)
	    {
	        /* image is wide, shrink by ratio of horizontal to vertical constraint */
	        sw = maxwidth;
	        sh = sw / iaspect;
	    }
	    else
	    {
	        /* image is tall, shrink by ratio of vertical to horizontal constraint */
	        sh = maxheight;
	        sw = sh * iaspect;
	    }
	    
	    double x = (mw - sw) / 2;
	    double y = (mh - sh) / 2;
	    // The casts truncate, so an odd margin loses its half pixel.
	    r.setBounds((int)x, (int)y, (int)sw, (int)sh);
	    return r;
	}
	
	public void Scan()
	{
		// Both folders must exist and be readable, because listFiles returns null otherwise and
		// the loops below read its length.
		File [] array_images = folder_images.listFiles();
		File [] array_thumbnails = folder_thumbnails.listFiles();
		
		// Convert to map for quick search
		Map<String, File> map_thumbnails = new HashMap<>();
		for (int i = 0; i < array_thumbnails.length; i++) map_thumbnails.put(array_thumbnails[i].getName(), array_thumbnails[i]);


		for (int i = 0; i < array_images.length; i++)
		{
			boolean needthumb = true;
			File image = array_images[i];
			
			// Check if thumbnail exists and compare its age with the source image
			File thumb = map_thumbnails.get(image.getName());
			if (thumb != null)
			{
				if (thumb.lastModified() >= image.lastModified()) needthumb = false;
			}
			
			try
			{
				BufferedImage img = ImageIO.read(image);
				// Not a readable image file
				if (img == null) continue;
				
				int scaledWidth = maxwidth;
				int scaledHeight = maxheight;
				
				String imagePath = image.getPath();
				// The thumbnail keeps the source file name, so matching by name on the next scan
				// pairs it with its source.
				String outputImagePath = folder_thumbnails.getPath() + "/" + image.getName();
				
				// The canvas is always the full box size, and the area outside the drawn rectangle
				// keeps its zero pixels. TYPE_CUSTOM can't be passed to the BufferedImage
				// constructor, so such images fall back to ARGB.
				BufferedImage imgsmall = new BufferedImage(scaledWidth, scaledHeight, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());

				int w = img.getWidth();
				int h = img.getHeight();
				
				Rectangle r = GetScaledDimensions(maxwidth, maxheight, w, h);
				
				Graphics2D g2d = imgsmall.createGraphics();
				
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				g2d.drawImage(img, r.x, r.y, r.width, r.height, null);
				g2d.dispose();

				// The format is the text after the last dot. A name without a dot yields the whole
				// name, which usually matches no writer, so write returns false.
				String formatName = outputImagePath.substring(outputImagePath.lastIndexOf(".") + 1);
				if (!ImageIO.write(imgsmall, formatName, new File(outputImagePath)))
					System.err.println("No image writer for thumbnail " + outputImagePath);
				System.gc();
			}
			catch (IOException e) { e.printStackTrace(); }
		}
	}
}
