/*
 * Tests the web console backup page, which sits on top of the program's BackupAdmin. Before any
 * test runs, a fake BackupProvider reporting data version "7" is registered, along with a
 * do-nothing HttpService if none exists yet, and all of these are removed after the last test.
 * Each request finds the page servlet by its console label and calls its service method with proxy
 * request and response objects. Parameters and attributes are answered from maps, and whatever the
 * page writes is collected in a StringWriter and returned for assertions.
 */
package com.zalnoren.mbs.impl.services.core.web.console.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The backup web console page over the program's BackupAdmin: it lists the backup providers and hands an
 * uploaded file to the BackupAdmin, which refuses one that is no backup archive.
 */
public class BackupPageTest {

	/**
	 * Shared by the BeforeClass and AfterClass methods, so only services this class registered are
	 * unregistered.
	 */
	private static final List<ServiceRegistration<?>> regs = new ArrayList<ServiceRegistration<?>>();

	/** A plain answer for a method the test does not care about. */
	private static Object none(Method m) {
		// A proxy method with a primitive return type cannot return null, so boolean, int and long
		// get false or zero and every other type gets null.
		Class<?> t = m.getReturnType();
		if (t == boolean.class) {
			return Boolean.FALSE;
		}
		if (t == int.class) {
			return Integer.valueOf(0);
		}
		return t == long.class ? Long.valueOf(0) : null;
	}

	@BeforeClass
	public static void registerBackupServices() throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		regs.add(bc.registerService("com.zalnoren.mbs.services.backup.BackupProvider",
			Program.implement("com.zalnoren.mbs.services.backup.BackupProvider",
				(proxy, m, args) -> m.getName().equals("getDataVersion") ? "7" : none(m)), null));
		// Registered only when no HttpService reference exists; in that case it is added to regs
		// and removed after the tests.
		if (bc.getServiceReference("org.osgi.service.http.HttpService") == null) {
			regs.add(bc.registerService("org.osgi.service.http.HttpService",
				Program.implement("org.osgi.service.http.HttpService", (proxy, m, args) -> none(m)), null));
		}
	}

	@AfterClass
	public static void unregister() {
		for (ServiceRegistration<?> reg : regs) {
			reg.unregister();
		}
	}

	private static Object page() throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		// The filter picks the servlet whose felix.webconsole.label is "backup", and the first
		// match is used.
		ServiceReference<?>[] refs = bc.getServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=backup)");
		assertNotNull("the backup page is not registered", refs);
		return bc.getService(refs[0]);
	}

	/** Runs a request on the page and returns what it wrote. */
	private static String request(String method, String uri, Map<String, String> params, Map<String, Object> attrs)
			throws Exception {
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		// getParameter and getAttribute read from the given maps, so a missing key yields null
		// just as in a real request.
		Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getMethod":
					return method;
				case "getRequestURI":
					return uri;
				case "getParameter":
					return params.get(args[0]);
				case "getAttribute":
					return attrs.get(args[0]);
				default:
					return none(m);
			}
		});
		// Only getWriter is answered, which sends everything the page prints into body.
		Object resp = Program.implement("javax.servlet.http.HttpServletResponse",
			(proxy, m, args) -> m.getName().equals("getWriter") ? writer : none(m));
		// The servlet parameter types are resolved by name through Program.type rather than as
		// compile-time classes.
		Method service = page().getClass().getMethod("service", Program.type("javax.servlet.ServletRequest"),
			Program.type("javax.servlet.ServletResponse"));
		// Method.invoke wraps anything the page throws in an InvocationTargetException, which is
		// why refusesAnUnknownAction inspects its cause.
		service.invoke(page(), req, resp);
		writer.flush();
		return body.toString();
	}

	@Test
	public void listsTheBackupProviders() throws Exception {
		String json = request("GET", "/system/console/backup/data.json", new HashMap<String, String>(),
			new HashMap<String, Object>());
		// The JSON for the fake provider carries its version "7" under "dataVer".
		assertTrue(json, json.contains("\"dataVer\":\"7\""));
	}

	@Test
	public void refusesAnUploadedFileThatIsNoArchive() throws Exception {
		// These four bytes are just the opening of a zip local file header with nothing after
		// them, so the upload looks like an archive but holds no entries.
		byte[] archive = {'P', 'K', 3, 4};
		Class<?> fileItem = Program.type("org.apache.commons.fileupload.FileItem");
		Object item = Program.implement("org.apache.commons.fileupload.FileItem",
			(proxy, m, args) -> m.getName().equals("getInputStream") ? new ByteArrayInputStream(archive) : none(m));
		// The upload map must hold a typed FileItem array, so it is created reflectively instead
		// of as an Object[].
		Object items = Array.newInstance(fileItem, 1);
		Array.set(items, 0, item);
		Map<String, Object> upload = new Hashtable<String, Object>();
		upload.put("source", items);
		Map<String, Object> attrs = new HashMap<String, Object>();
		// The page reads its uploaded files from this request attribute, keyed by the form field
		// "source".
		attrs.put("org.apache.felix.webconsole.fileupload", upload);
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "restore");
		String out = request("POST", "/system/console/backup", params, attrs);
		// The failure text comes first and is followed by JSON with status 1.
		assertTrue(out, out.startsWith("Backup failed. Perhaps the given file is invalid."));
		assertTrue(out, out.contains("\"status\":1"));
	}

	@Test
	public void refusesAnUnknownAction() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "format");
		try {
			// "format" is not an action the page knows, so the servlet must throw rather than
			// write a reply.
			request("POST", "/system/console/backup", params, new HashMap<String, Object>());
			fail("an unknown action was taken");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertEquals("javax.servlet.ServletException", e.getCause().getClass().getName());
		}
	}
}
