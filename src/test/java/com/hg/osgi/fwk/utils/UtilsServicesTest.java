/*
 * Checks two services that the running program provides, fetched by class name and driven only by
 * reflection through Program.call. One is a file utility that writes a file, reads its first line
 * back and rewrites file names; the other is an event synchronizer that blocks until an event on
 * one of its topics arrives or its timeout runs out. For the synchronizer, a second thread looks
 * up the handler in the service registry and feeds it an event every 50 ms while the main thread
 * waits. A shared AtomicBoolean stops that thread once the wait returns.
 */
package com.hg.osgi.fwk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/** The file utilities and the event synchronizer that the program hands to other parts. */
public class UtilsServicesTest {

	@Test
	public void fileUtilsWriteAFileAndReadItsFirstLine() throws Exception {
		final Object fileUtils = Program.service("com.hg.osgi.fwk.utils.file.FileUtils");
		final File dir = Files.createTempDirectory("fileutils").toFile();
		// The same directory and name are passed to getFirstLine next, so the read finds the file
		// just written.
		Program.call(fileUtils, "writeFile", dir.getPath(), "value", "1");
		assertEquals("1", Program.call(fileUtils, "getFirstLine", dir.getPath(), "value"));
		// Both '/' and ':' become '_', so "a/b:c.pdf" turns into "a_b_c.pdf".
		assertEquals("a_b_c.pdf", Program.call(fileUtils, "sanitizeFileName", "a/b:c.pdf"));
		try {
			Program.call(fileUtils, "sanitizeFileName", ".hidden");
			fail("a name starting with a dot is refused");
		} catch (InvocationTargetException e) {
			// Program.call invokes by reflection, so the service's exception arrives as the cause
			// of an InvocationTargetException; its class is compared by name because the type is
			// not imported here.
			assertEquals("com.hg.osgi.fwk.utils.validation.ValidationException", e.getCause().getClass().getName());
			assertTrue(e.getCause().getMessage().contains("must not start with a dot"));
		}
	}

	@Test
	public void synchronizerWaitsForAnEventOfItsTopicsOrForTheTimeout() throws Exception {
		final Object synchronizer = Program.service("com.hg.osgi.fwk.utils.events.SynchronizerService");
		final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		// Delivers the event to the synchronizer's handler until the wait ends (the handler only
		// counts events once the wait has begun).
		final Thread deliverer = new Thread(() -> {
			try {
				while (!done.get()) {
					// The lookup is redone every round because getAllServiceReferences returns
					// null until a handler with a matching topic is registered.
					final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
							"org.osgi.service.event.EventHandler", "(event.topics=test/sync/DONE)");
					if (refs != null) {
						final Object event = Program.type("org.osgi.service.event.Event")
								.getConstructor(String.class, Map.class)
								.newInstance("test/sync/DONE", Collections.emptyMap());
						// Only the first matching handler gets the event.
						Program.call(Program.context().getService(refs[0]), "handleEvent", event);
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// Checked exceptions from reflection or sleep are rethrown unchecked because the
				// lambda runs as a Runnable; they end the thread.
				throw new IllegalStateException(e);
			}
		});
		// The clock starts before the thread does, so the measured span covers the whole exchange.
		long from = System.currentTimeMillis();
		deliverer.start();
		// The 10 s timeout is well above the 5000 ms bound checked below, so passing proves the
		// event ended the wait, not the timeout.
		Program.call(synchronizer, "synchronize", 10, new String[] { "test/sync/DONE" });
		// Set only after synchronize returns, which ends the deliverer's loop so join can finish.
		done.set(true);
		assertTrue(System.currentTimeMillis() - from < 5000);
		deliverer.join();
		// No event: it gives up after the timeout (1 s) and returns normally.
		from = System.currentTimeMillis();
		Program.call(synchronizer, "synchronize", 1, new String[] { "test/sync/NEVER" });
		// The 900 ms floor leaves 100 ms of slack under the 1 s timeout.
		assertTrue(System.currentTimeMillis() - from >= 900);
	}
}
