/*
 * Drives the resource admin service by reflection: each test creates a resource from an in-memory
 * stream with file-system metadata, checks what the admin or its backup provider produced, and
 * removes the resource. Thumbnails are made asynchronously, so the image test polls for the
 * thumbnail file, while the non-image test waits a fixed second before expecting none. The backup
 * test reads the provider's zip output back and compares the stored bytes with the uploaded ones.
 */
package com.hg.osgi.fwk.management.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The resource admin (071_resources): it stores an uploaded file as a resource item and makes the
 * thumbnail of an image on the thread pool; its backup provider (072_backup) puts the files of the resources in
 * the backup archive.
 */
public class ResourceAdminTest {

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, because the service may be registered
	 * after the test starts, and fails with an AssertionError if it never appears.
	 */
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
		// The enum is reached through Program.type, and its static getResourceType is invoked with
		// a null receiver.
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
		// A null answer is taken as "not written yet", giving the thread pool up to about ten
		// seconds.
		for (int i = 0; i < 100 && thumb == null; i++) {
			thumb = (File) Program.call(admin, "getThumbnailFile", uid);
			Thread.sleep(100);
		}
		assertNotNull("no thumbnail", thumb);
		BufferedImage small = ImageIO.read(thumb);
		// The 640 by 320 source shrinks to 160 by 80, a quarter of each side, so the 2:1 ratio is
		// kept.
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
		// With nothing to poll for, a fixed second gives the thumbnail task time to run before the
		// test checks that no file appeared.
		Thread.sleep(1000);
		assertEquals(null, Program.call(admin, "getThumbnailFile", uid));
		Program.call(admin, "remove", uid);
	}

	@Test
	public void theBackupHoldsTheFilesOfTheResources() throws Exception {
		final Object admin = admin();
		final byte[] data = "a plan of the house".getBytes("UTF-8");
		final String uid = (String) Program.call(admin, "createResource", (InputStream) new ByteArrayInputStream(data),
				metadata("image/png", "plan.png"));
		try {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
					"com.zalnoren.mbs.services.backup.BackupProvider",
					"(component.name=com.hg.osgi.fwk.management.resources.backup.service.ResourcesBackupProvider)");
			// Takes the first match; the component.name filter is expected to select the resources
			// provider alone.
			final Object provider = Program.context().getService(refs[0]);
			final ByteArrayOutputStream archive = new ByteArrayOutputStream();
			Program.call(provider, "backup", (java.io.OutputStream) archive);
			final String path = ((File) Program.call(admin, "getResourceFile", uid)).getPath();
			byte[] saved = null;
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive.toByteArray()))) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
					// Entry names go through File so that their separators compare the same way as
					// the path of the resource file.
					if (new File(e.getName()).getPath().equals(path)) {
						final ByteArrayOutputStream content = new ByteArrayOutputStream();
						// The zip stream returns -1 at the end of the current entry, not at the
						// end of the archive.
						for (int b; (b = zip.read()) != -1;) {
							content.write(b);
						}
						saved = content.toByteArray();
					}
				}
			}
			assertArrayEquals(data, saved);
			// an archive of another data version is not restored, and the resources stay
			assertFalse((Boolean) Program.call(provider, "restore",
					(InputStream) new ByteArrayInputStream(archive.toByteArray()), "0.9"));
			assertTrue(new File(path).exists());
		} finally {
			// Removal is in finally so a failed assertion does not leave the resource and its file
			// behind.
			Program.call(admin, "remove", uid);
		}
	}
}
