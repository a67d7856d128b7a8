package com.zalnoren.mbs.impl.web.console.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/** The shell web console page (457_shell) types a line at the command parser and answers its output. */
public class ShellPageTest {

	private static Object none(Method m) {
		Class<?> t = m.getReturnType();
		if (t == boolean.class) {
			return Boolean.FALSE;
		}
		return t == int.class ? Integer.valueOf(0) : null;
	}

	/** Posts command=line to the page; the answer's text, or "error NNN" when the page sent an error. */
	private static String post(String line) throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		ServiceReference<?>[] refs = bc.getServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=shell)");
		assertNotNull("the shell page is not registered", refs);
		Object page = bc.getService(refs[0]);
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		List<Object> errors = new ArrayList<Object>();
		Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getMethod":
					return "POST";
				case "getParameter":
					return "command".equals(args[0]) ? line : null;
				default:
					return none(m);
			}
		});
		Object resp = Program.implement("javax.servlet.http.HttpServletResponse", (proxy, m, args) -> {
			if (m.getName().equals("sendError")) {
				errors.add(args[0]);
			}
			return m.getName().equals("getWriter") ? writer : none(m);
		});
		page.getClass().getMethod("service", Program.type("javax.servlet.ServletRequest"),
			Program.type("javax.servlet.ServletResponse")).invoke(page, req, resp);
		writer.flush();
		return errors.isEmpty() ? body.toString() : "error " + errors.get(0);
	}

	@Test
	public void runsACommandLine() throws Exception {
		assertTrue(post("ws.apps").contains("Max connections:"));
	}

	@Test
	public void refusesAnEmptyLine() throws Exception {
		assertEquals("error 400", post("  "));
	}
}
