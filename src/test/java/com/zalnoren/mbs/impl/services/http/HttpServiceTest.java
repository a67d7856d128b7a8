package com.zalnoren.mbs.impl.services.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Scanner;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The HTTP service of 008_com: servlets registered through it answer on 127.0.0.1. */
public class HttpServiceTest {

	/** 008_com registers its HttpService under HttpHelper too. */
	static Object httpService() throws Exception {
		// Up to 100 tries 100 ms apart, about 10 s, before giving up with an AssertionError.
		for (int i = 0; i < 100; i++) {
			// all references: the test's own copy of the OSGi HTTP API is not the program's
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.osgi.service.http.HttpService",
					"(objectClass=com.zalnoren.mbs.services.http.HttpHelper)");
			// A null array means no matching service is registered yet, so the loop sleeps and
			// looks again.
			if (refs != null) {
				// the one the framework hands out first: highest ranking, then lowest id
				ServiceReference<?> best = refs[0];
				// compareTo ranks a reference above another when its service ranking is higher or,
				// on equal ranking, its service id is lower, so the loop keeps the largest.
				for (final ServiceReference<?> ref : refs) {
					if (ref.compareTo(best) > 0) {
						best = ref;
					}
				}
				// The service is fetched through the test's context and returned untyped; callers
				// use it only reflectively.
				return Program.context().getService(best);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no HttpService of 008_com");
	}

	/** A servlet of the program's servlet API that writes the given text. */
	public static Object servlet(final String text) throws Exception {
		// A one-element array holds the config because the lambda may capture only effectively
		// final locals; init stores it and getServletConfig hands it back.
		final Object[] config = new Object[1];
		return Program.implement("javax.servlet.Servlet", (proxy, m, args) -> {
			if (m.getName().equals("init")) {
				config[0] = args[0];
			} else if (m.getName().equals("getServletConfig")) {
				return config[0];
			} else if (m.getName().equals("service")) {
				Program.call(args[1], "setContentType", "text/plain");
				final PrintWriter out = (PrintWriter) Program.call(args[1], "getWriter");
				out.print(text);
				out.flush();
			} else if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (m.getName().equals("equals")) {
				return proxy == args[0];
			} else if (m.getName().equals("toString")) {
				return "test servlet";
			}
			return null;
		});
	}

	/** Status and body of a GET; waits for the server, which opens once its configuration is settled. */
	public static String get(final String url) throws Exception {
		HttpURLConnection c = null;
		int status = -1;
		// The loop ends as soon as a status is read; only a refused connection is retried, so a
		// read timeout or any other IO error leaves the method at once.
		for (int i = 0; status < 0; i++) {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			try {
				status = c.getResponseCode();
			} catch (final ConnectException e) {
				// The counter starts at 0, so the refusal is rethrown on the 201st attempt, after
				// about 20 s of sleeps.
				if (i == 200) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// HttpURLConnection gives the body of an error status only through getErrorStream, which
		// may be null when there is no body, hence the check below.
		final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String body = "";
		if (in != null) {
			// The \A delimiter makes next return the whole stream as one token; an empty stream
			// has no token, so hasNext guards it.
			try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
				body = s.hasNext() ? s.next() : "";
			}
		}
		// A 200 answer with body hello gives "200 hello", and a 404 begins with "404".
		return status + " " + body;
	}

	@Test
	public void registeredServletAnswersOnLocalhost() throws Exception {
		final Object http = httpService();
		Program.call(http, "registerServlet", "/t-008", servlet("hello from 008"), null, null);
		try {
			final String port = Program.context().getProperty("org.osgi.service.http.port");
			// The expected string joins status and body as get builds them.
			assertEquals("200 hello from 008", get("http://127.0.0.1:" + port + "/t-008"));
			// A path with no registered alias must give 404.
			assertTrue(get("http://127.0.0.1:" + port + "/t-008-none").startsWith("404"));
		} finally {
			Program.call(http, "unregister", "/t-008");
		}
	}

	@Test
	public void consoleListsTheRegisteredAliases() throws Exception {
		final Object http = httpService();
		Program.call(http, "registerServlet", "/t-008-ls", servlet("listed"), null, null);
		try {
			assertTrue(Program.command("http.ls").contains("/t-008-ls"));
			// The unknown option is refused with the message text rather than ignored.
			assertTrue(Program.command("http.ls -x").contains("Unsupported parameter:-x"));
		} finally {
			Program.call(http, "unregister", "/t-008-ls");
		}
	}

	@Test
	public void aliasTakenTwiceIsRefused() throws Exception {
		final Object http = httpService();
		Program.call(http, "registerServlet", "/t-008-twice", servlet("first"), null, null);
		try {
			// A second registration under a taken alias must throw; the cause is matched by class
			// name because the test's copy of NamespaceException is not the program's.
			Program.call(http, "registerServlet", "/t-008-twice", servlet("second"), null, null);
			fail("alias registered twice");
		} catch (final InvocationTargetException e) {
			assertEquals("org.osgi.service.http.NamespaceException", e.getCause().getClass().getName());
		} finally {
			// Unregistering in finally removes the first registration, which stays in place after
			// the refused second one.
			Program.call(http, "unregister", "/t-008-twice");
		}
	}

	@Test
	public void versionOneCookieHeaderWithATokenWithoutValueKeepsTheOtherCookies() throws Exception {
		final Object http = httpService();
		final Object[] config = new Object[1];
		Program.call(http, "registerServlet", "/t-008-cookies", Program.implement("javax.servlet.Servlet", (proxy, m, args) -> {
			if (m.getName().equals("init")) {
				config[0] = args[0];
			} else if (m.getName().equals("getServletConfig")) {
				return config[0];
			} else if (m.getName().equals("service")) {
				// The servlet prints only the first cookie as name=value, or none when the request
				// brought no cookie.
				final Object[] cookies = (Object[]) Program.call(args[0], "getCookies");
				final PrintWriter out = (PrintWriter) Program.call(args[1], "getWriter");
				out.print(cookies == null ? "none" : Program.call(cookies[0], "getName") + "=" + Program.call(cookies[0], "getValue"));
				out.flush();
			} else if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (m.getName().equals("equals")) {
				return proxy == args[0];
			}
			return null;
		}), null, null);
		try {
			final String url = "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port") + "/t-008-cookies";
			final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// The header holds the $Version attribute, a token remember without a value, then
			// lang=en; lang=en being the first cookie shows that neither of the two before it
			// became a cookie and that parsing went on past the valueless token.
			c.setRequestProperty("Cookie", "$Version=1; remember; lang=en");
			try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
				assertEquals("lang=en", s.next());
			}
		} finally {
			Program.call(http, "unregister", "/t-008-cookies");
		}
	}

	@Test
	public void httpClientThatAlwaysUsesAnUnreachableProxyConnectsDirectly() throws Exception {
		final Object http = httpService();
		Program.call(http, "registerServlet", "/t-008-direct", servlet("direct"), null, null);
		final Class<?> client = Program.type("com.zalnoren.mbs.impl.services.io.http.client.HttpClientConnection");
		// The proxy settings are static fields of the client class, shared by every connection of
		// that class, so their old values are saved and put back in finally.
		final Field host = client.getDeclaredField("proxyHost");
		final Field port = client.getDeclaredField("proxyPort");
		final Field always = client.getDeclaredField("useAlwaysProxy");
		host.setAccessible(true);
		port.setAccessible(true);
		always.setAccessible(true);
		final Object oldHost = host.get(null), oldPort = port.get(null), oldAlways = always.get(null);
		try {
			final String url = "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port") + "/t-008-direct";
			// A direct GET first confirms the servlet answers, so a later failure points at the
			// proxy path.
			assertEquals("200 direct", get(url));
			// nothing listens on port 1 of 127.0.0.1: the proxy refuses the connection
			host.set(null, "127.0.0.1");
			port.set(null, 1);
			always.set(null, true);
			final Object conn = client.getConstructor(String.class).newInstance(url);
			try {
				// A 200 shows the client reached the servlet even though the proxy it was told
				// always to use refused the connection.
				assertEquals(200, Program.call(conn, "getResponseCode"));
			} finally {
				Program.call(conn, "close");
			}
		} finally {
			// Restoring the saved values keeps the unreachable proxy from affecting any later
			// client in the program.
			host.set(null, oldHost);
			port.set(null, oldPort);
			always.set(null, oldAlways);
			Program.call(http, "unregister", "/t-008-direct");
		}
	}

	@Test
	public void templateResourceServedToAKeepAliveHttp10ClientComesWhole() throws Exception {
		// The temporary file holds a single placeholder and has the extension the template service
		// is registered for.
		final File page = File.createTempFile("page", ".t84");
		page.deleteOnExit();
		Files.write(page.toPath(), "Hi ${who}!".getBytes(StandardCharsets.UTF_8));
		final Hashtable<String, Object> types = new Hashtable<String, Object>();
		// file.types lists the extension t84, so the replacer applies to the temporary page.
		types.put("file.types", new String[] { "t84" });
		final ServiceRegistration<?> template = Program.context().registerService(
				"com.zalnoren.mbs.services.http.TemplatePlaceHolderReplace",
				Program.implement("com.zalnoren.mbs.services.http.TemplatePlaceHolderReplace", (proxy, m, args) ->
						m.getName().equals("replaceVariable") ? "everyone" : m.getName().equals("hashCode") ? 1
								: m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("toString") ? "test template" : null), types);
		final Object http = httpService();
		// The context resolves every resource name to the temporary file and allows every request
		// by answering TRUE to handleSecurity.
		Program.call(http, "registerResources", "/t-008-tpl", "/web", Program.implement("org.osgi.service.http.HttpContext",
				(proxy, m, args) -> m.getName().equals("getResource") ? page.toURI().toURL()
						: m.getName().equals("handleSecurity") ? Boolean.TRUE : m.getName().equals("hashCode") ? 1
						: m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("toString") ? "test context" : null));
		try {
			final String port = Program.context().getProperty("org.osgi.service.http.port");
			// waits for the server
			assertTrue(get("http://127.0.0.1:" + port + "/t-008-none").startsWith("404"));
			final ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// A raw socket sends an HTTP/1.0 request asking for keep-alive, so the server may hold
			// the connection open after the answer; reading then ends by timeout rather than at
			// end of stream.
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
				// The 5 s read timeout bounds how long the loop waits once the answer has stopped
				// arriving.
				s.setSoTimeout(5000);
				s.getOutputStream().write("GET /t-008-tpl/page.t84 HTTP/1.0\r\nConnection: keep-alive\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				try {
					final InputStream in = s.getInputStream();
					for (int b; (b = in.read()) != -1;) {
						answer.write(b);
					}
				} catch (final SocketTimeoutException e) {
					// the server keeps the connection: the answer is what came
				}
			}
			final String text = answer.toString("UTF-8");
			// Headers end at the first blank line, CRLF CRLF; the four characters after its index
			// begin the body, which must be the whole replaced page.
			assertEquals("Hi everyone!", text.substring(text.indexOf("\r\n\r\n") + 4));
		} finally {
			// Both the alias and the template service are removed so the extension's replacement
			// does not reach other tests.
			Program.call(http, "unregister", "/t-008-tpl");
			template.unregister();
		}
	}
}
