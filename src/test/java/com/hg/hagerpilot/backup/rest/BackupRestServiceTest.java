/*
 * Drives the backup REST resource with a fresh login. Program.http returns the status first and
 * the body second. The second test points the restore point folder at a path below a plain file,
 * expects the error answer, and then deletes the configuration and waits for the service to
 * recover.
 */
package com.hg.hagerpilot.backup.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;

import bundle.Program;

/** The backup REST resource (032_rest) on 127.0.0.1: restore points made and listed over HTTP. */
public class BackupRestServiceTest {

	@Test
	public void aRestorePointMadeOverRestIsListed() throws Exception {
		final String login = Program.login();
		// A fresh service must report that it is not busy before a restore point is asked for.
		final Object[] busy = Program.http("GET", "/API/backup/isbusy", null, login);
		assertEquals(busy[1].toString(), 200, busy[0]);
		assertEquals("false", busy[1]);
		final Object[] made = Program.http("POST", "/API/backup/updaterestorepoint", null, login);
		assertEquals(made[1].toString(), 200, made[0]);
		final Object[] list = Program.http("GET", "/API/backup/getbackups", null, login);
		assertEquals(list[1].toString(), 200, list[0]);
		assertTrue(list[1].toString(), list[1].toString().contains("RestorePoint"));
	}

	@Test
	public void aRestorePointThatCannotBeWrittenIsAnsweredByTheBackupErrorMapper() throws Exception {
		final String login = Program.login();
		// the restore point folder is set under a plain file: its copy cannot be created
		final File blocker = new File("target/backups/not-a-folder");
		blocker.getParentFile().mkdirs();
		blocker.createNewFile();
		// The configuration for the BackupServiceImpl pid, with a null location.
		final Object config = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin", null),
				"getConfiguration", "BackupServiceImpl", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("directoryPathRestorePoint", blocker.getPath() + "/restorepoint");
		Program.call(config, "update", props);
		try {
			Object[] r = null;
			// The update takes effect some time later, so the POST is retried up to 40 times, 250
			// ms apart (about 10 s), until it answers 400.
			for (int i = 0; i < 40 && (r == null || !r[0].equals(400)); i++, Thread.sleep(250)) {
				r = Program.http("POST", "/API/backup/updaterestorepoint", null, login);
			}
			assertEquals(r[1].toString(), 400, r[0]);
			assertTrue(r[1].toString(), r[1].toString().contains("Backup error - IOException raised while creating new file."));
		} finally {
			// Deleting the configuration restores the default folder; the loop waits until a
			// restore point can be made again, so later tests find a working service.
			Program.call(config, "delete");
			Object[] r = null;
			for (int i = 0; i < 40 && (r == null || !r[0].equals(200)); i++, Thread.sleep(250)) {
				r = Program.http("POST", "/API/backup/updaterestorepoint", null, login);
			}
			assertEquals(r[1].toString(), 200, r[0]);
		}
	}
}
