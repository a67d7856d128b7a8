/*
 * httpService() polls for an HttpService that carries the mbs.http.server.id property, and fails
 * after 100 tries. The tests register a servlet on that service and read it back on the port in
 * mbs.http.jetty.port. They also check that the web console answers 401 through the program's own
 * HTTP access but 404 on the Jetty port. Finally, an alias without a leading slash must be refused
 * with exactly IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.services.http.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import com.zalnoren.mbs.impl.services.http.HttpServiceTest;

import bundle.Program;

/** The HTTP service on Jetty (360_jetty). */
public class JettyHttpServiceTest {

	static Object httpService() throws Exception {
		// At most 100 tries, 100 ms apart, about 10 s in all.
		for (int i = 0; i < 100; i++) {
			// all references: the test's own copy of the OSGi HTTP API is not the program's
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.osgi.service.http.HttpService",
					"(mbs.http.server.id=*)");
			if (refs != null) {
				// Takes the first matching reference; any HttpService with the property will do.
				return Program.context().getService(refs[0]);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no HttpService on Jetty");
	}

	@Test
	public void registeredServletAnswersOnLocalhost() throws Exception {
		final Object http = httpService();
		Program.call(http, "registerServlet", "/t-jetty", HttpServiceTest.servlet("hello from jetty"), null, null);
		try {
			final String port = Program.context().getProperty("mbs.http.jetty.port");
			assertEquals("200 hello from jetty", HttpServiceTest.get("http://127.0.0.1:" + port + "/t-jetty"));
		} finally {
			// Unregistered in finally so that the alias is free again for later tests.
			Program.call(http, "unregister", "/t-jetty");
		}
	}

	@Test
	public void webConsoleIsServedOnTheProgramsHttpServiceOnly() throws Exception {
		// once configured (conf/cm) the console's servlet names a whiteboard target
		for (int i = 0; i < 100 && Program.context().getAllServiceReferences("javax.servlet.Servlet",
				"(&(manager.root=*)(osgi.http.whiteboard.target=*))") == null; i++) {
			Thread.sleep(100);
		}
		// Without a body or cookie, the console must ask for authentication (401).
		assertEquals(401, Program.http("GET", "/system/console/bundles", null, null)[0]);
		final String port = Program.context().getProperty("mbs.http.jetty.port");
		// HttpServiceTest.get returns the status and text separated by a space, so the first token
		// is the status code.
		assertEquals(404, Integer.parseInt(HttpServiceTest.get("http://127.0.0.1:" + port + "/system/console/bundles").split(" ")[0]));
	}

	@Test
	public void aliasWithoutLeadingSlashIsRefused() throws Exception {
		try {
			Program.call(httpService(), "registerServlet", "t-jetty-bad", HttpServiceTest.servlet("x"), null, null);
			fail("alias without a leading slash registered");
		} catch (final InvocationTargetException e) {
			// Compares the exact class, so a subclass of IllegalArgumentException would fail.
			assertEquals(IllegalArgumentException.class, e.getCause().getClass());
		}
	}
}
