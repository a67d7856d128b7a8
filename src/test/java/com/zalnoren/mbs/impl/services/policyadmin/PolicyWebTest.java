/*
 * Tests the policy admin's HTTP parts by calling them directly: handleSecurity on the HTTP
 * context, the service method of the console page and print on the inventory printer. Sessions,
 * requests and responses are built with Program.implement, and every method their handlers ignore
 * is answered by none. Identities and functions come from the PolicyAdminTest helpers, and each
 * name carries this run's suffix so names do not collide with those from other runs.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * What the policy admin offers over HTTP: the HTTP context that lets a user in by policy
 * (401_services), the web console page (398_webconsole) and the inventory printer (404_inventory).
 */
public class PolicyWebTest {

	/**
	 * The nanosecond clock in base 36.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/** A plain answer for a method the test does not care about. */
	private static Object none(final Method m) {
		final Class<?> t = m.getReturnType();
		return t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null;
	}

	/** The service, once it is registered (the page needs the HTTP service too). */
	private static Object service(final String type, final String filter) throws Exception {
		final BundleContext bc = Program.bundle().getBundleContext();
		// Tries up to 100 times, 100 ms apart, and returns the service of the first matching
		// reference.
		for (int i = 0; i < 100; i++) {
			final ServiceReference<?>[] refs = bc.getServiceReferences(type, filter);
			if (refs != null) {
				return bc.getService(refs[0]);
			}
			Thread.sleep(100);
		}
		throw new AssertionError(type + " " + filter + " is not registered");
	}

	/** Asks the policy HTTP context whether the user, as its session tells, may open the URI. */
	private static boolean letIn(final String user, final String uri) throws Exception {
		// The session gives the user only for the remote-user attribute, so a null user means the
		// request carries no user.
		final Object session = Program.implement("javax.servlet.http.HttpSession",
				(proxy, m, args) -> m.getName().equals("getAttribute")
						&& "org.osgi.service.http.authentication.remote.user".equals(args[0]) ? user : none(m));
		final Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			if (m.getName().equals("getSession")) {
				return session;
			}
			return m.getName().equals("getRequestURI") ? uri : none(m);
		});
		final Object resp = Program.implement("javax.servlet.http.HttpServletResponse", (proxy, m, args) -> none(m));
		service("org.osgi.service.http.HttpService", null); // whose default context checks first
		// The context is chosen by its service.pid, and its boolean answer from handleSecurity is
		// the result of the check.
		return (Boolean) Program.call(service("org.osgi.service.http.HttpContext",
				"(service.pid=policyadmin.http.websockets)"), "handleSecurity", req, resp);
	}

	@Test
	public void httpContextLetsInAUserWhosePolicyGrantsTheWebSocket() throws Exception {
		final Object erin = PolicyAdminTest.identity("erin-" + RUN);
		// The function grants RemoteServicePermission only on "/ws/events" with action "WS", so
		// the same user must be refused on "/ws/other".
		PolicyAdminTest.setPolicy(erin, Program.call(PolicyAdminTest.policyAdmin(), "createFunction", "ws-" + RUN, "perms",
				"{name: \"Events\", description: \"socket\", perms: '(com.zalnoren.mbs.services.remote.RemoteServicePermission \"/ws/events\" \"WS\")'}"),
				true);
		assertTrue(letIn("erin-" + RUN, "/ws/events"));
		assertFalse(letIn("erin-" + RUN, "/ws/other"));
	}

	@Test
	public void httpContextKeepsOutARequestWithoutAUser() throws Exception {
		PolicyAdminTest.policyAdmin();
		// The admin is fetched first so it is running before the check that a request without a
		// user is refused.
		assertFalse(letIn(null, "/ws/events"));
	}

	/** Posts the form to the policy web console page and returns what it wrote. */
	private static String post(final Map<String, String> params) throws Exception {
		final StringWriter body = new StringWriter();
		final PrintWriter writer = new PrintWriter(body);
		// Every request is a POST, and each parameter is read from the map, so a missing key reads
		// as null.
		final Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			if (m.getName().equals("getMethod")) {
				return "POST";
			}
			return m.getName().equals("getParameter") ? params.get(args[0]) : none(m);
		});
		final Object resp = Program.implement("javax.servlet.http.HttpServletResponse",
				(proxy, m, args) -> m.getName().equals("getWriter") ? writer : none(m));
		// The admin is fetched so it is running before the page is looked up.
		PolicyAdminTest.policyAdmin();
		final Object page = service("javax.servlet.Servlet", "(felix.webconsole.label=policyadmin)");
		page.getClass().getMethod("service", Program.type("javax.servlet.ServletRequest"),
				Program.type("javax.servlet.ServletResponse")).invoke(page, req, resp);
		writer.flush();
		return body.toString();
	}

	@Test
	public void pageListsTheFunctionsAndIdentities() throws Exception {
		PolicyAdminTest.identity("frank-" + RUN);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("action", "get");
		final String json = post(params);
		assertTrue(json, json.contains("\"functionTypes\":[\"perms\"]"));
		assertTrue(json, json.contains("\"id\":\"frank-" + RUN + "\""));
	}

	@Test
	public void pageRefusesAFunctionOfAnUnknownType() throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("action", "createFunction");
		params.put("id", "x-" + RUN);
		params.put("type", "nosuch");
		params.put("encoded", "{}");
		try {
			post(params);
			fail("a function of an unknown type was made");
		} catch (final InvocationTargetException e) {
			// The page's ServletException comes wrapped by the reflective invoke and is compared
			// by class name.
			assertEquals("javax.servlet.ServletException", e.getCause().getClass().getName());
		}
	}

	@Test
	public void inventoryPrintsTheIdentities() throws Exception {
		PolicyAdminTest.identity("gina-" + RUN);
		final StringWriter out = new StringWriter();
		// Format.TEXT is read through Program.type so that the constant comes from the inventory
		// classes the program loaded.
		final Object text = Program.type("org.apache.felix.inventory.Format").getField("TEXT").get(null);
		Program.call(service("org.apache.felix.inventory.InventoryPrinter", "(felix.inventory.printer.name=policyadmin)"),
				"print", new PrintWriter(out), text, false);
		// Each identity is expected on its own line, followed by "/ useradmin".
		assertTrue(out.toString(), out.toString().contains("Identity: gina-" + RUN + " / useradmin"));
	}
}
