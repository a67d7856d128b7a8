/*
 * Reads the item's file through the admin service and shrinks the image so its longer side is at
 * most 160 pixels. It then encodes the result as JPEG and creates it through the admin as a
 * thumbnail resource linked to the item. Any failure is logged and ends the task with no
 * thumbnail.
 */
package com.hg.osgi.fwk.management.resources.services.impl;

import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.hg.osgi.fwk.management.resources.services.ResourceItem;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the thumbnail of one image resource on the thread pool: the image is scaled down, stored as a new
 * THUMBNAIL resource associated to the item, and tagged on the item. Videos have no frame reader here and
 * get no thumbnail.
 */
public class ThumbnailGenerator implements Runnable {

	private static final Logger				logger	= LoggerFactory.getLogger(ThumbnailGenerator.class);
	private static final int				SIZE	= 160;

	private final ResourceItem				item;
	private final ResourceAdminServiceImpl	admin;

	public ThumbnailGenerator(ResourceItem item, ResourceAdminServiceImpl admin) {
		this.item = item;
		this.admin = admin;
	}

	@Override
	public void run() {
		try {
			File file = admin.getResourceFile(item.getUID());
			BufferedImage image = file == null ? null : ImageIO.read(file);
			if (image == null) {
				logger.info("No thumbnail for resource {}: its file is not a readable image", item.getUID());
				return;
			}
			// The cap at 1.0 keeps small images from being enlarged; for example, 640x480 gives
			// 160/640 = 0.25, so 160x120, while 100x50 stays 100x50.
			double scale = Math.min(1.0, (double) SIZE / Math.max(image.getWidth(), image.getHeight()));
			// The floor of 1 keeps a thin image from getting a zero side; for example, 2000x5 has
			// scale 0.08, and 5*0.08 = 0.4 rounds to 0.
			int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumb, "jpg", out);

			Map<String, Object> metadata = new HashMap<>();
			metadata.put("storageType", StorageType.FILESYSTEM.getType());
			metadata.put("resourceType", ResourceType.THUMBNAIL);
			metadata.put("fileName", "thumbnail_" + item.getFileName() + ".jpg");
			metadata.put("associatedItemUID", item.getUID());
			// The metadata asks for file-system storage of a THUMBNAIL tied to the item; a null
			// uid means nothing was created, so nothing is tagged.
			String thumbnailUid = admin.createResource(new ByteArrayInputStream(out.toByteArray()), metadata);
			if (thumbnailUid != null) {
				admin.TagRelatedResource(item.getUID(), thumbnailUid);
			}
		} catch (Exception e) {
			// Catching every exception keeps one bad image from escaping the pool thread.
			logger.warn("Thumbnail generation failed for resource {}", item.getUID(), e);
		}
	}
}
