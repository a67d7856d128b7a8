/*
 * Drives the control units page as a servlet, without an HTTP server. request() builds proxy
 * request and response objects, whose parameters come from a map and whose writer collects the
 * output, and hands them to the page's service method. page() waits for the servlet registered
 * under the label cu. An action is sent as type, id, action and an argument count, with arguments
 * given as a0, c0, t0 for the first. Two tests start a real sleep process and use its pid as the
 * unit id.
 */
package com.zalnoren.mbs.impl.web.console.cu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The control units web console page (454_cu) comes once the program's control unit admin is there,
 * lists the units with the metadata of their types, and runs the actions of the units through it.
 */
public class ControlUnitsPageTest {

	/** The page, once the program registered it. */
	private static Object page() throws Exception {
		ServiceReference<?>[] refs = null;
		// Looks up to 100 times and sleeps 100 ms after each lookup, including the one that found
		// the page.
		for (int i = 0; i < 100 && refs == null; i++) {
			refs = Program.context().getAllServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=cu)");
			Thread.sleep(100);
		}
		assertNotNull("the page is registered", refs);
		return Program.context().getService(refs[0]);
	}

	/** Sends the parameters to the page's servlet and returns what it wrote. */
	private static String request(final String method, final Map<String, String> params) throws Exception {
		// Only getMethod, getParameter and getParameterMap answer; every other request method
		// returns null.
		final Object request = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getMethod": return method;
				case "getParameter": return params.get(args[0]);
				case "getParameterMap": return params;
				default: return null;
			}
		});
		final StringWriter text = new StringWriter();
		final PrintWriter writer = new PrintWriter(text);
		// The response answers only getWriter, and the page's output is read back from the
		// StringWriter after flush.
		final Object response = Program.implement("javax.servlet.http.HttpServletResponse",
				(proxy, m, args) -> m.getName().equals("getWriter") ? writer : null);
		// page() is looked up again on every request.
		Program.call(page(), "service", request, response);
		writer.flush();
		return text.toString();
	}

	private static Map<String, String> action(final String type, final String id, final String action) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("id", id);
		params.put("action", action);
		// count 0 sends the action with no arguments.
		params.put("count", "0");
		return params;
	}

	@Test
	public void pageKillsAProcessThroughTheSystemAgentsControlUnit() throws Exception {
		// The shell prints its own pid with echo $$, then exec replaces it with sleep, so the
		// printed pid is the pid of the sleeping process.
		final Process p = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 60").start();
		try {
			final String pid = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine().trim();
			// The process unit of that pid gets the $destroy action; the answer must start with
			// invoke = and list no errors.
			final String out = request("POST", action("process", pid, "$destroy"));
			assertTrue(out, out.startsWith("invoke = ") && out.contains("\"errors\":[]"));
			// waitFor returns true only if the process ends within 10 s; destroy in the finally
			// ends it when the test fails.
			assertTrue("the process is killed", p.waitFor(10, TimeUnit.SECONDS));
		} finally {
			p.destroy();
		}
	}

	@Test
	public void pageAnswersTheUnitsThatAFinderFinds() throws Exception {
		final Process p = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 60").start();
		try {
			final String pid = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine().trim();
			// the system agent's process units whose ids start with the given text: a String argument of one value
			final Map<String, String> params = action("process", "-", "$find.startWith");
			// One argument, whose value a0 is the pid, so the finder's result must contain that
			// pid.
			params.put("count", "1");
			params.put("a0", pid);
			params.put("c0", "0");
			params.put("t0", "1");
			final String out = request("POST", params);
			assertTrue(out, out.contains("\"errors\":[]") && out.contains("\"result\":\"") && out.contains(pid));
		} finally {
			p.destroy();
		}
	}

	@Test
	public void pageNamesAnUnknownControlUnitType() throws Exception {
		// An unknown type is answered with its name in the message.
		final String out = request("POST", action("no.such.type", "u1", "blink"));
		assertTrue(out, out.contains("Unknown control unit type: no.such.type"));
	}

	@Test
	public void pageNamesEachMissingParameter() throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("type", "process");
		// With only type given, each of id, action and count is named in its own message.
		final String out = request("POST", params);
		assertTrue(out, out.contains("Missing parameter 'id'") && out.contains("Missing parameter 'action'")
				&& out.contains("Missing parameter 'count'"));
	}

	@Test
	public void pageListsTheUnitsInTheScriptItsTemplateReads() throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "list");
		// A GET with mode=list answers a script that assigns units.
		final String list = request("GET", params);
		// A unit of the system agent, and one of a functional item, whose type's metadata extends mprm.osgi.fi.
		assertTrue(list, list.startsWith("units = {") && list.contains("\"cu_ids\":[\"System Info\"]")
				&& list.contains("\"cu_ids\":[\"da:device:admin\"]"));
		// Reads res/body.html whole: the \A delimiter matches only at the start of the input, so
		// next() returns the entire text.
		final String template = new java.util.Scanner(Program.bundle().getEntry("res/body.html").openStream(), "UTF-8")
				.useDelimiter("\\A").next();
		// The template loads mode=list as a script and then calls show(units), which is how the
		// units variable from the list answer reaches the page.
		assertTrue(template, template.contains("$.get(pluginRoot, { mode: 'list' }, function() { show(units); }, 'script');"));
	}
}
