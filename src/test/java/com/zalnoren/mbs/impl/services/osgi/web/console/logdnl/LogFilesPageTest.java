/*
 * Tests the log files console page by calling its service method directly with request and
 * response objects built by Program.implement, and with one real HTTP request. Class setup writes
 * a one-line log file and registers an appender whose getLogFiles returns just that file; teardown
 * unregisters the appender and deletes the file. The page is looked up by its
 * felix.webconsole.label property and polled for, because it is registered only once the HTTP
 * service and the log reader are available.
 */
package com.zalnoren.mbs.impl.services.osgi.web.console.logdnl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The web console page that lists and hands out the log files (383_logdnl), on the program's HTTP
 * service and log reader, with a log appender of the test that keeps one file.
 */
public class LogFilesPageTest {

	/**
	 * Writing the nanosecond clock in base 36 gives each run its own file name under target.
	 */
	private static final File LOG = new File("target/page-test-" + Long.toString(System.nanoTime(), 36) + ".log");

	private static ServiceRegistration<?> appender;

	/**
	 * Fallback answer for methods a handler ignores: false for boolean, 0 for int and null for
	 * anything else, so boolean and int methods never get null.
	 */
	private static Object none(final Method m) {
		final Class<?> t = m.getReturnType();
		return t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null;
	}

	@BeforeClass
	public static void appender() throws Exception {
		// The file is given content so that it exists, and is not empty, before the appender
		// reports it.
		final FileWriter w = new FileWriter(LOG);
		w.write("a line of the log\n");
		w.close();
		appender = Program.bundle().getBundleContext().registerService("com.zalnoren.mbs.services.log.spi.LogEntryAppender",
				Program.implement("com.zalnoren.mbs.services.log.spi.LogEntryAppender",
						(proxy, m, args) -> m.getName().equals("getLogFiles") ? new File[] { LOG } : none(m)),
				null);
	}

	@AfterClass
	public static void unregister() {
		appender.unregister();
		LOG.delete();
	}

	/** The page, once the HTTP service and the log reader are there. */
	private static Object page() throws Exception {
		final BundleContext bc = Program.bundle().getBundleContext();
		// Tries up to 100 times, 100 ms apart, and takes the first matching reference.
		for (int i = 0; i < 100; i++) {
			final ServiceReference<?>[] refs = bc.getServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=logfiles)");
			if (refs != null) {
				return bc.getService(refs[0]);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the log files page is not registered");
	}

	/** Runs a request on the page; returns what it wrote, and the status it set in status. */
	private static String request(final String method, final String file, final AtomicInteger status) throws Exception {
		final Object page = page();
		final StringWriter body = new StringWriter();
		final PrintWriter writer = new PrintWriter(body);
		// The request reports only the method, a fixed console URI and the "file" parameter; a
		// null file means the request has no file parameter.
		final Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getMethod":
					return method;
				case "getRequestURI":
					return "/system/console/logfiles";
				case "getParameter":
					return "file".equals(args[0]) ? file : null;
				default:
					return none(m);
			}
		});
		final Object resp = Program.implement("javax.servlet.http.HttpServletResponse", (proxy, m, args) -> {
			// The status is recorded only when the page calls setStatus, so a status the caller
			// did not set stays at 0.
			if (m.getName().equals("setStatus")) {
				status.set((Integer) args[0]);
			}
			return m.getName().equals("getWriter") ? writer : none(m);
		});
		// service is looked up by the servlet interface types loaded through Program.type, so the
		// call matches the servlet classes the page was compiled against.
		page.getClass().getMethod("service", Program.type("javax.servlet.ServletRequest"),
				Program.type("javax.servlet.ServletResponse")).invoke(page, req, resp);
		writer.flush();
		return body.toString();
	}

	@Test
	public void listsTheLogFiles() throws Exception {
		// A POST without a file asks for the listing, which must be a JSON array naming the test's
		// log file by its absolute path.
		final String json = request("POST", null, new AtomicInteger());
		assertTrue(json, json.startsWith("[") && json.endsWith("]"));
		assertTrue(json, json.contains("\"" + LOG.getAbsolutePath() + "\""));
	}

	@Test
	public void refusesAFileOutsideTheLogFolder() throws Exception {
		final AtomicInteger status = new AtomicInteger();
		assertNotNull(page());
		// The counter keeps its initial 0 unless the page sets a status, so 404 shows the page
		// rejected the path outside the log folder.
		request("GET", "/etc/passwd", status);
		assertEquals(404, status.get());
	}

	@Test
	public void listsAndHandsOutTheProgramsOwnLogFile() throws Exception {
		// the default file log appender, configured from its metatype defaults, writes logs/logs.txt
		final String log = new File("logs/logs.txt").getAbsolutePath();
		// the file is away for a moment while the appender turns it into a backup
		String json = request("POST", null, new AtomicInteger());
		// Re-lists up to 50 more times, 100 ms apart, until the program's log file is back in the
		// listing.
		for (int i = 0; i < 50 && !json.contains("\"" + log + "\""); i++, Thread.sleep(100)) {
			json = request("POST", null, new AtomicInteger());
		}
		assertTrue(json, json.contains("\"" + log + "\""));
		// A real request on the framework's HTTP port, with the file path URL-encoded and basic
		// authentication in the header.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port")
				+ "/system/console/logfiles?file=" + URLEncoder.encode(log, "UTF-8")).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
		assertEquals(200, c.getResponseCode());
		// The download must be at least one byte long, not just succeed with status 200.
		assertTrue(c.getInputStream().read() != -1);
	}
}
