package com.hg.hagerpilot.backup.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Program;

/** The backup REST resource (032_rest) on 127.0.0.1: restore points made and listed over HTTP. */
public class BackupRestServiceTest {

	@Test
	public void aRestorePointMadeOverRestIsListed() throws Exception {
		final String login = Program.login();
		final Object[] busy = Program.http("GET", "/API/backup/isbusy", null, login);
		assertEquals(busy[1].toString(), 200, busy[0]);
		assertEquals("false", busy[1]);
		final Object[] made = Program.http("POST", "/API/backup/updaterestorepoint", null, login);
		assertEquals(made[1].toString(), 200, made[0]);
		final Object[] list = Program.http("GET", "/API/backup/getbackups", null, login);
		assertEquals(list[1].toString(), 200, list[0]);
		assertTrue(list[1].toString(), list[1].toString().contains("RestorePoint"));
	}
}
