/*
 * Checks the program's log service through the OSGi log reader, log listener and event topics, the
 * slf4j binding, the framework access logger and the remote log reader. Entries are found by a
 * helper that scans the reader's whole log for messages containing a marker text used by only one
 * test, so entries written elsewhere do not count. Listeners and event handlers a test adds are
 * removed in finally so they do not hear other tests' entries.
 */
package com.zalnoren.mbs.impl.services.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The log service of the program (001_com): it records entries and serves them through the log reader. */
public class LogServiceTest {

	/** The messages of the recorded entries that contain the text, newest first as the reader gives them. */
	private static List<String> logged(final String text) throws Exception {
		// The matches keep the reader's order, so a test can compare them as an ordered list.
		final List<String> ret = new ArrayList<String>();
		final Object reader = Program.service("org.osgi.service.log.LogReaderService");
		// getLog gives the recorded entries in one enumeration, which the loop reads to its end.
		final Enumeration<?> e = (Enumeration<?>) Program.call(reader, "getLog");
		while (e.hasMoreElements()) {
			final String message = (String) Program.call(e.nextElement(), "getMessage");
			if (message.contains(text)) {
				ret.add(message);
			}
		}
		return ret;
	}

	@Test
	public void logReaderServesTheEntriesNewestFirst() throws Exception {
		final Object log = Program.service("org.osgi.service.log.LogService");
		// OSGi log levels number error 1, warning 2, info 3, debug 4, so this entry is a warning
		// and the next one an error.
		Program.call(log, "log", 2, "reader test: first");
		// The pause gives the second entry a later time than the first before the newest-first
		// order is checked.
		Thread.sleep(5);
		Program.call(log, "log", 1, "reader test: second");
		// Newest first: the entry logged second comes first.
		assertEquals(Arrays.asList("reader test: second", "reader test: first"), logged("reader test"));
	}

	@Test
	public void logListenerHearsOfANewEntry() throws Exception {
		final BlockingQueue<String> heard = new ArrayBlockingQueue<String>(10);
		final Object listener = Program.implement("org.osgi.service.log.LogListener", (proxy, m, args) -> {
			if (m.getName().equals("logged")) {
				// offer does not block; with ten slots a full queue drops the message rather than
				// stalling the log service.
				heard.offer((String) Program.call(args[0], "getMessage"));
			}
			// A constant hashCode with identity equals lets removeLogListener find this same
			// proxy.
			return m.getName().equals("hashCode") ? 1 : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		final Object reader = Program.service("org.osgi.service.log.LogReaderService");
		Program.call(reader, "addLogListener", listener);
		try {
			Program.call(Program.service("org.osgi.service.log.LogService"), "log", 3, "listener test");
			// poll waits up to 5 s because the listener may be called on another thread; null
			// means nothing was heard.
			assertEquals("listener test", heard.poll(5, TimeUnit.SECONDS));
		} finally {
			Program.call(reader, "removeLogListener", listener);
		}
	}

	@Test
	public void slf4jLoggerReachesTheLogServiceAboveItsLevel() throws Exception {
		final Object logger = Program.type("org.slf4j.LoggerFactory").getMethod("getLogger", String.class)
				.invoke(null, "slf4j.test");
		// The {} placeholder is filled with the argument, giving the message "slf4j test: warning
		// reached".
		Program.call(logger, "warn", "slf4j test: {} reached", "warning");
		// debug is below the default level (info): the logger drops it
		Program.call(logger, "debug", "slf4j test: debug dropped");
		// Exactly one matching entry: the warning arrived and the debug message left none.
		assertEquals(Collections.singletonList("slf4j test: warning reached"), logged("slf4j test"));
	}

	@Test
	public void frameworkLoggerEntryIsRecordedOnce() throws Exception {
		// 302_redirect hands the framework logger's entries to the log service, whose framework
		// appender must not hand them back
		final Object access = Program.service("com.zalnoren.mbs.framework.access.FrameworkAccess");
		// The message goes through the framework access logger; a single recorded entry is
		// expected.
		Program.call(access, "log", "framework logger test", true);
		assertEquals(Collections.singletonList("framework logger test"), logged("framework logger test"));
	}

	@Test
	public void remoteLogReaderOpensOnlyTheFilesOfTheAppenders() throws Exception {
		final Object reader = Program.service("com.zalnoren.mbs.services.log.RemoteLogReader");
		try {
			// A path no appender writes must be refused, and the refusal arrives as the cause of
			// the reflective call's exception.
			Program.call(reader, "getLogFile", "conf/config.properties");
			fail("a file no appender writes was opened");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
	}

	@Test
	public void logEntryIsPostedAsAnEventToItsLevelTopic() throws Exception {
		final BlockingQueue<String> posted = new ArrayBlockingQueue<String>(100);
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				// Each event is queued as its topic, a space and its message property.
				posted.offer(Program.call(args[0], "getTopic") + " " + Program.call(args[0], "getProperty", "message"));
			}
			return null;
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The handler subscribes only to the warning topic, the level of the entry logged below.
		props.put("event.topics", "org/osgi/service/log/LogEntry/LOG_WARNING");
		final ServiceRegistration<?> reg = Program.context()
				.registerService("org.osgi.service.event.EventHandler", handler, props);
		try {
			Program.call(Program.service("org.osgi.service.log.LogService"), "log", 2, "event test");
			String event;
			// Other warnings may arrive first, so events are skipped until one ends with the
			// marker text, or until 5 s pass with none and poll gives null.
			do {
				event = posted.poll(5, TimeUnit.SECONDS);
			} while (event != null && !event.endsWith("event test"));
			assertEquals("org/osgi/service/log/LogEntry/LOG_WARNING event test", event);
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void slf4jContextSavedWhenThereWasNoneIsRestoredAsNone() throws Exception {
		final Class<?> mdc = Program.type("org.slf4j.MDC");
		// clear empties the context, so the saved copy is the state of having no entries.
		mdc.getMethod("clear").invoke(null);
		final Object saved = mdc.getMethod("getCopyOfContextMap").invoke(null);
		mdc.getMethod("put", String.class, String.class).invoke(null, "mdc.test", "inside");
		// Restoring the saved copy must drop mdc.test even though the saved state had no map to
		// restore.
		mdc.getMethod("setContextMap", Map.class).invoke(null, saved);
		assertNull(mdc.getMethod("get", String.class).invoke(null, "mdc.test"));
	}
}
