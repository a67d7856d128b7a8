package com.hg.osgi.fwk.management.backup;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/**
 * The extended backup service: it writes the archive of the backup admin (here a plain one the
 * test makes, as the backup admin is brought by another part) to the last backup file.
 */
public class BackupAdminExtTest {

	private static final String BACKUP_ADMIN = "com.zalnoren.mbs.services.backup.BackupAdmin";

	@Test
	public void keepsTheLastGoodBackup() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final Class<?> status = Program.type("com.zalnoren.mbs.services.backup.MultiBackupStatus");
		final Class<?> one = Program.type("com.zalnoren.mbs.services.backup.BackupStatus");
		final Object backupAdmin = Program.implement(BACKUP_ADMIN, (proxy, m, args) -> {
			if (!m.getName().equals("backup")) {
				return null;
			}
			final int run = runs.incrementAndGet();
			((OutputStream) args[1]).write(("archive " + run).getBytes(StandardCharsets.UTF_8));
			// the second backup fails
			return status.getConstructor(int.class, Array.newInstance(one, 0).getClass())
					.newInstance(run == 2 ? 1 : 0, Array.newInstance(one, 0));
		});
		final ServiceRegistration<?> reg = Program.context().registerService(BACKUP_ADMIN, backupAdmin,
				new Hashtable<String, Object>());
		try {
			final Object ext = DatabaseServices.await("com.hg.osgi.fwk.management.backup.services.BackupAdminExt");
			backup(ext);
			final String file = (String) Program.call(ext, "getLastBackup");
			assertEquals("archive 1", new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			backup(ext);
			assertEquals(2, runs.get());
			assertEquals("archive 1", new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} finally {
			reg.unregister();
		}
	}

	private static void backup(final Object ext) throws Exception {
		Program.call(ext, "backup", new HashMap<String, Object>());
		final long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(100);
		} while ((Boolean) Program.call(ext, "isBackupRunning") && System.currentTimeMillis() < end);
	}
}
