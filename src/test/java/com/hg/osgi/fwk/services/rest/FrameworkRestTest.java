/*
 * Drives the administration, update and reporting REST endpoints of the running framework with one
 * session cookie obtained before the tests. Class setup creates a custom role through the user
 * admin extension and makes it a member of the "roles" group, and several user tests assign that
 * role to new users. Proxy services registered by tests are kept in REGISTRATIONS and withdrawn
 * after the class. The update tests write a manifest and a jar under target/update, point the
 * update admin's configuration at the manifest, and poll the update resources until the
 * asynchronous check or install reaches the wanted state. Reporting goes through raw connections
 * because its files come back as octet streams.
 */
package com.hg.osgi.fwk.services.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The framework's REST resources on 127.0.0.1: applications, roles and users of the user admin
 * extension and the extension's filter at the login servlet; the update resources with the update
 * admin (its manifest and update bundle are files under target/) and the reporting resource with the
 * report manager.
 */
public class FrameworkRestTest {

	/**
	 * Created in setup; expected in role listings and in the records of users made with it.
	 */
	private static final String ROLE = "restrole";

	/**
	 * Filled by register and by the reporting test; emptied by unregistering after the class.
	 */
	private static final List<ServiceRegistration<?>> REGISTRATIONS = new ArrayList<ServiceRegistration<?>>();

	/**
	 * Set once in setup and shared by every call, so the whole class runs in a single session.
	 */
	private static String cookie;

	@BeforeClass
	public static void currentUserWithACustomRole() throws Exception {
		cookie = Program.login();
		// A custom role as the extension's Roles.json files give them: a group, member of "roles".
		final Object ext = Program.service("com.hg.osgi.fwk.services.useradministration.UserAdminExt");
		// Built with its no-argument constructor and then named and described through setters.
		final Object role = Program.type("com.hg.osgi.fwk.services.useradministration.RoleExt").newInstance();
		Program.call(role, "setName", ROLE);
		Program.call(role, "setDescription", "rest tests");
		Program.call(ext, "create", role);
		final Object userAdmin = Program.service("org.osgi.service.useradmin.UserAdmin");
		// Group membership of "roles" makes the custom role look like the bundle's own roles.
		Program.call(Program.call(userAdmin, "getRole", "roles"), "addMember", Program.call(userAdmin, "getRole", ROLE));
	}

	@AfterClass
	public static void unregister() {
		for (ServiceRegistration<?> registration : REGISTRATIONS) {
			registration.unregister();
		}
	}

	private static Object[] http(final String method, final String path, final String body) throws Exception {
		return Program.http(method, path, body, cookie);
	}

	/**
	 * The proxy's answers are looked up by method name; any name missing from the map returns
	 * null. The service is registered without properties.
	 */
	private static void register(final String iface, final Map<String, Object> answers) throws Exception {
		REGISTRATIONS.add(Program.context().registerService(iface, Program.implement(iface, (proxy, m, args) -> {
			if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			if (m.getName().equals("equals")) {
				return proxy == args[0];
			}
			return answers.get(m.getName());
		}), null));
	}

	@Test
	public void applicationsGiveTheProvidedApplicationAndAnUnknownOneIsNotAlive() throws Exception {
		final Map<String, List<Object>> capabilities = new HashMap<String, List<Object>>();
		capabilities.put(ROLE, new ArrayList<Object>());
		// The capabilities map has a single entry keyed by the custom role, with an empty list.
		final Object application = Program.type("com.hg.osgi.fwk.services.applicationcapability.Application")
				.getConstructor(Map.class, String.class, String.class, String.class, String.class, String.class,
						String.class, Map.class)
				.newInstance(capabilities, "Rest application", "restapp", "RestProbe", "RUNNING", "/probe", "2.0",
						Collections.emptyMap());
		final Map<String, Object> answers = new HashMap<String, Object>();
		// get returns the same application whatever its argument, and isAlive answers true for any
		// argument.
		answers.put("get", application);
		answers.put("isAlive", true);
		register("com.hg.osgi.fwk.services.applicationcapability.ApplicationProvider", answers);

		Object[] r = http("GET", "/API/administration/applications", null);
		assertEquals(r[1].toString(), 200, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("RestProbe"));
		assertEquals("true", http("GET", "/API/administration/applications/restapp/keepalive", null)[1]);
		assertEquals("false", http("GET", "/API/administration/applications/nope/keepalive", null)[1]);
	}

	@Test
	public void rolesListTheCustomRoleAndGiveTheCurrentOne() throws Exception {
		Object[] r = http("GET", "/API/administration/roles", null);
		assertEquals(200, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains(ROLE));
		// The session's user is the shipped administrator.
		r = http("GET", "/API/administration/roles/current", null);
		assertTrue(r[1].toString(), r[1].toString().contains("\"name\":\"administrator\""));
		// an unknown role is no content
		assertEquals(204, http("GET", "/API/administration/roles/nosuchrole", null)[0]);
	}

	@Test
	public void rolesListTheDefaultRolesOfTheBundle() throws Exception {
		// the user admin extension creates them at its start from the bundle's Roles.json
		final Object[] r = http("GET", "/API/administration/roles", null);
		assertEquals(200, r[0]);
		// Each default role name must appear quoted in the listing.
		for (final String role : new String[] { "administrator", "installer", "referentUser", "restrictedUser", "guest" }) {
			assertTrue(r[1].toString(), r[1].toString().contains("\"" + role + "\""));
		}
	}

	@Test
	public void theShippedAdminListsTheUsersAndReadsItsRoleById() throws Exception {
		Object[] r = http("GET", "/API/administration/users", null);
		assertEquals(r[1].toString(), 200, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("\"name\":\"admin\""));
		r = http("GET", "/API/administration/roles/administrator", null);
		assertEquals(r[1].toString(), 200, r[0]);
		// Exact array: admin must be the administrator role's only user.
		assertTrue(r[1].toString(), r[1].toString().contains("\"users\":[\"admin\"]"));
	}

	@Test
	public void aRequestWithoutSessionNorJsonAcceptHeaderIsForbidden() throws Exception {
		// No cookie and no JSON Accept header; the combination must be refused with 403.
		final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ Program.context().getProperty("org.osgi.service.http.port") + "/API/handover/createinstaller")
						.openConnection();
		// no Accept header of its own: the connection's default asks for text/html first
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		c.getOutputStream().write("{}".getBytes("UTF-8"));
		assertEquals(403, c.getResponseCode());
	}

	@Test
	public void aUserAddedByPutIsReadBackAndOneWithoutPasswordIsRefused() throws Exception {
		Object[] r = http("PUT", "/API/administration/users",
				"{\"name\":\"restuser\",\"password\":\"secret1\",\"role\":\"" + ROLE + "\"}");
		assertEquals(r[1].toString(), 200, r[0]);
		r = http("GET", "/API/administration/users/restuser", null);
		assertTrue(r[1].toString(), r[1].toString().contains("\"role\":\"" + ROLE + "\""));
		// refused by a validation exception mapper: this part's (444) or the date-time one's (400)
		r = http("PUT", "/API/administration/users", "{\"name\":\"restuser2\",\"role\":\"" + ROLE + "\"}");
		assertTrue(r[1].toString(), r[0].equals(444) || r[0].equals(400));
		// The refused user was not created: reading it gives 204.
		assertEquals(204, http("GET", "/API/administration/users/restuser2", null)[0]);
		// a name that exists is still refused
		r = http("PUT", "/API/administration/users",
				"{\"name\":\"restuser\",\"password\":\"secret1\",\"role\":\"" + ROLE + "\"}");
		// A second PUT with the same name and a valid body is still refused.
		assertTrue(r[1].toString(), r[0].equals(444) || r[0].equals(400));
	}

	@Test
	public void aUserRefusedForItsRoleIsMadeWhenSentAgainWithIt() throws Exception {
		// No role in the body: refused with 444 or 400.
		Object[] r = http("PUT", "/API/administration/users", "{\"name\":\"retried\",\"password\":\"Secret-18\"}");
		assertTrue(r[1].toString(), r[0].equals(444) || r[0].equals(400));
		// The same name sent again with a role succeeds, so the refusal left no partial user
		// behind.
		r = http("PUT", "/API/administration/users",
				"{\"name\":\"retried\",\"password\":\"Secret-18\",\"role\":\"guest\"}");
		assertEquals(r[1].toString(), 200, r[0]);
		assertTrue(http("GET", "/API/administration/users/retried", null)[1].toString().contains("\"role\":\"guest\""));
		// it logs in: the login servlet sends it on (302), where a refused login is answered 403
		assertEquals(302, Program.http("POST", "/system/http/login", "u=retried&p=Secret-18&referer=%2F", null)[0]);
	}

	@Test
	public void theFilterSendsADisabledUserBackFromTheLoginPage() throws Exception {
		assertEquals(200, http("PUT", "/API/administration/users",
				"{\"name\":\"lockeduser\",\"password\":\"secret1\",\"role\":\"" + ROLE + "\",\"enabled\":false}")[0]);
		// GET of the login page naming the disabled user, with redirects off so that the 302 and
		// its Location header can be read.
		final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ Program.context().getProperty("org.osgi.service.http.port") + "/system/http/login?u=lockeduser")
						.openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").contains("servererror=userLocked"));
	}

	/**
	 * Writes an update manifest of that version and update file (under target/update) and gives its URL to the
	 * update admin; checks for the update until the admin has the manifest.
	 */
	private static void offerUpdate(final String version, final String file) throws Exception {
		// Absolute, so that toURI below gives a complete file URL.
		final java.io.File dir = new java.io.File("target/update").getAbsoluteFile();
		dir.mkdirs();
		// A properties file named after the version; file names the jar, resolved next to the
		// manifest.
		final java.io.File manifest = new java.io.File(dir, version + ".properties");
		java.nio.file.Files.write(manifest.toPath(), ("date=2026-12-13\nversion=" + version + "\nsize=1000\n"
				+ "releaseNotes=notes\nfile=" + file + "\n").getBytes("UTF-8"));
		final Object configuration = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"),
				"getConfiguration", "com.hg.osgi.fwk.update.impl.UpdateAdminImpl", null);
		final java.util.Hashtable<String, Object> props = new java.util.Hashtable<String, Object>();
		// Pointing manifest.url at the file makes the update admin read it on its next check.
		props.put("manifest.url", manifest.toURI().toString());
		Program.call(configuration, "update", props);
		// Each round posts a check (which must answer 204), waits 100 ms and reads again, for at
		// most 100 rounds; if the version never appears, the loop just ends and the caller's
		// assertion fails.
		for (int i = 0; i < 100 && !http("GET", "/v1/system/update", null)[1].toString().contains(version); i++) {
			assertEquals(204, http("POST", "/v1/system/update/check", "")[0]);
			Thread.sleep(100);
		}
	}

	/** Launches the update and waits until the update info gives that status. */
	private static String installUntil(final int status) throws Exception {
		// The install only starts the update; its outcome is read from updateinfo.
		assertEquals(204, http("POST", "/v1/system/update/install", "")[0]);
		String info = "";
		// Spaces are removed so that "status": N matches however the body is spaced; up to 100
		// reads, 100 ms apart. The tests expect 0 after a good install and 1 after a missing file.
		for (int i = 0; i < 100 && !info.replace(" ", "").contains("\"status\":" + status); i++, Thread.sleep(100)) {
			info = http("GET", "/v1/system/updateinfo", null)[1].toString();
		}
		return info;
	}

	@Test
	public void updateResourcesAnswerFromTheUpdateAdmin() throws Exception {
		Object[] r = http("GET", "/v1/system/updateconfiguration", null);
		assertEquals(r[1].toString(), 200, r[0]);
		// The initial mode is 0, the one restored below.
		assertTrue(r[1].toString(), r[1].toString().replace(" ", "").contains("\"mode\":0"));
		assertEquals(204, http("PUT", "/v1/system/updateconfiguration", "{\"mode\":1}")[0]);
		assertTrue(http("GET", "/v1/system/updateconfiguration", null)[1].toString().replace(" ", "").contains("\"mode\":1"));
		// back to MANUAL, or the check below would launch the update by itself
		assertEquals(204, http("PUT", "/v1/system/updateconfiguration", "{\"mode\":0}")[0]);

		// System.nanoTime in base 36 gives a new symbolic name each run, so a bundle from an
		// earlier run cannot clash.
		final String name = "update-" + Long.toString(System.nanoTime(), 36);
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", name);
		new java.io.File("target/update").mkdirs();
		// A jar with only a manifest, which is enough for it to be installed as a bundle.
		new JarOutputStream(new java.io.FileOutputStream("target/update/" + name + ".jar"), manifest).close();
		offerUpdate(name, name + ".jar");
		r = http("GET", "/v1/system/update", null);
		assertTrue(r[1].toString(), r[1].toString().contains(name) && r[1].toString().contains("2026-12-13"));

		final String info = installUntil(0);
		assertTrue(info, info.replace(" ", "").contains("\"status\":0"));
		Bundle installed = null;
		// Keeps the last bundle whose symbolic name matches.
		for (Bundle bundle : Program.context().getBundles()) {
			installed = name.equals(bundle.getSymbolicName()) ? bundle : installed;
		}
		assertTrue("the update bundle is installed", installed != null);
		// Removed again, so repeated runs do not leave update bundles behind.
		installed.uninstall();
	}

	@Test
	public void anUpdateWhoseFileIsMissingFails() throws Exception {
		final String version = "missing-" + Long.toString(System.nanoTime(), 36);
		offerUpdate(version, "nosuchfile.jar");
		// Waits for status 1, the failed state, since nosuchfile.jar is never written.
		final String info = installUntil(1);
		assertTrue(info, info.replace(" ", "").contains("\"status\":1"));
	}

	/** A reporting call; the resource answers files as octet streams, which Program.http does not accept. */
	private static java.net.HttpURLConnection reporting(final String path, final String body) throws Exception {
		final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ Program.context().getProperty("org.osgi.service.http.port") + "/v1/easy/reporting/" + path)
				.openConnection();
		c.setRequestProperty("Cookie", cookie);
		// With a body the request is a JSON POST, otherwise it stays a GET; the caller sends it by
		// asking for the response code.
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return c;
	}

	@Test
	public void reportingGeneratesTheInstallationReportAndServesItsFile() throws Exception {
		// The data builder needs the KNX stack, which rests on the KNX board's data link: a stand-in link.
		REGISTRATIONS.add(Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED));
		// Polls up to 150 times, 200 ms apart (about 30 s), until SCR has registered the data
		// builder component.
		for (int i = 0; i < 150 && Program.context().getAllServiceReferences("com.hg.osgi.fwk.services.reportgenerator.ReportDataBuilder",
				"(component.name=com.welvera.easy.services.reportgenerator.data.impl.ReportDataBuilderImpl)") == null; i++) {
			Thread.sleep(200);
		}
		// The report is of the open installation.
		final Object admin = Program.service("com.welvera.knxng.services.installation.InstallationManagerAdmin");
		final Object installation = Program.type("com.welvera.knxng.services.installation.entity.Installation")
				.getConstructor(String.class).newInstance("Report");
		Program.call(admin, "addInstallation", installation);
		Program.call(admin, "open", Program.call(installation, "getId"));
		// the publisher republishes the resources a while after the installation's parts came up
		for (int i = 0; i < 300 && !Integer.valueOf(200).equals(http("GET", "/v1/easy/reset", null)[0]); i++) {
			Thread.sleep(200);
		}
		// No generation is running before the first request.
		assertEquals("false", http("GET", "/v1/easy/reporting/isgenerationinprogress", null)[1]);
		java.net.HttpURLConnection c = reporting("generatereport?language=en",
				"{\"REPORT_TYPE\": \"TXA100\", \"REPORT_FORMAT\": \"PDF\", \"products\": \"true\"}");
		assertEquals(200, c.getResponseCode());
		// The generation answer is the report's file name; the \A delimiter reads the whole stream
		// as a single token.
		final String file = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
		c = reporting("getreporthttp/" + file + "?displayname=home.pdf", null);
		assertEquals(200, c.getResponseCode());
		// The first four bytes of the served file must be the PDF header.
		final byte[] start = new byte[4];
		new java.io.DataInputStream(c.getInputStream()).readFully(start);
		assertEquals("%PDF", new String(start, "US-ASCII"));
		// and exported to a USB key: a folder stands in for the mounted key, the peripheral's folders are settings
		assertEquals("false", http("GET", "/v1/easy/reporting/isusbavailable", null)[1]);
		final java.io.File key = new java.io.File("target/usb/usbhd-sda1").getAbsoluteFile();
		key.mkdirs();
		// Empties the folder so the count after the export is exactly one.
		for (final java.io.File old : key.listFiles()) {
			old.delete();
		}
		final java.util.Hashtable<String, Object> usb = new java.util.Hashtable<String, Object>();
		// The parent target/usb is the folder where keys appear, and usbhd-sda1 is the key itself.
		usb.put("usb.folder", key.getParent());
		usb.put("usb.system.folder", key.getPath());
		Program.call(Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration",
				"com.hg.osgi.fwk.services.usb.impl.MassStoragePeripheralImpl", null), "update", usb);
		// Up to 100 polls, 100 ms apart, until the reconfigured peripheral reports a key.
		for (int i = 0; i < 100 && !"true".equals(http("GET", "/v1/easy/reporting/isusbavailable", null)[1]); i++) {
			Thread.sleep(100);
		}
		assertEquals(200, reporting("generatereport?language=en",
				"{\"REPORT_TYPE\": \"TXA100\", \"REPORT_FORMAT\": \"PDF\", \"products\": \"true\", \"isdevice\": \"true\"}").getResponseCode());
		// The isdevice flag makes the report be written to the key: exactly one file.
		assertEquals(1, key.list().length);
		// a report type that no builder makes is an error; an unknown file, no content
		assertEquals(500, reporting("generatereport", "{\"REPORT_TYPE\": \"NONE\", \"REPORT_FORMAT\": \"PDF\"}").getResponseCode());
		assertEquals(204, reporting("getreporthttp/nosuchreport.pdf", null).getResponseCode());
	}

	@Test
	public void aUserDeletedWithoutItsChildrenIsInTheAnswer() throws Exception {
		Object[] r = http("PUT", "/API/administration/users",
				"{\"name\":\"leafuser\",\"password\":\"secret1\",\"role\":\"" + ROLE + "\"}");
		assertEquals(r[1].toString(), 200, r[0]);
		// Deletes the user, with its children reassigned to admin; the answer names the deleted
		// user and a later read gives 204.
		r = http("DELETE", "/API/administration/users/leafuser/childrenoption/reaffect/newparentid/admin", null);
		assertEquals(r[1].toString(), 200, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("\"name\":\"leafuser\""));
		assertEquals(204, http("GET", "/API/administration/users/leafuser", null)[0]);
	}
}
