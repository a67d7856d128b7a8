package com.zalnoren.mbs.impl.services.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The backup admin (com.zalnoren.mbs.impl.services.backup) the start registers: it writes the data of the
 * BackupProvider services into one archive and hands each its data back on restore. The test providers are
 * registered by the framework (system bundle), so only they are selected. A restore makes the permissions
 * part update the program bundle afterwards, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupAdminTest {

	/** A provider under the given alias that backs up "text" and keeps what it is restored with. */
	private static ServiceRegistration<?> provider(String alias, String text, AtomicReference<String> restored) throws Exception {
		// The alias tells the providers apart in the archive; the two tests use test.a and test.b.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("mbs.backupadmin.provider.aliases", alias);
		return Program.context().registerService("com.zalnoren.mbs.services.backup.BackupProvider",
				Program.implement("com.zalnoren.mbs.services.backup.BackupProvider", (proxy, m, args) -> {
					switch (m.getName()) {
						case "getDataVersion":
							// This version comes back as the second argument of restore, which is
							// the "@3" suffix checked below.
							return "3";
						case "backup":
							((OutputStream) args[0]).write(text.getBytes("UTF-8"));
							return null;
						case "restore":
							ByteArrayOutputStream all = new ByteArrayOutputStream();
							InputStream in = (InputStream) args[0];
							// Reads to the end of the stream, so the whole of this provider's data
							// is collected before decoding.
							for (int b; (b = in.read()) >= 0;) {
								all.write(b);
							}
							restored.set(all.toString("UTF-8") + "@" + args[1]);
							return Boolean.TRUE;
						default:
							// hashCode needs an Integer, since a Boolean would fail the proxy's
							// unboxing. equals and everything else answer false.
							return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy)) : Boolean.FALSE;
					}
				}), props);
	}

	/** Whether the program bundle is being updated, or was, since it was last modified at that time. */
	private static boolean updating(long lastModified) throws Exception {
		// A state other than ACTIVE means the update is under way. A later modification time means
		// it has already finished.
		return Program.bundle().getState() != Bundle.ACTIVE || Program.bundle().getLastModified() > lastModified;
	}

	@Test
	public void restoresWhatItBackedUp() throws Exception {
		Object admin = Program.service("com.zalnoren.mbs.services.backup.BackupAdmin");
		AtomicReference<String> a = new AtomicReference<String>();
		AtomicReference<String> b = new AtomicReference<String>();
		ServiceRegistration<?> ra = provider("test.a", "alpha", a);
		ServiceRegistration<?> rb = provider("test.b", "beta", b);
		try {
			ByteArrayOutputStream archive = new ByteArrayOutputStream();
			// Only the system bundle (id 0) is passed, so only the framework-registered providers
			// here take part.
			java.util.List<Object> system = java.util.Collections.singletonList((Object) Program.context().getBundle(0));
			Object status = Program.call(admin, "backup", system, archive, true);
			// Status 0 is success; the test with a file that is not an archive expects 1.
			assertEquals(status.toString(), 0, Program.call(status, "getStatus"));
			assertTrue(status.toString(), archive.size() > 0);
			// Taken before the restore so updating() also sees an update that finished quickly.
			long updated = Program.bundle().getLastModified();
			Object restoreStatus = Program.call(admin, "restore", system, new ByteArrayInputStream(archive.toByteArray()), true);
			assertEquals("alpha@3", a.get());
			assertEquals("beta@3", b.get());
			assertEquals(restoreStatus.toString(), 0, Program.call(restoreStatus, "getStatus"));
			// the permissions part (110) then updates the program bundle: it stops, to start again updated
			for (int i = 0; i < 100 && !updating(updated); i++) {
				Thread.sleep(100);
			}
			assertTrue("the program bundle is updated after the restore", updating(updated));
		} finally {
			// Unregistered in finally so a failed assertion leaves no provider behind for the next
			// test.
			ra.unregister();
			rb.unregister();
		}
	}

	@Test
	public void aFileThatIsNoArchiveRestoresNothing() throws Exception {
		Object admin = Program.service("com.zalnoren.mbs.services.backup.BackupAdmin");
		AtomicReference<String> a = new AtomicReference<String>();
		ServiceRegistration<?> ra = provider("test.a", "alpha", a);
		try {
			// This overload takes no bundle list. Status 1 plus an untouched reference shows no
			// provider was restored.
			Object status = Program.call(admin, "restore", new ByteArrayInputStream("not a backup".getBytes("UTF-8")), true);
			assertEquals(1, Program.call(status, "getStatus"));
			assertEquals(null, a.get());
		} finally {
			ra.unregister();
		}
	}
}
