/*
 * Runs one backup through the extended backup service by reflection and keeps the bytes of the
 * file it names as the last backup. It then registers a provider whose backup method throws, runs
 * a second backup, and expects the same file to hold the same bytes. The helper polls the running
 * flag because the backup call returns before the archive is written.
 */
package com.hg.osgi.fwk.management.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/**
 * The extended backup service: it writes the archive of the program's backup admin to the last backup file,
 * and keeps the last good one when a backup fails (here because a provider the test adds fails).
 */
public class BackupAdminExtTest {

	@Test
	public void keepsTheLastGoodBackup() throws Exception {
		final Object ext = DatabaseServices.await("com.hg.osgi.fwk.management.backup.services.BackupAdminExt");
		backup(ext);
		final String file = (String) Program.call(ext, "getLastBackup");
		final byte[] good = Files.readAllBytes(Paths.get(file));
		// A zip archive starts with the two bytes P and K, so this checks that the first run wrote
		// an archive.
		assertEquals("PK", new String(good, 0, 2, "UTF-8"));
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("mbs.backupadmin.provider.aliases", "failing");
		final ServiceRegistration<?> reg = Program.context().registerService("com.zalnoren.mbs.services.backup.BackupProvider",
				Program.implement("com.zalnoren.mbs.services.backup.BackupProvider", (proxy, m, args) -> {
					if (m.getName().equals("backup")) {
						throw new IOException("disk full");
					}
					// Answering getDataVersion with "1" lets the provider pass as a working one
					// until its backup method is called; every other method gets null.
					return m.getName().equals("getDataVersion") ? "1" : null;
				}), props);
		try {
			backup(ext);
			assertArrayEquals(good, Files.readAllBytes(Paths.get(file)));
		} finally {
			// The unregistration is in finally so the failing provider does not stay for later
			// backups.
			reg.unregister();
		}
	}

	private static void backup(final Object ext) throws Exception {
		Program.call(ext, "backup", new HashMap<String, Object>());
		// The wait lasts at most ten seconds; on timeout the loop ends quietly and the caller's
		// assertion sees whatever file is there.
		final long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(100);
		} while ((Boolean) Program.call(ext, "isBackupRunning") && System.currentTimeMillis() < end);
	}
}
