package com.hg.osgi.fwk.parsing.txh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import bundle.Program;

/** The TXH parsing service that the program hands to the parts that import installation files. */
public class TxhParsingServiceTest {

	private static final String SERVICE = "com.hg.osgi.fwk.parsing.txh.services.TxhParsingService";

	/** An installation file of the layout before V4 (sections at fixed offsets). */
	private static File installationFile() throws Exception {
		// Little-endian values in a zero-filled buffer; only the fields the test reads are set.
		final ByteBuffer data = ByteBuffer.allocate(140000).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort(0, (short) 2); // file type: installation
		data.putShort(32, (short) 7); // installation section: version
		// The field widths after offset 32 sum to 152, so the project name starts at byte 152.
		data.position(32 + 2 + 2 + 6 + 6 + 24 + 12 + 24 + 12 + 32); // project name on the PC
		data.put("Maison".getBytes(StandardCharsets.UTF_8));
		// Deleted when the JVM exits, so repeated runs leave no files behind.
		final File file = File.createTempFile("installation", ".txh");
		file.deleteOnExit();
		Files.write(file.toPath(), data.array());
		return file;
	}

	@Test
	public void readsTheInstallationInfoOfAFile() throws Exception {
		final Object service = Program.service(SERVICE);
		final Object info = Program.call(service, "getInstallationInfo", installationFile().getPath());
		assertEquals((short) 7, Program.call(info, "getVersion"));
		// The name field is followed by zero bytes, so only its start is compared.
		assertTrue(((String) Program.call(info, "getProjectNamePc")).startsWith("Maison"));
	}

	@Test
	public void refusesAMissingPath() throws Exception {
		try {
			// Cast to Object so that one null argument is passed rather than a null varargs array.
			Program.call(Program.service(SERVICE), "parse", (Object) null);
			fail("parsed a null path");
		} catch (final InvocationTargetException e) {
			assertEquals("the filePath is null", e.getCause().getMessage());
		}
	}
}
