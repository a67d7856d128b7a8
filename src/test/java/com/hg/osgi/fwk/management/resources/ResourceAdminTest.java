package com.hg.osgi.fwk.management.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import bundle.Program;

/**
 * The resource admin (071_resources): it stores an uploaded file as a resource item and makes the
 * thumbnail of an image on the thread pool.
 */
public class ResourceAdminTest {

	private static Object admin() throws Exception {
		for (int i = 0; i < 100; i++) {
			Object admin = Program.service("com.hg.osgi.fwk.management.resources.services.ResourceAdminService");
			if (admin != null) {
				return admin;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no resource admin");
	}

	private static Map<String, Object> metadata(String type, String fileName) throws Exception {
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("storageType", "FILESYSTEM");
		metadata.put("resourceType", Program.type("com.hg.osgi.fwk.management.resources.enums.ResourceType")
				.getMethod("getResourceType", String.class).invoke(null, type));
		metadata.put("fileName", fileName);
		return metadata;
	}

	@Test
	public void anImageGetsAThumbnail() throws Exception {
		Object admin = admin();
		BufferedImage image = new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String uid = (String) Program.call(admin, "createResource", (InputStream) new ByteArrayInputStream(png.toByteArray()),
				metadata("image/png", "picture.png"));
		assertNotNull(uid);
		Program.call(admin, "createThumbnail", uid);
		File thumb = null;
		for (int i = 0; i < 100 && thumb == null; i++) {
			thumb = (File) Program.call(admin, "getThumbnailFile", uid);
			Thread.sleep(100);
		}
		assertNotNull("no thumbnail", thumb);
		BufferedImage small = ImageIO.read(thumb);
		assertEquals(160, small.getWidth());
		assertEquals(80, small.getHeight());
		Program.call(admin, "remove", uid);
	}

	@Test
	public void aFileThatIsNoImageGetsNoThumbnail() throws Exception {
		Object admin = admin();
		String uid = (String) Program.call(admin, "createResource",
				(InputStream) new ByteArrayInputStream("not a picture".getBytes("UTF-8")), metadata("image/png", "broken.png"));
		assertTrue(((File) Program.call(admin, "getResourceFile", uid)).exists());
		Program.call(admin, "createThumbnail", uid);
		Thread.sleep(1000);
		assertEquals(null, Program.call(admin, "getThumbnailFile", uid));
		Program.call(admin, "remove", uid);
	}
}
