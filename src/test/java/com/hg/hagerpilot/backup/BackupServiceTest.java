package com.hg.hagerpilot.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/** The installer's backup service (033_impl): restore points kept as resources, listed newest first. */
public class BackupServiceTest {

	private static Object service() throws Exception {
		return DatabaseServices.await("com.hg.hagerpilot.backup.services.BackupService");
	}

	@Test
	public void aRestorePointIsListedAmongTheBackups() throws Exception {
		Program.call(service(), "updateRestorePoint");
		final List<?> backups = (List<?>) Program.call(service(), "getBackups");
		// Exactly one is expected, so a later updateRestorePoint, here or over REST, must replace
		// the restore point rather than add one.
		assertEquals(backups.toString(), 1, backups.size());
		final Object point = backups.get(0);
		assertTrue(((Set<?>) Program.call(point, "getTags")).contains("RestorePoint"));
		// The restore point's file has to exist under target/backups/restorepoint.
		assertTrue(new File("target/backups/restorepoint", (String) Program.call(point, "getFilename")).isFile());
	}

	@Test
	public void aRestoreOfAnUnknownBackupEndsAndLetsTheNextOneRun() throws Exception {
		Program.call(service(), "restoreResourceBackup", "no-such-resource");
		// the restore runs in its own thread, finds no such resource and ends
		for (int i = 0; i < 50 && (Boolean) Program.call(service(), "isRestoreRunning"); i++) {
			Thread.sleep(100);
		}
		assertFalse((Boolean) Program.call(service(), "isRestoreRunning"));
	}
}
