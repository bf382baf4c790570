package com.garvarex.cloud.portal;

import com.garvarex.cloud.Context;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Images of the webapp's static/images folder, and the thumbnails written there.
 */
public class zImage {
	static final String IMAGES = "/opt/scripts/showimage_images";
	static final int THUMB_WIDTH = 300;
	static final int THUMB_HEIGHT = 170;

	/**
	 * An image served from static/images; the asset may carry a query string.
	 */
	public static Image GetStaticImage(String asset) {
		return new Image(null, new ExternalResource(Context.contextpath + "/static/images/" + asset));
	}

	/**
	 * Scales src (a bare name in the splash image folder, or an absolute path) into the thumbnail
	 * static/images/thumb; false when src cannot be read.
	 */
	public static boolean CreateThumbnail(String src, String thumb) {
		boolean retval = false;

		// Resolve both files
		File fsrc = src.startsWith("/") ? new File(src) : new File(IMAGES, src);
		File fthumb = new File(Context.servletcontext.getRealPath("/static/images/" + thumb));

		// Scale and write as JPEG
		try {
			BufferedImage image = ImageIO.read(fsrc);
			if (image != null) {
				BufferedImage scaled = new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = scaled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, 0, 0, THUMB_WIDTH, THUMB_HEIGHT, null);
				g.dispose();
				retval = ImageIO.write(scaled, "jpg", fthumb);
			}
		} catch (IOException e) {
			Context.log.warning(String.format("zImage: no thumbnail of %s (%s)", src, e.getMessage()));
		}

		return retval;
	}
}
