/*
 * Builds a bundle JAR in memory whose only resource is a metatype document, installs and starts it
 * once for the class, and uninstalls it afterwards. The tests reach the metatype service
 * reflectively through Program. definition() fetches the class definition designated for the
 * bundle's single pid, and attribute() picks one attribute out of it. From these the tests check
 * names, defaults, options, filtering and validation. One test calls the legacy Util helper
 * directly.
 */
package com.zalnoren.mbs.impl.services.metatype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

import bundle.Program;

/** The program's metatype service reads the OSGi metatype documents of an installed bundle. */
public class MetaTypeServiceTest {

	/**
	 * One class definition with an Integer attribute limited to 1..65535 and a String attribute
	 * offering two options, designated for a single pid.
	 */
	private static final String XML = "<?xml version='1.0' encoding='UTF-8'?>\n"
		+ "<metatype:MetaData xmlns:metatype='http://www.osgi.org/xmlns/metatype/v1.2.0'>\n"
		+ " <OCD id='test.ocd' name='Test settings' description='Settings of the test'>\n"
		+ "  <AD id='port' name='Port' type='Integer' default='8080' min='1' max='65535'/>\n"
		+ "  <AD id='mode' name='Mode' type='String' default='fast' required='false'>\n"
		+ "   <Option label='Fast' value='fast'/><Option label='Safe' value='safe'/>\n"
		+ "  </AD>\n"
		+ " </OCD>\n"
		+ " <Designate pid='test.metatype.pid'><Object ocdref='test.ocd'/></Designate>\n"
		+ "</metatype:MetaData>\n";

	private static Bundle bundle;

	@BeforeClass
	public static void installBundleWithMetatype() throws Exception {
		Manifest mf = new Manifest();
		Attributes main = mf.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "test.metatype");
		main.putValue("Bundle-Version", "1.0.0");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// The manifest goes in as the JAR's first entry, ahead of the document.
		JarOutputStream out = new JarOutputStream(jar, mf);
		out.putNextEntry(new JarEntry("OSGI-INF/metatype/test.xml"));
		out.write(XML.getBytes(StandardCharsets.UTF_8));
		out.close();
		// With a stream given, the location string only names the bundle.
		bundle = Program.context().installBundle("test:metatype", new ByteArrayInputStream(jar.toByteArray()));
		bundle.start();
	}

	@AfterClass
	public static void uninstall() throws Exception {
		bundle.uninstall();
	}

	private static Object definition() throws Exception {
		Object info = Program.call(Program.service("org.osgi.service.metatype.MetaTypeService"),
			"getMetaTypeInformation", bundle);
		// The bundle designates exactly one pid, and every lookup through this helper checks that.
		assertArrayEquals(new String[] {"test.metatype.pid"}, (String[]) Program.call(info, "getPids"));
		// A null locale asks for the default one.
		return Program.call(info, "getObjectClassDefinition", "test.metatype.pid", null);
	}

	private static Object attribute(String id) throws Exception {
		// -1 asks for every attribute definition; an id that is not found fails the test.
		for (Object ad : (Object[]) Program.call(definition(), "getAttributeDefinitions", -1)) {
			if (id.equals(Program.call(ad, "getID"))) {
				return ad;
			}
		}
		throw new AssertionError("no attribute " + id);
	}

	@Test
	public void readsTheDefinitionsOfABundle() throws Exception {
		assertEquals("Test settings", Program.call(definition(), "getName"));
		Object port = attribute("port");
		assertEquals(3, Program.call(port, "getType"));
		// The default comes back as text, one array element per value.
		assertArrayEquals(new String[] {"8080"}, (String[]) Program.call(port, "getDefaultValue"));
		Object mode = attribute("mode");
		assertArrayEquals(new String[] {"fast", "safe"}, (String[]) Program.call(mode, "getOptionValues"));
		// 2 asks for optional definitions only; port leaves required at its default of true while
		// mode sets it to false, so one remains.
		assertEquals(1, ((Object[]) Program.call(definition(), "getAttributeDefinitions", 2)).length);
	}

	@Test
	public void validatesAValueAgainstItsRange() throws Exception {
		Object port = attribute("port");
		String ok = (String) Program.call(port, "validate", "443");
		// A valid value may give null or an empty string, so both pass.
		assertTrue(ok == null || ok.isEmpty());
		// 70000 is above the max of 65535 and must give a message.
		assertTrue(((String) Program.call(port, "validate", "70000")).length() > 0);
	}

	/** The legacy metatype helpers keep a password value a string; a dictionary has a type code of its own. */
	@Test
	public void legacyUtilTellsAPasswordFromADictionary() throws Exception {
		java.lang.reflect.Method real = Program.type("org.welnetra.services.metatype.Util")
			.getMethod("getRealObject", String[].class, int.class, int.class, int[].class);
		// Read from the class rather than written as a number.
		int dictionary = Program.type("org.welnetra.services.metatype.AttributeDefinitionEx").getField("DICTIONARY").getInt(null);
		// 12 is the password type of the OSGi attribute definition
		assertEquals("s3cret", real.invoke(null, new String[] {"s3cret"}, 0, 12, null));
		// The pair "k", "1" becomes one dictionary entry; element type 3, the code the service
		// reported for the Integer port attribute, turns "1" into an Integer.
		Object map = real.invoke(null, new String[] {"k", "1"}, 0, dictionary, new int[] {3});
		// The expected 1 is a boxed Integer, so a String or Long value would fail.
		assertEquals(1, ((java.util.Dictionary<?, ?>) map).get("k"));
	}

	@Test
	public void refusesAPidTheBundleDoesNotDescribe() throws Exception {
		Object info = Program.call(Program.service("org.osgi.service.metatype.MetaTypeService"),
			"getMetaTypeInformation", bundle);
		try {
			Program.call(info, "getObjectClassDefinition", "no.such.pid", null);
			fail("an unknown pid was answered");
		} catch (InvocationTargetException e) {
			// The failure must reach the caller as an IllegalArgumentException rather than an
			// empty answer.
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}
}
