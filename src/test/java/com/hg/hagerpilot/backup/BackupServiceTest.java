/*
 * Drives the installer's backup service, fetched through DatabaseServices.await each time it is
 * used. Tests make a restore point and expect a single entry tagged RestorePoint, whose file is
 * under target/backups/restorepoint. They run a restore of an unknown resource and wait for its
 * thread to end. They also build a second BackupServiceImpl that shares three fields with the live
 * service but has a backup admin reporting a running backup, then check that a handover point
 * fails there and leaves the live list unchanged.
 */
package com.hg.hagerpilot.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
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
		// Exactly one entry is expected, even when another test has already made a restore point.
		assertEquals(backups.toString(), 1, backups.size());
		final Object point = backups.get(0);
		assertTrue(((Set<?>) Program.call(point, "getTags")).contains("RestorePoint"));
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

	@Test
	public void aHandoverPointNotMadeWhileABackupRunsIsAnErrorAndKeepsTheRestorePoints() throws Exception {
		final Object service = service();
		Program.call(service, "updateRestorePoint");
		// a second instance of the service, the same but for a backup admin whose backup is running
		final Class<?> type = Program.type("com.hg.hagerpilot.backup.services.impl.BackupServiceImpl");
		// Class.newInstance only runs the no-argument constructor, so no component activation
		// happens and the fields it needs are set by hand below.
		final Object busy = type.newInstance();
		for (final String name : new String[] { "bundleContext", "componentConfig", "resourceAdminService" }) {
			final Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// setAccessible gives reflection access to the private fields, and each copied value
			// is the same object the live service holds.
			field.set(busy, field.get(service));
		}
		final Field backupAdminExt = type.getDeclaredField("backupAdminExt");
		backupAdminExt.setAccessible(true);
		backupAdminExt.set(busy, Program.implement("com.hg.osgi.fwk.management.backup.services.BackupAdminExt",
				(proxy, m, args) -> m.getName().equals("isBackupRunning") ? Boolean.TRUE : null));
		try {
			Program.call(busy, "createHandoverPoint");
			fail("no error though no handover point was made");
		} catch (final InvocationTargetException e) {
			assertEquals("com.hg.hagerpilot.backup.exceptions.BackupServiceException", e.getCause().getClass().getName());
		}
		// The list comes from the live service, and it must still hold only the restore point.
		final List<?> backups = (List<?>) Program.call(service, "getBackups");
		assertEquals(backups.toString(), 1, backups.size());
		assertTrue(((Set<?>) Program.call(backups.get(0), "getTags")).contains("RestorePoint"));
	}
}
