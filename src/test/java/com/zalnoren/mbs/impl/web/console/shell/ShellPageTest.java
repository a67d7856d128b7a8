/*
 * Tests the program's web console pages in two ways: directly, by calling a page servlet's service
 * method with dynamic proxy request and response objects, and over HTTP through the console on the
 * program's HTTP port. The proxies answer only the methods a test needs and give every other call
 * none(). send() turns an error status into a leading error NNN, so tests can compare plain text.
 * The security provider tests call authenticate and service reflectively on each provider outside
 * the Felix console package. console() logs in as a user that administrator() creates once in the
 * user admin and that is kept in admin.
 */
package com.zalnoren.mbs.impl.web.console.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The web console pages, as servlet services: the shell (457_shell) types a line at the command parser and answers its
 * output; benchmarks (451), top (459), conditional permissions (453), the commands printer (452) and the OS files
 * printer (456); and the security providers of the web console (449, 450). Then the pages through the web console on
 * the program's HTTP service, to an administrator of the user admin.
 */
public class ShellPageTest {

	/**
	 * Default answer for proxy methods a test does not handle: false for boolean, 0 for int, null
	 * for anything else, because a null returned for a primitive type throws when the proxy
	 * unboxes it.
	 */
	private static Object none(Method m) {
		Class<?> t = m.getReturnType();
		if (t == boolean.class) {
			return Boolean.FALSE;
		}
		return t == int.class ? Integer.valueOf(0) : null;
	}

	/** The web console page of that label, once it is registered. */
	private static Object page(String label) throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		ServiceReference<?>[] refs = null;
		// Sleeps 100 ms only while nothing was found, so a found page returns at once; at most 100
		// lookups, about 10 s, through the bundle's own context.
		for (int i = 0; i < 100 && refs == null; i++, Thread.sleep(refs == null ? 100 : 0)) {
			refs = bc.getServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=" + label + ")");
		}
		assertNotNull("the " + label + " page is not registered", refs);
		return bc.getService(refs[0]);
	}

	/** Sends a request of the given method and parameters to the page; its text, after "error NNN " when it answered an error. */
	private static String send(Object page, String method, Map<String, String> params) throws Exception {
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		List<Object> errors = new ArrayList<Object>();
		Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getMethod":
					return method;
				case "getParameter":
					return params.get(args[0]);
				default:
					return none(m);
			}
		});
		Object resp = Program.implement("javax.servlet.http.HttpServletResponse", (proxy, m, args) -> {
			// Any sendError, or a setStatus of 400 or more, counts as an error; && binds tighter
			// than ||, so the 400 bound applies to setStatus only.
			if (m.getName().equals("sendError") || m.getName().equals("setStatus") && (Integer) args[0] >= 400) {
				errors.add(args[0]);
			}
			return m.getName().equals("getWriter") ? writer : none(m);
		});
		// service is resolved with the servlet types from the program's class space, so the page's
		// service(ServletRequest, ServletResponse) is the method matched.
		page.getClass().getMethod("service", Program.type("javax.servlet.ServletRequest"),
			Program.type("javax.servlet.ServletResponse")).invoke(page, req, resp);
		writer.flush();
		// For example, sendError(400) with nothing written gives error 400, and with body text it
		// gives error 400 followed by a space and the text; only the first error recorded is
		// shown.
		return errors.isEmpty() ? body.toString() : "error " + errors.get(0) + (body.getBuffer().length() == 0 ? "" : " " + body);
	}

	/** Posts command=line to the shell page. */
	private static String post(String line) throws Exception {
		return send(page("shell"), "POST", Collections.singletonMap("command", line));
	}

	@Test
	public void runsACommandLine() throws Exception {
		assertTrue(post("ws.apps").contains("Max connections:"));
	}

	@Test
	public void refusesAnEmptyLine() throws Exception {
		// A blank line makes the shell page answer 400 and write nothing.
		assertEquals("error 400", post("  "));
	}

	@Test
	public void benchmarkPageListsTheCollectorsOfABundle() throws Exception {
		// nanoTime makes the name unlike any other collector's, so finding it shows this
		// registration was listed.
		String name = "bench-" + System.nanoTime();
		org.osgi.framework.ServiceRegistration<?> reg = Program.bundle().getBundleContext().registerService(
			"com.zalnoren.util.benchmark.BenchmarkCollector",
			Program.implement("com.zalnoren.util.benchmark.BenchmarkCollector", (proxy, m, args) -> m.getName().equals("getName") ? name : none(m)),
			null);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("action", "entries");
			// bid is the id of the bundle that registered the collector, which is the test's own
			// bundle.
			params.put("bid", Long.toString(Program.bundle().getBundleId()));
			String entries = send(page("benchmarks"), "POST", params);
			assertTrue(entries, entries.contains("\"name\":\"" + name + "\""));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void benchmarkPageNeedsTheBundleOfTheEntries() throws Exception {
		try {
			send(page("benchmarks"), "POST", Collections.singletonMap("action", "entries"));
			// fail throws an AssertionError, which the catch below does not take, so reaching it
			// fails the test.
			org.junit.Assert.fail("entries without bid");
		} catch (java.lang.reflect.InvocationTargetException e) {
			// The page throws, the reflective call wraps the exception, and its cause carries the
			// message.
			assertEquals("Missing parameter: bid", e.getCause().getMessage());
		}
	}

	@Test
	public void topPageReportsTheThreads() throws Exception {
		// The POST answer is parsed as JSON; threads.threadCount must be positive, and mem and os
		// must be present.
		org.json.JSONObject top = new org.json.JSONObject(send(page("top"), "POST", new HashMap<String, String>()));
		assertTrue(top.toString(), top.getJSONObject("threads").getInt("threadCount") > 0);
		assertTrue(top.toString(), top.has("mem") && top.has("os"));
	}

	/** The configuration printer of that title, once it is registered. */
	private static Object printer(String title) throws Exception {
		// Asks every registered ConfigurationPrinter for its title, up to 100 rounds 100 ms apart,
		// until one equals the given title.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.apache.felix.webconsole.ConfigurationPrinter", null);
			for (int j = 0; refs != null && j < refs.length; j++) {
				Object p = Program.context().getService(refs[j]);
				if (title.equals(Program.call(p, "getTitle"))) {
					return p;
				}
			}
		}
		throw new AssertionError("no printer " + title);
	}

	private static String print(Object printer) throws Exception {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		Program.call(printer, "printConfiguration", writer);
		writer.flush();
		return out.toString();
	}

	@Test
	public void commandsPrinterOfAConfigurationPrintsTheirOutput() throws Exception {
		Object cm = Program.service("org.osgi.service.cm.ConfigurationAdmin");
		Object config = Program.call(cm, "createFactoryConfiguration", "mbs.web.console.commands.printer.fpid", null);
		java.util.Hashtable<String, Object> props = new java.util.Hashtable<String, Object>();
		String title = "Websockets " + System.nanoTime();
		props.put("name", title);
		props.put("commands", new String[] { "ws.apps" });
		// The printer appears asynchronously after the update, which printer() waits for.
		Program.call(config, "update", props);
		try {
			String text = print(printer(title));
			// The printed text starts with the command line itself, followed by the command's
			// output.
			assertTrue(text, text.startsWith("ws.apps"));
			assertTrue(text, text.contains("Max connections:"));
		} finally {
			// The configuration is deleted in the finally so it does not outlive the test.
			Program.call(config, "delete");
		}
	}

	@Test
	public void osFilesPrinterPointsAtItsAttachments() throws Exception {
		assertEquals("Check the OS Files folder for attached OS files.", print(printer("OS Files")));
	}

	@Test
	public void permissionsPageComesWithAConditionalPermissionAdmin() throws Exception {
		List<Object> table = new ArrayList<Object>();
		// The update answers getConditionalPermissionInfos with the empty table and commit with
		// true; every other method gets none().
		Object update = Program.implement("org.osgi.service.condpermadmin.ConditionalPermissionUpdate", (proxy, m, args) ->
			m.getName().equals("getConditionalPermissionInfos") ? table : m.getName().equals("commit") ? Boolean.TRUE : none(m));
		// The test registers this ConditionalPermissionAdmin itself, and the cpa page must then be
		// found.
		org.osgi.framework.ServiceRegistration<?> reg = Program.bundle().getBundleContext().registerService(
			"org.osgi.service.condpermadmin.ConditionalPermissionAdmin",
			Program.implement("org.osgi.service.condpermadmin.ConditionalPermissionAdmin",
				(proxy, m, args) -> m.getName().equals("newConditionalPermissionUpdate") ? update : none(m)),
			null);
		try {
			Object cpa = page("cpa");
			// The list of the empty table is the JSON array [].
			assertEquals("[]", send(cpa, "POST", Collections.singletonMap("action", "list")).trim());
			Map<String, String> params = new HashMap<String, String>();
			params.put("action", "delete");
			params.put("name", "no-such-entry");
			String answer = send(cpa, "POST", params);
			// Deleting an unknown name is answered as error 500, with the name in the text.
			assertTrue(answer, answer.startsWith("error 500") && answer.contains("Unable to find ConditionalPermissionInfo with name: no-such-entry"));
		} finally {
			reg.unregister();
		}
	}

	/** Asks each web console security provider (449, 450) to authenticate a request with these Basic credentials. */
	private static Map<String, Object> authenticate(String user, String password) throws Exception {
		Map<String, Object> answers = new java.util.TreeMap<String, Object>();
		// Basic credentials are user:password in ISO-8859-1, Base64-encoded; for user a and
		// password b the header is Basic YTpi.
		String basic = "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes("ISO-8859-1"));
		ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.apache.felix.webconsole.WebConsoleSecurityProvider", null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			Object provider = Program.context().getService(refs[i]);
			if (provider.getClass().getName().startsWith("org.apache.felix.webconsole.")) {
				continue; // the console's own, below the program's
			}
			List<Object> errors = new ArrayList<Object>();
			Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) ->
				m.getName().equals("getHeader") && "Authorization".equals(args[0]) ? basic
					: m.getName().equals("getRequestURI") ? "/system/console/bundles" : none(m));
			Object resp = Program.implement("javax.servlet.http.HttpServletResponse", (proxy, m, args) -> {
				if (m.getName().equals("sendError")) {
					errors.add(args[0]);
				}
				return none(m);
			});
			Method authenticate = provider.getClass().getMethod("authenticate", Program.type("javax.servlet.http.HttpServletRequest"),
				Program.type("javax.servlet.http.HttpServletResponse"));
			// setAccessible lets the reflective call through even when the provider class itself
			// is not public.
			authenticate.setAccessible(true);
			Object ok = authenticate.invoke(provider, req, resp);
			// Each answer is the returned value, followed by the list of sendError codes if there
			// were any, as in false [401]. The TreeMap orders the providers by class name, which
			// fixes the text the assertions compare.
			answers.put(provider.getClass().getName(), errors.isEmpty() ? ok : ok + " " + errors);
		}
		return answers;
	}

	/** A user of the user admin in the group administration, with the password "secret". */
	private static String administrator() throws Exception {
		Object login = null;
		for (int i = 0; i < 100 && login == null; i++, Thread.sleep(login == null ? 100 : 0)) {
			// Waits for SimpleLogin, which is needed below to create the credential.
			login = Program.service("com.zalnoren.mbs.services.useradmin.SimpleLogin");
		}
		Object ua = Program.service("org.osgi.service.useradmin.UserAdmin");
		Object group = Program.call(ua, "getRole", "administration");
		if (group == null) {
			// Creates the group when absent; in the OSGi user admin, role type 2 is a group and
			// type 1 below is a user.
			group = Program.call(ua, "createRole", "administration", 2);
		}
		// Every call adds a new uniquely named user to administration, with the password secret.
		String name = "console-" + System.nanoTime();
		Object user = Program.call(ua, "createRole", name, 1);
		Program.call(group, "addMember", user);
		Program.call(login, "createCredential", user, "secret");
		return name;
	}

	@Test
	public void securityProvidersLetAnAdministratorIn() throws Exception {
		String name = administrator();
		assertEquals("{com.zalnoren.mbs.impl.services.web.console.auth.pass.SecurityProvider=true, "
			+ "com.zalnoren.mbs.impl.web.console.auth.pass.PwChangeSecurityProvider=true, "
			+ "com.zalnoren.mbs.impl.web.console.auth.pass.SecurityProvider=true}", authenticate(name, "secret").toString());
		// A wrong password makes every provider answer false and send 401.
		assertEquals("{com.zalnoren.mbs.impl.services.web.console.auth.pass.SecurityProvider=false [401], "
			+ "com.zalnoren.mbs.impl.web.console.auth.pass.PwChangeSecurityProvider=false [401], "
			+ "com.zalnoren.mbs.impl.web.console.auth.pass.SecurityProvider=false [401]}", authenticate(name, "wrong").toString());
	}

	/**
	 * A form login (u and p posted to the login page of each security provider) goes on in a new session: the session
	 * the user came with is invalidated, the new one holds the authorization, and the page stored before is the target.
	 */
	@Test
	public void formLoginStartsANewSession() throws Exception {
		String name = administrator();
		ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.apache.felix.webconsole.WebConsoleSecurityProvider", null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			Object provider = Program.context().getService(refs[i]);
			if (provider.getClass().getName().startsWith("org.apache.felix.webconsole.")) {
				continue; // the console's own, below the program's
			}
			List<Map<String, Object>> sessions = new ArrayList<Map<String, Object>>();
			// The first map is the session the user arrives with, already holding the page to
			// return to.
			sessions.add(new HashMap<String, Object>());
			sessions.get(0).put("SecurityProvider.RedirectPage", "/system/console/bundles");
			// A one-element array lets the lambdas swap the current session: invalidate clears it
			// and appends a fresh map, so the next getSession builds a session over that map.
			Object[] current = new Object[1];
			Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
				switch (m.getName()) {
					case "getMethod":
						return "POST";
					case "getParameter":
						return "u".equals(args[0]) ? name : "p".equals(args[0]) ? "secret" : null;
					case "getSession":
						// A session proxy is built only when none is current, always over the
						// latest map.
						if (current[0] == null) {
							Map<String, Object> attrs = sessions.get(sessions.size() - 1);
							current[0] = Program.implement("javax.servlet.http.HttpSession", (s, sm, sargs) -> {
								switch (sm.getName()) {
									case "getAttribute":
										return attrs.get(sargs[0]);
									case "getAttributeNames":
										return Collections.enumeration(new ArrayList<String>(attrs.keySet()));
									case "setAttribute":
										attrs.put((String) sargs[0], sargs[1]);
										return null;
									case "invalidate":
										sessions.add(new HashMap<String, Object>());
										current[0] = null;
										return null;
									default:
										return none(sm);
								}
							});
						}
						return current[0];
					default:
						return none(m);
				}
			});
			List<Object> redirects = new ArrayList<Object>();
			PrintWriter writer = new PrintWriter(new StringWriter());
			Object resp = Program.implement("javax.servlet.http.HttpServletResponse", (proxy, m, args) -> {
				if (m.getName().equals("sendRedirect")) {
					redirects.add(args[0]);
				}
				return m.getName().equals("getWriter") ? writer : none(m);
			});
			Method service = provider.getClass().getMethod("service", Program.type("javax.servlet.ServletRequest"),
				Program.type("javax.servlet.ServletResponse"));
			service.setAccessible(true);
			service.invoke(provider, req, resp);
			String who = provider.getClass().getName();
			// Exactly one invalidate is expected, leaving the old session's map and the new one's.
			assertEquals(who, 2, sessions.size());
			// The old session must not hold the authorization, while the new one must.
			assertEquals(who, null, sessions.get(0).get("org.osgi.service.useradmin.authorization"));
			assertNotNull(who, sessions.get(1).get("org.osgi.service.useradmin.authorization"));
			// The only redirect is to the page stored in the old session.
			assertEquals(who, Collections.singletonList("/system/console/bundles"), redirects);
		}
	}

	/**
	 * Created by the first console() call under the class lock and reused by every later one.
	 */
	private static String admin;

	/**
	 * Status and body of a request to the web console on the program's HTTP service, with the Basic credentials of an
	 * administrator of the user admin when login is true; a form body when given.
	 */
	private static Object[] console(String method, String path, String form, boolean login) throws Exception {
		// Locking on the class means concurrent callers create one administrator only.
		synchronized (ShellPageTest.class) {
			if (admin == null) {
				admin = administrator();
			}
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
			+ Program.context().getProperty("org.osgi.service.http.port") + "/system/console" + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so a 3xx status comes back as it is.
		c.setInstanceFollowRedirects(false);
		if (login) {
			c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((admin + ":secret").getBytes("UTF-8")));
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The form body is written before getResponseCode sends the request and reads the
			// answer.
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		int status = c.getResponseCode();
		// Statuses of 400 or more are read from the error stream, which can be null, in which case
		// the loop leaves the body empty.
		java.io.InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int b; in != null && (b = in.read()) != -1;) {
			body.write(b);
		}
		// Returns the status boxed as an Integer, followed by the body.
		return new Object[] { status, body.toString("UTF-8") };
	}

	/** The body of an answer of status 200 of the web console to an administrator. */
	private static String ok(String method, String path, String form) throws Exception {
		Object[] r = console(method, path, form, true);
		assertEquals(r[1].toString(), 200, r[0]);
		return r[1].toString();
	}

	@Test
	public void consoleShowsThePagesToAnAdministratorOnly() throws Exception {
		// Waits for these pages first, so the menu can list them.
		page("shell");
		page("notification");
		page("peripheral");
		// Without credentials the console answers 401.
		assertEquals(401, console("GET", "/shell", null, false)[0]);
		String menu = ok("GET", "/shell", null);
		// Each label must appear as a link ending in a quote, so a longer label sharing the same
		// prefix does not count.
		for (String label : new String[] { "configtree", "logfiles", "policyadmin", "shell", "top", "benchmarks", "cu", "techconsole" }) {
			assertTrue(label, menu.contains("/system/console/" + label + "\""));
		}
		// each page under its own title (the bundle's localization), none under a raw key
		assertTrue(menu, menu.contains("/notification\">Notifications<") && menu.contains("/peripheral\">Peripherals<")
			&& menu.contains("/configtree\">Configuration Tree<") && menu.contains("/fim\">Functional Items<") && !menu.contains(">%"));
	}

	@Test
	public void configTreePageListsTheConfigurableTypes() throws Exception {
		page("configtree");
		assertTrue(ok("GET", "/configtree", null).contains("<pre id=\"configtree\">"));
		// Runs cft.ls through the shell page over HTTP.
		String tree = ok("POST", "/shell", "command=cft.ls");
		assertTrue(tree, tree.contains("Configurable Type") && tree.contains("Caching"));
	}

	@Test
	public void logFilesPageListsTheLogFiles() throws Exception {
		// The temporary log file is created in target and deleted in the finally.
		java.io.File log = java.io.File.createTempFile("console", ".log", new java.io.File("target"));
		org.osgi.framework.ServiceRegistration<?> reg = Program.bundle().getBundleContext().registerService(
			"com.zalnoren.mbs.services.log.spi.LogEntryAppender", Program.implement("com.zalnoren.mbs.services.log.spi.LogEntryAppender",
				(proxy, m, args) -> m.getName().equals("getLogFiles") ? new java.io.File[] { log } : none(m)), null);
		try {
			page("logfiles");
			assertTrue(ok("GET", "/logfiles", null).contains("<pre id=\"entries\">"));
			// An empty POST to the page returns the file list, which must hold the file's name.
			String files = ok("POST", "/logfiles", "");
			assertTrue(files, files.contains(log.getName()));
		} finally {
			reg.unregister();
			log.delete();
		}
	}

	@Test
	public void policyPageListsTheIdentities() throws Exception {
		page("policyadmin");
		assertTrue(ok("GET", "/policyadmin", null).contains("<pre id=\"policyadmin\">"));
		// admin was set by the ok call above, through console(); the identity is created for that
		// user.
		Program.command("policy.create -i -t useradmin -id " + admin + " {name:'" + admin + "',description:'console'}");
		org.json.JSONObject all = new org.json.JSONObject(ok("POST", "/policyadmin", "action=get"));
		// The identities answered for action=get must include that user.
		assertTrue(all.toString(), all.getJSONArray("identities").toString().contains(admin));
	}

	@Test
	public void shellPageRunsACommandOverHttp() throws Exception {
		page("shell");
		assertTrue(ok("POST", "/shell", "command=ws.apps").contains("Max connections:"));
	}

	@Test
	public void topAndBenchmarkPagesAnswerOverHttp() throws Exception {
		page("top");
		page("benchmarks");
		assertTrue(ok("GET", "/top", null).contains("<pre id=\"top\">"));
		assertTrue(new org.json.JSONObject(ok("POST", "/top", "")).getJSONObject("threads").getInt("threadCount") > 0);
		assertTrue(ok("GET", "/benchmarks", null).contains("<pre id=\"entries\">"));
		// The benchmarks answer must parse as a JSON array, since the constructor throws
		// otherwise.
		new org.json.JSONArray(ok("POST", "/benchmarks", ""));
	}

	@Test
	public void controlUnitsPageListsTheControlUnitTypes() throws Exception {
		page("cu");
		assertTrue(ok("GET", "/cu", null).contains("<pre id=\"entries\">"));
		// mode=list is passed in the query string.
		String list = ok("GET", "/cu?mode=list", null);
		assertTrue(list, list.startsWith("units = {"));
	}

	@Test
	public void automationFunctionalItemsNotificationsAndPeripheralsPagesListThroughTheShell() throws Exception {
		String[][] pages = { { "automation", "atm.lsr" }, { "fim", "fim.ls" }, { "notification", "notification.ls" }, { "peripheral", "per.ls" } };
		for (String[] p : pages) {
			page(p[0]);
			String body = ok("GET", "/" + p[0], null);
			// Each page's body must name the shell command it lists with.
			assertTrue(body, body.contains("command: '" + p[1] + "'"));
			String list = ok("POST", "/shell", "command=" + p[1]);
			// That command must run through the shell without a No such command or Error: text.
			assertTrue(p[1] + ": " + list, !list.contains("No such command") && !list.contains("Error:"));
		}
	}

	@Test
	public void techConsoleShowsItsUploadDescriptionAndAnswersItsJsonRpc() throws Exception {
		page("techconsole");
		String body = ok("GET", "/techconsole", null);
		// The page must be served with its placeholder replaced.
		assertTrue(body, body.contains("<p id=\"description\">") && !body.contains("${cloudUploadDescription}"));
		// its JSON-RPC handler answers at the program's JSON-RPC endpoint, for its exported methods only
		final String cookie = Program.login();
		String folders = "";
		// Retries up to 100 times until the result is an array; the sleep is skipped while the
		// answer text is still empty.
		for (int i = 0; i < 100 && !folders.contains("\"result\":["); i++, Thread.sleep(folders.isEmpty() ? 0 : 100)) {
			folders = Program.http("POST", "/remote/json-rpc", "{\"id\":1,\"method\":\"TECHCONSOLE/listFolders\",\"params\":[]}", cookie)[1].toString();
		}
		assertTrue(folders, folders.contains("\"result\":["));
		String hidden = Program.http("POST", "/remote/json-rpc", "{\"id\":2,\"method\":\"TECHCONSOLE/getTechConsoleConfigManager\",\"params\":[]}", cookie)[1].toString();
		// -32601 is the JSON-RPC code for a method that is not found, so the method that is not
		// exported cannot be called.
		assertTrue(hidden, hidden.contains("\"code\":-32601"));
	}
}
