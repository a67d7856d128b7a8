/*
 * Checks the handover service together with its database backup provider. A backup taken in state
 * RUNTIME is restored over a later state when given data version "1.0.0". A backup offered with
 * another version leaves the current state in place. After a failed restore, a new handover
 * service registration still holds RUNTIME. Services and enum values are reached by name through
 * Program and DatabaseServices.
 */
package com.hg.hagerpilot.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.osgi.framework.ServiceReference;
import org.junit.Test;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/**
 * The handover state and country (036_impl) kept in the handover database, and that database's
 * backup provider, which restores only its own data version.
 */
public class HandoverServicesTest {

	private static Object handover() throws Exception {
		// Fetched anew at each call rather than kept, because a restore can register the service
		// again.
		return DatabaseServices.await("com.hg.hagerpilot.handover.services.HandoverService");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object value(final String enumType, final String name) throws Exception {
		// Enum constant looked up by its type's name and the constant's name.
		return Enum.valueOf((Class) Program.type(enumType), name);
	}

	private static Object provider() throws Exception {
		// The provider is picked among BackupProvider services by its component name, and the
		// first match is used.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"com.zalnoren.mbs.services.backup.BackupProvider",
				"(component.name=com.hg.hagerpilot.handover.services.impl.HandoverDbBackupProvider)");
		return Program.context().getService(refs[0]);
	}

	@Test
	public void theStateAndCountryAreKeptAndRestoredFromABackup() throws Exception {
		Program.call(handover(), "setHandoverState", value("com.hg.hagerpilot.handover.enums.HandoverState", "RUNTIME"));
		Program.call(handover(), "setCountry", value("com.hg.hagerpilot.handover.enums.Country", "FR"));
		assertEquals("RUNTIME", Program.call(handover(), "getHandoverState").toString());
		assertEquals("FR", Program.call(handover(), "getCountry").toString());

		final ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The backup holds RUNTIME and FR; the state is then changed so the restore has something
		// to undo.
		Program.call(provider(), "backup", (OutputStream) saved);
		Program.call(handover(), "setHandoverState",
				value("com.hg.hagerpilot.handover.enums.HandoverState", "HANDOVER_IN_PROGRESS_EMAIL"));
		// Restoring with version "1.0.0" returns true and brings RUNTIME back.
		assertEquals(true, Program.call(provider(), "restore", new ByteArrayInputStream(saved.toByteArray()), "1.0.0"));
		assertEquals("RUNTIME", Program.call(handover(), "getHandoverState").toString());
	}

	@Test
	public void aBackupOfAnotherDataVersionIsNotRestored() throws Exception {
		Program.call(handover(), "setHandoverState", value("com.hg.hagerpilot.handover.enums.HandoverState", "RUNTIME"));
		final ByteArrayOutputStream saved = new ByteArrayOutputStream();
		Program.call(provider(), "backup", (OutputStream) saved);
		Program.call(handover(), "setHandoverState",
				value("com.hg.hagerpilot.handover.enums.HandoverState", "END_USER_ACCOUNT_MYHAGER"));
		// Version "2.0.0" is refused with false, and the later state stays.
		assertEquals(false, Program.call(provider(), "restore", new ByteArrayInputStream(saved.toByteArray()), "2.0.0"));
		assertEquals("END_USER_ACCOUNT_MYHAGER", Program.call(handover(), "getHandoverState").toString());
	}

	@Test
	public void theHandoverServiceComesBackAfterARestoreThatFails() throws Exception {
		Program.call(handover(), "setHandoverState", value("com.hg.hagerpilot.handover.enums.HandoverState", "RUNTIME"));
		// The service.id taken before the restore tells the old registration apart from the new
		// one.
		final Object before = Program.context()
				.getAllServiceReferences("com.hg.hagerpilot.handover.services.HandoverService", null)[0]
				.getProperty("service.id");
		try {
			// An empty stream makes restore throw; the reflective call delivers the exception
			// wrapped in InvocationTargetException.
			Program.call(provider(), "restore", new ByteArrayInputStream(new byte[0]), "1.0.0");
			fail("an empty backup was restored");
		} catch (final InvocationTargetException e) {
			// the truncated backup is refused
		}
		// disabled while the restore ran, the handover service is registered again afterwards
		final Object again = Program.service("com.hg.hagerpilot.handover.services.HandoverService",
				"(!(service.id=" + before + "))");
		// The new registration still holds RUNTIME, the state set before the failed restore.
		assertEquals("RUNTIME", Program.call(again, "getHandoverState").toString());
	}
}
