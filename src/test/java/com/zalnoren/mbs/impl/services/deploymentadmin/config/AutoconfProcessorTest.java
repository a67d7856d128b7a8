/*
 * Builds deployment packages in memory and installs them through the DeploymentAdmin service to
 * test the autoconf resource processor. Each package's autoconf.xml designates a configuration for
 * a bundle. That configuration must then appear in ConfigurationAdmin, with its attribute values
 * typed by the attribute definition, and vanish when the package is uninstalled. The helpers write
 * the package manifest, an empty bundle and the metatype XML. Each test uses a pid suffixed with
 * RUN, so configurations left over from earlier runs are never matched.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import bundle.Program;

/**
 * The autoconf resource processor (347_config): a deployment package's autoconf resource becomes
 * a configuration of one of its bundles, and goes with the package.
 */
public class AutoconfProcessorTest {

	/**
	 * The result of nanoTime written in base 36 gives a short token that differs from run to run.
	 * For example, a nanoTime of 1295 gives "zz".
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/**
	 * Builds a bundle jar holding only a manifest with manifest version 2, a symbolic name and a
	 * version. Closing the JarOutputStream at once writes that manifest and no other entries.
	 */
	private static byte[] bundle(final String bsn) throws Exception {
		final Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		mf.getMainAttributes().putValue("Bundle-SymbolicName", bsn);
		mf.getMainAttributes().putValue("Bundle-Version", "1.0.0");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JarOutputStream(out, mf).close();
		return out.toByteArray();
	}

	/** A package with one bundle and an autoconf resource that sets "colour" for pid on the bundle named in it. */
	private static InputStream packageConfiguring(final String bsn, final String configuredBundle, final String pid) throws Exception {
		return packageConfiguring(bsn, configuredBundle, pid, "<AD id=\"colour\" type=\"String\" cardinality=\"0\"/>",
				"<Attribute adref=\"colour\" content=\"blue\"/>");
	}

	/** As above, with the given attribute definition and attribute. */
	private static InputStream packageConfiguring(final String bsn, final String configuredBundle, final String pid,
			final String definition, final String attribute) throws Exception {
		// The Designate binds the pid to the bundle whose symbolic name follows the osgi-dp:
		// prefix. Its Object refers to the OCD, so the attribute takes the type and cardinality of
		// the matching AD.
		final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<metatype:MetaData xmlns:metatype=\"http://www.osgi.org/xmlns/metatype/v1.0.0\">\n"
				+ "<OCD id=\"ocd\" name=\"Lamp\">" + definition + "</OCD>\n"
				+ "<Designate pid=\"" + pid + "\" bundle=\"osgi-dp:" + configuredBundle + "\">"
				+ "<Object ocdref=\"ocd\">" + attribute + "</Object></Designate>\n"
				+ "</metatype:MetaData>\n";
		final Manifest mf = new Manifest();
		final Attributes main = mf.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("DeploymentPackage-SymbolicName", "auto.dp." + bsn);
		main.putValue("DeploymentPackage-Version", "1.0.0");
		// The per-entry manifest sections describe each file in the package. bundles/lamp.jar
		// carries the bundle's symbolic name and version, and autoconf.xml names the resource
		// processor that must handle it.
		final Attributes bundleEntry = new Attributes();
		bundleEntry.putValue("Bundle-SymbolicName", bsn);
		bundleEntry.putValue("Bundle-Version", "1.0.0");
		mf.getEntries().put("bundles/lamp.jar", bundleEntry);
		final Attributes resource = new Attributes();
		resource.putValue("Resource-Processor", "org.osgi.deployment.rp.autoconf");
		mf.getEntries().put("autoconf.xml", resource);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final JarOutputStream jar = new JarOutputStream(out, mf);
		// The entries are written in the same order as the manifest sections: the bundle first,
		// then the autoconf resource.
		jar.putNextEntry(new JarEntry("bundles/lamp.jar"));
		jar.write(bundle(bsn));
		jar.closeEntry();
		jar.putNextEntry(new JarEntry("autoconf.xml"));
		jar.write(xml.getBytes(StandardCharsets.UTF_8));
		jar.closeEntry();
		jar.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static Object configurations(final String pid) throws Exception {
		// listConfigurations returns null, not an empty array, when nothing matches the filter.
		// The assertNull checks in these tests rely on that.
		return Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "listConfigurations", "(service.pid=" + pid + ")");
	}

	@Test
	public void theResourceConfiguresTheBundleUntilThePackageGoes() throws Exception {
		final String pid = "auto.lamp." + RUN;
		final Object dp = Program.call(Program.service("org.osgi.service.deploymentadmin.DeploymentAdmin"), "installDeploymentPackage",
				packageConfiguring("auto.lamp." + RUN, "auto.lamp." + RUN, pid));
		// Exactly one configuration must carry the pid, with the autoconf attribute colour set as
		// a property.
		final Object[] found = (Object[]) configurations(pid);
		assertEquals(1, found.length);
		assertEquals("blue", ((Dictionary<?, ?>) Program.call(found[0], "getProperties")).get("colour"));

		// Uninstalling the package must take its configuration with it.
		Program.call(dp, "uninstall");
		assertNull(configurations(pid));
	}

	@Test
	public void aCommaSeparatedVectorAttributeBecomesAVectorOfItsType() throws Exception {
		final String pid = "auto.sizes." + RUN;
		// A cardinality of -5 asks for a Vector of at most five values. The content "1,2,3" is
		// therefore split at the commas and each part converted to Integer. Copying the result
		// into an ArrayList compares the elements 1, 2, 3 in order, whichever Collection class
		// comes back.
		final Object dp = Program.call(Program.service("org.osgi.service.deploymentadmin.DeploymentAdmin"), "installDeploymentPackage",
				packageConfiguring("auto.sizes." + RUN, "auto.sizes." + RUN, pid, "<AD id=\"sizes\" type=\"Integer\" cardinality=\"-5\"/>",
						"<Attribute adref=\"sizes\" content=\"1,2,3\"/>"));
		try {
			final Object sizes = ((Dictionary<?, ?>) Program.call(((Object[]) configurations(pid))[0], "getProperties")).get("sizes");
			assertTrue(String.valueOf(sizes), sizes instanceof Collection);
			assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Object>((Collection<?>) sizes));
		} finally {
			Program.call(dp, "uninstall");
		}
	}

	@Test
	public void aBundleOutsideThePackageIsNotConfigured() throws Exception {
		final String pid = "auto.other." + RUN;
		try {
			// The designate names someone.else, a bundle that is not in the package, so the
			// install must be refused. The cause of the reflective call carries the expected
			// message.
			Program.call(Program.service("org.osgi.service.deploymentadmin.DeploymentAdmin"), "installDeploymentPackage",
					packageConfiguring("auto.own." + RUN, "someone.else", pid));
			fail("configured a bundle of another package");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Only bundles in this Deployment Package can be configured"));
		}
		// A refused install must leave no configuration behind for the pid.
		assertNull(configurations(pid));
	}
}
