package com.zalnoren.mbs.impl.services.fim.items.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;
import com.zalnoren.mbs.impl.services.fim.commands.FimCommandsTest;

/**
 * The backup admin functional item (backup:admin), which SCR activates once a backup admin service is
 * there: its backup operation, run at the console, writes the archive to a file: URL. The backup admin
 * service is a stand-in here (the program has none yet): it writes "DATA" for one provider "p1".
 */
public class BackupAdminItemTest {

	private static final List<String> calls = new ArrayList<String>();
	private static ServiceRegistration<?> reg;

	@BeforeClass
	public static void registerBackupAdmin() throws Exception {
		assumeTrue(Program.service("com.zalnoren.mbs.services.backup.BackupAdmin") == null);
		final Class<?> status = Program.type("com.zalnoren.mbs.services.backup.BackupStatus");
		final Class<?> multi = Program.type("com.zalnoren.mbs.services.backup.MultiBackupStatus");
		reg = Program.context().registerService("com.zalnoren.mbs.services.backup.BackupAdmin",
				Program.implement("com.zalnoren.mbs.services.backup.BackupAdmin", (proxy, m, args) -> {
					if (!m.getName().equals("backup")) {
						return null;
					}
					calls.add(m.getName());
					((OutputStream) args[args.length - 2]).write("DATA".getBytes("UTF-8"));
					final Object list = Array.newInstance(status, 1);
					Array.set(list, 0, status.getConstructor(String.class, String.class, int.class, Exception.class)
							.newInstance("p1", "1.0", 0, null));
					return multi.getConstructor(int.class, list.getClass()).newInstance(0, list);
				}), null);
	}

	@AfterClass
	public static void unregisterBackupAdmin() {
		if (reg != null) {
			reg.unregister();
		}
	}

	@Test
	public void backupIsWrittenToAFile() throws Exception {
		FimCommandsTest.command("fim.list", "backup:admin");
		final File file = File.createTempFile("fim-backup", ".bin");
		final String out = Program.command("fim.exec backup:admin backup " + file.toURI() + " {}");
		assertTrue(out, out.contains("Result: [p1]"));
		assertEquals("DATA", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		file.delete();
	}

	@Test
	public void unsupportedLocationIsRefused() throws Exception {
		FimCommandsTest.command("fim.list", "backup:admin");
		final int before = calls.size();
		final String out = Program.command("fim.exec backup:admin backup ftp://127.0.0.1/backup.bin {}");
		assertTrue(out, out.contains("ERROR"));
		assertFalse(out, out.contains("Result:"));
		assertEquals(before, calls.size());
	}
}
