/*
 * Checks the registered systems of units and the unit and quantity type factories through OSGi
 * service lookups and reflective calls. Systems are found by their name property and units by
 * symbol. Conversions, refusals, the info provider's list and the factories' products are compared
 * with expected values. system() asserts at once that a system exists, while factory() polls for
 * its service.
 */
package com.zalnoren.mbs.services.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The systems of units (parts 264, 263) as the program's start registers them, and the functional item type
 * factories of units and quantities (432) it hands to the FIM.
 */
public class UnitsTest {

	private static Object system(final String name) throws Exception {
		// getAllServiceReferences returns null, not an empty array, when nothing matches, hence
		// the null check. With several matches, the first reference is used.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"com.zalnoren.mbs.services.units.SystemOfUnits", "(name=" + name + ")");
		assertNotNull("no system of units " + name, refs);
		return Program.context().getService(refs[0]);
	}

	@Test
	public void convertsPrefixedAndShiftedUnits() throws Exception {
		final Object si = system("SI");
		final Object km = Program.call(si, "getUnit", "km");
		final Object m = Program.call(si, "getUnit", "m");
		// convert turns a value of the receiving unit into the argument unit: 1.5 km × 1000 = 1500
		// m.
		assertEquals(1500.0, ((Number) Program.call(km, "convert", 1.5, m)).doubleValue(), 1e-9);
		final Object fahrenheit = Program.call(system("Imperial"), "getUnit", "F");
		final Object celsius = Program.call(si, "getUnit", "\u2103");
		// A shifted unit has an offset as well as a factor, and these two units come from
		// different systems: (212 − 32) × 5/9 = 100.
		assertEquals(100.0, ((Number) Program.call(fahrenheit, "convert", 212, celsius)).doubleValue(), 1e-9);
	}

	@Test
	public void partsPerUnitsConvertToPercentDownwards() throws Exception {
		final Object si = system("SI");
		final Object percent = Program.call(si, "getUnit", "%");
		// 1 per mille is a tenth of a percent, and 10000 ppm are one percent
		assertEquals(0.1, ((Number) Program.call(Program.call(si, "getUnit", "\u2030"), "convert", 1.0, percent)).doubleValue(), 1e-9);
		// With percent as 10^-2 and ppm as 10^-6: 10000 × 10^-6 / 10^-2 = 1.
		assertEquals(1.0, ((Number) Program.call(Program.call(si, "getUnit", "ppm"), "convert", 10000.0, percent)).doubleValue(), 1e-9);
	}

	@Test
	public void unknownSymbolIsRefused() throws Exception {
		try {
			Program.call(system("SI"), "getUnit", "furlong");
			fail("unknown unit accepted");
		} catch (final InvocationTargetException e) {
			// The actual message doubles as the failure text, and contains allows other text
			// around the expected phrase.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("There is no unit with symbol/alias: furlong"));
		}
	}

	@Test
	public void infoProviderListsTheSystems() throws Exception {
		final Object provider = Program.service("com.zalnoren.mbs.services.units.web.items.SystemOfUnitsInfoProvider");
		assertNotNull(provider);
		final StringBuilder names = new StringBuilder();
		// Each name is followed by a semicolon, so the check below is not met by a name that only
		// begins with SI or Imperial.
		for (final Object info : (List<?>) Program.call(provider, "getInfos")) {
			names.append(Program.call(info, "getName")).append(';');
		}
		assertTrue(names.toString(), names.toString().contains("SI;") && names.toString().contains("Imperial;"));
	}

	@Test
	public void infosTakenBeforeASystemComesStayIterable() throws Exception {
		final Object provider = Program.service("com.zalnoren.mbs.services.units.web.items.SystemOfUnitsInfoProvider");
		// The first next() consumes one system, so the later next() needs a second entry, which SI
		// and Imperial provide.
		final Iterator<?> infos = ((List<?>) Program.call(provider, "getInfos")).iterator();
		infos.next();
		final ServiceRegistration<?> reg = Program.context().registerService("com.zalnoren.mbs.services.units.SystemOfUnits",
				Program.implement("com.zalnoren.mbs.services.units.SystemOfUnits", (proxy, m, args) -> {
					switch (m.getName()) {
					case "getName":
						return "Test";
					case "getUnits":
						return Collections.emptySet();
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				}), null);
		try {
			// the list handed out before the system came is not the provider's own, which the new system changed
			assertNotNull(infos.next());
		} finally {
			// Unregistered in any case, so the Test system does not outlast this test.
			reg.unregister();
		}
	}

	private static Object factory(final String uid) throws Exception {
		ServiceReference<?>[] refs = null;
		// Polls up to 100 times at 100 ms, about 10 seconds, and stops as soon as a factory with
		// this uid is registered.
		for (int i = 0; i < 100 && refs == null; i++, Thread.sleep(100)) {
			refs = Program.context().getAllServiceReferences("com.zalnoren.mbs.services.fim.TypeFactory", "(uid=" + uid + ")");
		}
		assertNotNull("no type factory " + uid, refs);
		return Program.context().getService(refs[0]);
	}

	@Test
	public void factoriesCreateAUnitAndAQuantityOfIt() throws Exception {
		// The unit factory builds a Unit from a property map; here only the symbol is given.
		final Object km = Program.call(factory("units:unit:factory"), "create", "com.zalnoren.mbs.services.units.Unit",
				Collections.singletonMap("symbol", "km"));
		assertEquals("km", Program.call(km, "getSymbol"));
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("unit", km);
		props.put("value", 2.5);
		// The quantity takes the unit object made above, not a symbol, together with a numeric
		// value.
		final Object quantity = Program.call(factory("units:quantity:factory"), "create",
				"com.zalnoren.mbs.services.units.Quantity", props);
		assertEquals(2.5, ((Number) Program.call(quantity, "getValue")).doubleValue(), 1e-9);
		// Compared with equals, so the quantity must give back a unit equal to km, not necessarily
		// the same object.
		assertEquals(km, Program.call(quantity, "getUnit"));
	}

	@Test
	public void unitWithoutSymbolIsRefused() throws Exception {
		try {
			// A map with a system name but no symbol must make create fail, with a message that
			// names the missing symbol.
			Program.call(factory("units:unit:factory"), "create", "com.zalnoren.mbs.services.units.Unit",
					Collections.singletonMap("systemName", "SI"));
			fail("unit created without a symbol");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("symbol is missing"));
		}
	}
}
