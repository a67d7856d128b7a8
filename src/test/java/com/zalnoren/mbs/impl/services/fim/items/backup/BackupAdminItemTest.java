/*
 * Registers, once for the whole class, a BackupProvider proxy under the alias p1 that writes the
 * four bytes "DATA". Each test first waits through FimCommandsTest.command until "fim.list" shows
 * backup:admin, then runs its backup operation at the console with a target location. A file: URL
 * in the temporary directory must yield a zip archive holding an entry data/p1, while an ftp
 * location must give an ERROR and no result.
 */
package com.zalnoren.mbs.impl.services.fim.items.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;
import com.zalnoren.mbs.impl.services.fim.commands.FimCommandsTest;

/**
 * The backup admin functional item (backup:admin), which SCR activates once the backup admin service is
 * there: its backup operation, run at the console, writes the program's backup archive to a file: URL.
 * A provider "p1" is added (by the system bundle) that writes "DATA".
 */
public class BackupAdminItemTest {

	private static ServiceRegistration<?> reg;

	@BeforeClass
	public static void registerProvider() throws Exception {
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("mbs.backupadmin.provider.aliases", "p1");
		reg = Program.context().registerService("com.zalnoren.mbs.services.backup.BackupProvider",
				Program.implement("com.zalnoren.mbs.services.backup.BackupProvider", (proxy, m, args) -> {
					if (m.getName().equals("backup")) {
						((OutputStream) args[0]).write("DATA".getBytes("UTF-8"));
						return null;
					}
					// getDataVersion gives "1.0" and restore gives TRUE; any other method gives
					// null.
					return m.getName().equals("getDataVersion") ? "1.0" : m.getName().equals("restore") ? Boolean.TRUE : null;
				}), props);
	}

	@AfterClass
	public static void unregisterProvider() {
		// reg stays null when the registration in @BeforeClass threw.
		if (reg != null) {
			reg.unregister();
		}
	}

	@Test
	public void backupIsWrittenToAFile() throws Exception {
		FimCommandsTest.command("fim.list", "backup:admin");
		final File file = File.createTempFile("fim-backup", ".bin");
		// file.toURI() yields a file: URL, and the trailing {} is the JSON for the operation's
		// remaining arguments.
		final String out = Program.command("fim.exec backup:admin backup " + file.toURI() + " {}");
		assertTrue(out, out.contains("Result: [") && out.contains("org.apache.felix.framework"));
		boolean found = false;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
			// Reads every entry, and found stays true once one is named data/p1.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				found |= e.getName().equals("data/p1");
			}
		}
		assertTrue("no data/p1 in the archive", found);
		file.delete();
	}

	@Test
	public void unsupportedLocationIsRefused() throws Exception {
		FimCommandsTest.command("fim.list", "backup:admin");
		final String out = Program.command("fim.exec backup:admin backup ftp://127.0.0.1/backup.bin {}");
		assertTrue(out, out.contains("ERROR"));
		assertFalse(out, out.contains("Result:"));
	}
}
