package com.zalnoren.mbs.impl.services.util.systemtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The system time admin runs the date command of its configuration with the new time. The tests
 * configure harmless commands in place of the system's date command, and ask for the current time.
 */
public class SystemTimeAdminTest {

	private static final String PID = "com.zalnoren.mbs.impl.services.util.systemtime.TimeConfiguration";

	private static Object admin() throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		return bc.getService(bc.getServiceReference("com.zalnoren.mbs.services.systemtime.SystemTimeAdmin"));
	}

	/** Configures the date command and waits until the admin uses it. */
	private static void configureDateCommand(String command) throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		ServiceReference<?> ref = bc.getServiceReference("org.osgi.service.cm.ConfigurationAdmin");
		Object config = Program.call(bc.getService(ref), "getConfiguration", PID, null);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("linuxDateSyntax", command);
		Program.call(config, "update", props);
		Object admin = admin();
		Field field = admin.getClass().getDeclaredField("config");
		field.setAccessible(true);
		Object timeConfig = field.get(admin);
		// Configuration Admin hands updates to its target asynchronously, so this polls up to 100
		// times at 50 ms, about 5 seconds. Only element 0 is compared, and it must equal the whole
		// configured string.
		for (int i = 0; i < 100; i++) {
			if (command.equals(((String[]) Program.call(timeConfig, "linuxDateSyntax"))[0])) {
				return;
			}
			Thread.sleep(50);
		}
		// Reached only on timeout; it fails with the expected and actual arrays side by side.
		assertArrayEquals(new String[] {command}, (String[]) Program.call(timeConfig, "linuxDateSyntax"));
	}

	@Test
	public void runsTheDateCommandWithTheNewTime() throws Exception {
		File out = File.createTempFile("systemtime", ".txt");
		out.deleteOnExit();
		// Under sh -c the first argument after the script becomes $0, so the script writes that
		// argument to the temp file. The assertion below expects it to be the new time, formatted
		// with the pattern after the % in the default time zone.
		configureDateCommand("/bin/sh|-c|echo \"$0\" > " + out.getPath() + "|%yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		Program.call(admin(), "setCurrentTimeMillis", now);
		String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)), written);
	}

	@Test
	public void reportsADateCommandThatFails() throws Exception {
		// /bin/false exits with status 1, which the admin must report as a SystemTimeException
		// whose message carries code:1.
		configureDateCommand("/bin/false");
		try {
			Program.call(admin(), "setCurrentTimeMillis", System.currentTimeMillis());
			fail("a failing date command went unnoticed");
		} catch (InvocationTargetException e) {
			assertEquals("com.zalnoren.mbs.services.systemtime.SystemTimeException", e.getCause().getClass().getName());
			assertTrue(e.getCause().getMessage().contains("code:1"));
		}
	}

	@Test
	public void postsTheTimeBeforeTheChangeAsTheOldTime() throws Exception {
		configureDateCommand("/bin/true");
		// One day ahead (86400000 ms); no other change in this test uses this value, so the
		// handler can single out this change's event.
		long future = System.currentTimeMillis() + 86400000L;
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		// The proxy queues oldTime only when newTime equals the future value, which skips the
		// first change's event. hashCode and equals fall back to identity so the framework can
		// keep the proxy as a service object.
		Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent") && Long.valueOf(future).equals(Program.call(args[0], "getProperty", "newTime"))) {
				got.add(Program.call(args[0], "getProperty", "oldTime"));
			}
			return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
					: m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
		});
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", "com/zalnoren/mbs/util/systemtime/SystemTimeEvent/CHANGED");
		ServiceRegistration<?> reg = Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
		try {
			// a first change to ten days ago, then the one looked at
			Program.call(admin(), "setCurrentTimeMillis", future - 11 * 86400000L);
			// /bin/true leaves the real clock alone, so a correct old time is a clock reading
			// taken during the second call, which before and after bracket. The time set by the
			// first change, ten days back, would fail the check.
			long before = System.currentTimeMillis();
			Program.call(admin(), "setCurrentTimeMillis", future);
			long after = System.currentTimeMillis();
			// Waits up to 10 seconds for delivery; a null result means no matching event came.
			Long old = (Long) got.poll(10, TimeUnit.SECONDS);
			assertTrue(before + " " + old + " " + after, old != null && before <= old && old <= after);
		} finally {
			// Unregistered even on failure, so the handler gets no events from later tests.
			reg.unregister();
		}
	}
}
