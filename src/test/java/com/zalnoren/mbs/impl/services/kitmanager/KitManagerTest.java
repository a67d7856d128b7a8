/*
 * Runs the kit manager's console commands against one kit script in a private temporary scripts
 * folder. The class setup writes the script, points the script base property at the folder and has
 * the manager rescan it before any test runs. The tests then list the kit, try to install an index
 * that does not exist, and install and uninstall the kit. Each test that installs uninstalls again
 * in a finally block, so the shared kit is back to "not installed" whatever order JUnit picks.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bundle.Program;

/** The kit manager's commands (group kitman) over a kit script in a scripts folder of its own. */
public class KitManagerTest {

	/**
	 * The script base in force before the setup, or null if the property was unset; restore() puts
	 * it back.
	 */
	private static String oldBase;

	@BeforeClass
	public static void kitScript() throws Exception {
		Program.context();
		// The kit script goes into a subfolder (demo) of a fresh temporary directory, so no kit
		// from another scripts folder can take index 1.
		final File base = Files.createTempDirectory("kits").toFile();
		new File(base, "demo").mkdirs();
		try (FileWriter w = new FileWriter(new File(base, "demo/probe.txt"))) {
			// The first line is the kit header whose name the list and info commands show. The
			// second line is the single script step run on install.
			w.write("#Kit-Name: Probe Kit\nset mbs.bundles.base=file:/nonexistent/\n");
		}
		// the kit manager reads its script base (and the folders under it) from this property
		oldBase = System.getProperty("mbs.script.base");
		// The value is "file:" plus the absolute path. The last test strips these 5 characters
		// again with substring(5) to get back to the folder.
		System.setProperty("mbs.script.base", "file:" + base.getAbsolutePath());
		// Rescans the script base now that it points at the new folder; without this the manager
		// keeps its earlier kit list.
		Program.command("kitman.update");
	}

	@AfterClass
	public static void restore() {
		// A property that was never set is cleared rather than set to null, which
		// System.setProperty would reject.
		if (oldBase == null) {
			System.clearProperty("mbs.script.base");
		} else {
			System.setProperty("mbs.script.base", oldBase);
		}
	}

	@Test
	public void kitOfTheScriptsFolderIsListed() throws Exception {
		// The probe script is the only kit, so it is listed as kit 1. The info line pads the name
		// into a column before the install state.
		assertTrue(Program.command("kitman.list").contains(" 1  Probe Kit"));
		assertTrue(Program.command("kitman.info 1").contains("Probe Kit                               not installed"));
	}

	@Test
	public void unknownKitIsNotInstalled() throws Exception {
		final String out = Program.command("kitman.install 7");
		// There is only kit 1, so index 7 is reported as illegal and skipped, and no kit is
		// installed.
		assertTrue(out, out.contains("Illegal parameter: 7. Ignoring it.") && out.contains("Nothing installed."));
	}

	@Test
	public void anInstalledKitIsKeptAsInstalled() throws Exception {
		try {
			final String out = Program.command("kitman.install 1");
			// The value set by the script must be handled by the install; the message would show
			// up in the output if it were not.
			assertTrue(out, !out.contains("Unsupported value type"));
			assertTrue(Program.command("kitman.info 1").contains("Probe Kit                               installed"));
		} finally {
			Program.command("kitman.uninstall 1");
		}
	}

	/** A bundle block (name, vendor, version) whose location has capitals installs the kit, with errors for a missing bundle. */
	@Test
	public void aKitWithABundleBlockAndACapitalisedLocationIsInstalled() throws Exception {
		// Recovers the folder path by dropping the "file:" prefix of the property set in the
		// setup.
		final File script = new File(System.getProperty("mbs.script.base").substring(5), "demo/probe.txt");
		// Keeps the original script bytes so the finally block can put them back for the other
		// tests.
		final byte[] plain = Files.readAllBytes(script.toPath());
		try (FileWriter w = new FileWriter(script)) {
			w.write("#Kit-Name: Probe Kit\n#Bundle-Name: Probe\n#Bundle-Vendor: Probe\n#Bundle-Version: 1.0.0\n"
					+ "install file:/nonexistent/Probe.jar\n");
		}
		try {
			final String out = Program.command("kitman.install 1");
			assertTrue(out, out.contains("Kit Probe Kit installed."));
			// The install is reported as done even though the bundle jar at that location is
			// missing; only the info state records the errors.
			assertTrue(Program.command("kitman.info 1").contains("Probe Kit                               installed with errors"));
		} finally {
			Files.write(script.toPath(), plain);
			Program.command("kitman.uninstall 1");
		}
	}
}
