/*
 * Builds a zip in a temporary folder holding two directory entries and one file. It runs the
 * unpacker jar on it in a separate JVM with the target folder, then checks for exit status 0 and
 * the unpacked file's content.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 009_part's ReleaseUnzipper, run as its own program on an archive the test makes. */
public class ReleaseUnzipperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unpacksTheArchiveWithItsFolders() throws Exception {
		final File zip = tmp.newFile("release.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Directory entries end in "/" and carry no data. Only the last entry gets bytes
			// written to it.
			out.putNextEntry(new ZipEntry("bin/"));
			out.putNextEntry(new ZipEntry("bin/lib/"));
			out.putNextEntry(new ZipEntry("bin/lib/app.txt"));
			out.write("release 1".getBytes(StandardCharsets.UTF_8));
		}
		final File dir = tmp.newFolder("target");
		// The jar path is relative to the working directory, so the jar must already be built
		// there. inheritIO sends the child's output to the test's console.
		final Process p = new ProcessBuilder("java", "-jar", "target/run/release-unzipper.jar", zip.getPath(), dir.getPath())
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		assertEquals("release 1",
				new String(Files.readAllBytes(new File(dir, "bin/lib/app.txt").toPath()), StandardCharsets.UTF_8));
	}
}
