/*
 * Tests the deployment admin with deployment packages built in memory, each holding one
 * manifest-only bundle under bundles/probe.jar. A package is installed from a stream, checked by
 * name, version, display name and bundle, and then uninstalled. Another test reads an installed
 * package back from the admin's database, as the admin does when it starts. A last test checks
 * that a package without a version header is refused.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;

import bundle.Program;

/** The deployment admin (346_services): installing, listing and uninstalling deployment packages. */
public class DeploymentAdminTest {

	/**
	 * Base-36 nanoTime gives each run its own package and bundle symbolic names, so installs never
	 * collide with earlier runs.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/** A bundle jar with only a manifest. */
	private static byte[] bundle(final String symbolicName, final String version) throws Exception {
		final Manifest mf = new Manifest();
		final Attributes main = mf.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", symbolicName);
		main.putValue("Bundle-Version", version);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The JarOutputStream constructor writes the manifest, so closing right away yields a
		// valid jar with no other entries.
		new JarOutputStream(out, mf).close();
		return out.toByteArray();
	}

	/** A deployment package holding one bundle; the package version header is left out when null. */
	static byte[] deploymentPackage(final String name, final String version, final String bsn) throws Exception {
		final Manifest mf = new Manifest();
		final Attributes main = mf.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("DeploymentPackage-SymbolicName", name);
		// A null version leaves DeploymentPackage-Version out, which
		// aPackageWithoutVersionIsRefused depends on.
		if (version != null) {
			main.putValue("DeploymentPackage-Version", version);
		}
		main.putValue("DeploymentPackage-Name", "Probe package");
		final Attributes entry = new Attributes();
		entry.putValue("Bundle-SymbolicName", bsn);
		entry.putValue("Bundle-Version", "1.0.0");
		// The section name has to match the jar entry name written below.
		mf.getEntries().put("bundles/probe.jar", entry);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final JarOutputStream jar = new JarOutputStream(out, mf);
		// The manifest is already the first entry, written by the constructor, and the bundle
		// follows it.
		jar.putNextEntry(new JarEntry("bundles/probe.jar"));
		jar.write(bundle(bsn, "1.0.0"));
		jar.closeEntry();
		jar.close();
		return out.toByteArray();
	}

	private static Object deploymentAdmin() throws Exception {
		return Program.service("org.osgi.service.deploymentadmin.DeploymentAdmin");
	}

	/** getDeploymentPackage(String); the name is overloaded, so it is looked up by its parameter type. */
	private static Object byName(final String name) throws Exception {
		// getDeploymentPackage is overloaded, so the String variant is chosen explicitly.
		return Program.type("org.osgi.service.deploymentadmin.DeploymentAdmin").getMethod("getDeploymentPackage", String.class)
				.invoke(deploymentAdmin(), name);
	}

	@Test
	public void installsListsAndUninstallsAPackage() throws Exception {
		final String name = "probe.dp." + RUN;
		final String bsn = "probe.bundle." + RUN;
		final Object dp = Program.call(deploymentAdmin(), "installDeploymentPackage",
				(InputStream) new ByteArrayInputStream(deploymentPackage(name, "1.2.0", bsn)));
		assertEquals(name, Program.call(dp, "getName"));
		assertEquals("1.2.0", Program.call(dp, "getVersion").toString());
		assertEquals("Probe package", Program.call(dp, "getDisplayName"));

		final Bundle b = (Bundle) Program.call(dp, "getBundle", bsn);
		assertNotNull(b);
		// The admin installs the bundle at the location "osgi-dp:" followed by its symbolic name.
		assertEquals("osgi-dp:" + bsn, b.getLocation());
		assertEquals(Bundle.ACTIVE, b.getState());
		// Looking the package up by name returns an object equal to the one the install returned.
		assertEquals(dp, byName(name));

		Program.call(dp, "uninstall");
		// Uninstalling the package uninstalls its bundle, marks the package stale and removes it
		// from lookup by name.
		assertEquals(Bundle.UNINSTALLED, b.getState());
		assertEquals(Boolean.TRUE, Program.call(dp, "isStale"));
		assertNull(byName(name));
	}

	@Test
	public void anInstalledPackageIsKeptInTheDatabaseForTheNextStart() throws Exception {
		final String name = "probe.kept." + RUN;
		final Object dp = Program.call(deploymentAdmin(), "installDeploymentPackage",
				(InputStream) new ByteArrayInputStream(deploymentPackage(name, "2.0.0", "probe.kept.bundle." + RUN)));
		try {
			// Read back as the deployment admin loads its packages at its start.
			final Object db = Program.type("com.zalnoren.mbs.services.db.DBManager").getMethod("getCustomDB", String.class)
					.invoke(Program.service("com.zalnoren.mbs.services.db.DBManager"), "DeploymentAdmin");
			// Builds an empty package object with null manager and admin arguments, which the
			// database read then fills in.
			final Object kept = Program.type("com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentPackageImpl")
					.getConstructor(org.osgi.framework.BundleContext.class,
							Program.type("com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentPackageManager"),
							Program.type("com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentAdminImpl"))
					.newInstance(Program.context(), null, null);
			// Reads the entry at the key path DeploymentPackages followed by the package name into
			// that object.
			Program.type("com.zalnoren.mbs.services.db.DB").getMethod("getValue", String[].class, Program.type("com.zalnoren.util.io.Externalizable"))
					.invoke(db, new String[] { "DeploymentPackages", name }, kept);
			// The stored form must reproduce the installed package, including its resource name
			// and bundle.
			assertEquals(dp, kept);
			assertEquals("bundles/probe.jar", ((Object[]) Program.call(kept, "getResources"))[0]);
			assertEquals(Program.call(dp, "getBundle", "probe.kept.bundle." + RUN), Program.call(kept, "getBundle", "probe.kept.bundle." + RUN));
		} finally {
			// Uninstalling in finally keeps the package out of the database for later starts.
			Program.call(dp, "uninstall");
		}
	}

	@Test
	public void aPackageWithoutVersionIsRefused() throws Exception {
		try {
			Program.call(deploymentAdmin(), "installDeploymentPackage",
					(InputStream) new ByteArrayInputStream(deploymentPackage("probe.nover." + RUN, null, "probe.nover.bundle." + RUN)));
			fail("installed without DeploymentPackage-Version");
		} catch (final InvocationTargetException e) {
			// The refusal is a DeploymentException; its code, read reflectively, must be 451, and
			// the message must name the missing header.
			assertEquals(451, Program.call(e.getCause(), "getCode"));
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("DeploymentPackage-Version"));
		}
	}
}
