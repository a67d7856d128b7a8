/*
 * Exercises the installation archive endpoints over HTTP and the installer manager's default
 * installer through OSGi services reached by reflection via Program. Every request goes through
 * request, which asks Program.login for a cookie and returns the status at index 0 and the body at
 * index 1. The first test creates an installation over REST, reads its id from the reply with id,
 * and exports it through the manager service. It then checks that the archive is listed and that
 * importing it yields a second installation of the same name, deleting the exported file in
 * finally. The last test writes configuration properties and polls until the manager reports a
 * default installer.
 */
package com.welvera.knxng.services.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import bundle.Program;

/**
 * The installation archives (192's file manager behind 180's archive REST resource on 127.0.0.1):
 * an archive the installation manager exported is listed and imported as a new installation, and
 * an archive that is not one of the listed ones is refused; the installer set in the configuration
 * is the default installer the installer manager hands out.
 */
public class InstallationArchiveTest {

	/**
	 * Base path of the archive resource: a GET on it lists archives and a POST on PATH + "/import"
	 * imports one.
	 */
	private static final String PATH = "/v1/system/installationarchives";

	@Test
	public void anExportedArchiveIsListedAndImportedAsAnInstallation() throws Exception {
		// The base-36 nanoTime suffix keeps the name unique between runs, so the count of two
		// further down sees only this test's installations; a nanoTime of 1000, for example, gives
		// the suffix "rs".
		final String name = "Chalet" + Long.toString(System.nanoTime(), 36);
		final Object[] added = request("POST", "/v1/system/installations", "{\"name\":\"" + name + "\"}");
		assertEquals(added[1].toString(), 200, added[0]);
		final Object manager = Program.service("com.welvera.knxng.services.installation.InstallationManagerAdmin");
		final Object installation = Program.call(manager, "getInstallationById", Long.valueOf(id(added[1].toString())));
		// exportHttp returns the Path of the written archive, which is cast here and deleted in
		// finally.
		final Path archive = (Path) Program.call(manager, "exportHttp", installation);
		try {
			final Object[] list = request("GET", PATH, null);
			assertEquals(list[1].toString(), 200, list[0]);
			// The entry is left without its closing brace so it matches the start of a listed
			// object whatever fields follow; the same text plus "}" is then the import body, and
			// spaces are stripped on both sides so the reply's spacing does not matter.
			final String entry = "{\"filename\":\"" + archive.getFileName() + "\",\"filepath\":\"" + archive + "\"";
			assertTrue(list[1].toString(), list[1].toString().replace(" ", "").contains(entry.replace(" ", "")));

			assertEquals(204, request("POST", PATH + "/import", entry + "}")[0]);
			final String installations = request("GET", "/v1/system/installations", null)[1].toString();
			// Limit -1 keeps trailing empty pieces, so a match at the very end is still counted:
			// "a X b X" split on X gives three pieces, that is two matches, where the default
			// limit would give one; two means the original plus the imported copy.
			assertEquals(installations, 2, installations.split("\"name\":\"" + name + "\"", -1).length - 1);
		} finally {
			Files.deleteIfExists(archive);
		}
	}

	@Test
	public void anArchiveThatIsNotListedIsRefused() throws Exception {
		// The temp file supplies a real file name, but the filepath puts it under /nowhere/, so
		// the pair matches no listed archive and the import must answer 400.
		final Path file = Files.createTempFile("elsewhere", ".txa");
		try {
			final String body = "{\"filename\":\"" + file.getFileName() + "\",\"filepath\":\"/nowhere/" + file.getFileName() + "\"}";
			assertEquals(400, request("POST", PATH + "/import", body)[0]);
		} finally {
			Files.deleteIfExists(file);
		}
	}

	@Test
	public void theInstallerSetInTheConfigurationIsTheDefaultInstaller() throws Exception {
		final Object admin = Program.service("org.osgi.service.cm.ConfigurationAdmin");
		final Object config = Program.call(admin, "getConfiguration",
				"com.welvera.knxng.services.installation.impl.InstallerManagerImpl", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("name", "Alex Fitter");
		props.put("company", "Fitters Ltd");
		props.put("address.city", "Lyon");
		// The dotted key address.city is expected to come back as getAddress().getCity() on the
		// installer.
		Program.call(config, "update", props);
		final Object manager = Program.service("com.welvera.knxng.services.installation.InstallerManager");
		Object installer = null;
		// Configuration updates reach the component asynchronously, so this polls up to 100 times;
		// the sleep in the update clause runs only after a null answer, about 10 s at most.
		for (int i = 0; i < 100 && installer == null; i++, Thread.sleep(100)) {
			installer = Program.call(manager, "getDefaultInstaller");
		}
		assertNotNull("no default installer", installer);
		assertEquals("Alex Fitter", Program.call(installer, "getName"));
		assertEquals("Fitters Ltd", Program.call(installer, "getCompany"));
		assertEquals("Lyon", Program.call(Program.call(installer, "getAddress"), "getCity"));
	}

	private static String id(final String json) {
		// Accepts the id as a quoted, possibly negative number with optional spaces around the
		// colon, so {"id" : "-7"} yields -7; when it is absent, the assertion fails with the JSON
		// as its message.
		final Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(-?\\d+)\"").matcher(json);
		assertTrue(json, id.find());
		return id.group(1);
	}

	private static Object[] request(final String method, final String path, final String body) throws Exception {
		return Program.http(method, path, body, Program.login());
	}
}
