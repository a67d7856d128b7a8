package com.zalnoren.mbs.impl.web.console.cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The control units web console page (454_cu) comes once a ControlUnitAdmin is there, and runs the
 * actions of the units through it.
 */
public class ControlUnitsPageTest {

	/** Posts the parameters to the page's servlet and returns what it wrote. */
	private static String post(final Object page, final Map<String, String> params) throws Exception {
		final Object request = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getMethod": return "POST";
				case "getParameter": return params.get(args[0]);
				case "getParameterMap": return params;
				default: return null;
			}
		});
		final StringWriter text = new StringWriter();
		final PrintWriter writer = new PrintWriter(text);
		final Object response = Program.implement("javax.servlet.http.HttpServletResponse",
				(proxy, m, args) -> m.getName().equals("getWriter") ? writer : null);
		Program.call(page, "service", request, response);
		writer.flush();
		return text.toString();
	}

	@Test
	public void pageRunsAnActionOfAUnit() throws Exception {
		final List<String> calls = new ArrayList<String>();
		final Object admin = Program.implement("org.welnetra.services.cu.ControlUnitAdmin", (proxy, m, args) -> {
			switch (m.getName()) {
				case "invokeAction":
					calls.add(args[0] + "/" + args[1] + "/" + args[2] + "/" + args[3]);
					return "done " + args[3];
				case "getControlUnitTypes": return new String[] { "test.unit" };
				case "findControlUnits": return new String[] { "u1" };
				case "hashCode": return 1;
				case "equals": return proxy == args[0];
				default: return null;
			}
		});
		final ServiceRegistration<?> reg = Program.context().registerService("org.welnetra.services.cu.ControlUnitAdmin", admin, null);
		try {
			ServiceReference<?>[] refs = null;
			for (int i = 0; i < 50 && refs == null; i++) {
				refs = Program.context().getAllServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=cu)");
				Thread.sleep(100);
			}
			assertNotNull("the page is registered", refs);
			final Object page = Program.context().getService(refs[0]);

			final Map<String, String> params = new HashMap<String, String>();
			params.put("type", "test.unit");
			params.put("id", "u1");
			params.put("action", "blink");
			params.put("count", "1");
			params.put("c0", "0");
			params.put("t0", "3"); // an int
			params.put("a0", "5");
			String out = post(page, params);
			assertEquals(1, calls.size());
			assertEquals("test.unit/u1/blink/5", calls.get(0));
			assertTrue(out, out.startsWith("invoke = ") && out.contains("\"result\":\"done 5\"") && out.contains("\"errors\":[]"));

			// a request without id, action and count runs nothing and names each missing parameter
			params.clear();
			params.put("type", "test.unit");
			out = post(page, params);
			assertEquals(1, calls.size());
			assertTrue(out, out.contains("Missing parameter 'id'") && out.contains("Missing parameter 'action'")
					&& out.contains("Missing parameter 'count'"));
		} finally {
			reg.unregister();
		}
	}
}
