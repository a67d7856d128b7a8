package com.zalnoren.mbs.impl.services.philipshue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The Philips Hue driver (395_philipshue) through its console commands (397_commands), against the
 * stand-in bridge of the stand-in SDK (stubs/, com.philips.lighting.model.PHBridgeImpl): a bridge at
 * 127.0.0.1 with an extended colour lamp "1" and a dimmable lamp "2"; and its device access adapter
 * (396_adapter), which hands the paired bridge's lights to the home device admin, where the domovea
 * lights of the IoT Hue manager find them.
 */
public class HueCommandsTest {

	/**
	 * Every command addresses the bridge by this MAC.
	 */
	private static final String MAC = "00:17:88:1A:2B:3C";

	/** Types the line until its output contains the text (the bridge answers on its own thread). */
	private static String until(final String line, final String text) throws Exception {
		String out = "";
		// At most 100 tries 100 ms apart, about ten seconds; an empty text matches the first
		// output.
		for (int i = 0; i < 100; i++) {
			out = Program.command(line);
			if (out.contains(text)) {
				return out;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("'" + line + "' never gave '" + text + "': " + out);
	}

	/** Finds the bridge and pairs with it (its link button counts as pressed). */
	@BeforeClass
	public static void pairTheBridge() throws Exception {
		// Waits until help lists the hue commands, that is, until the command group is registered.
		until("help", "hue ");
		until("hue.gs", "Normal");
		// A bridge that already reports paired=true is left as it is.
		if (!Program.command("hue.gb").contains("paired=true")) {
			// Search, wait for the bridge to show up and settle, then pair it by its MAC.
			Program.command("hue.sb");
			until("hue.gb", "MAC Address: " + MAC);
			until("hue.gs", "Normal");
			Program.command("hue.p " + MAC);
			until("hue.gb", "paired=true");
		}
	}

	@Test
	public void switchesAndDimsALight() throws Exception {
		// Both lamps must be listed before they are switched.
		assertTrue(until("hue.gl " + MAC, "id=1, name=Hue color lamp 1").contains("id=2, name=Hue white lamp 1"));
		// Each setter shows its effect only after the bridge answers, so each is followed by a
		// poll.
		Program.command("hue.sls " + MAC + " 2 on");
		until("hue.gls " + MAC + " 2", "On");
		Program.command("hue.slb " + MAC + " 2 77");
		until("hue.glb " + MAC + " 2", "77");
		Program.command("hue.sls " + MAC + " 2 off");
		until("hue.gls " + MAC + " 2", "Off");
	}

	@Test
	public void aGroupSwitchesItsLights() throws Exception {
		Program.command("hue.cg " + MAC + " kitchen 1 2");
		final String groups = until("hue.gg " + MAC, "name=kitchen");
		// Keeps the number before ", name=kitchen", so "id=3, name=kitchen" gives "3"; (?s) lets
		// the pattern span lines.
		final String id = groups.replaceAll("(?s).*id=([0-9]+), name=kitchen.*", "$1");
		Program.command("hue.sgls " + MAC + " " + id + " state On");
		// Switching the group on must reach both of its lamps.
		until("hue.gls " + MAC + " 1", "On");
		until("hue.gls " + MAC + " 2", "On");
		Program.command("hue.rg " + MAC + " " + id);
		// With an empty text, until returns its first output, a single read.
		assertTrue(!until("hue.gg " + MAC, "").contains("name=kitchen"));
	}

	/** The device access item of that interface, whose service matches the filter, once it is registered. */
	static Object item(final String iface, final String filter) throws Exception {
		// Up to 150 tries, about 15 seconds; the update clause sleeps after each miss, and
		// getAllServiceReferences gives null while nothing matches.
		for (int i = 0; i < 150; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(iface, filter);
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
		}
		throw new AssertionError("no " + iface + " item matches " + filter);
	}

	@Test
	public void theAdapterSwitchesALightThroughItsHomeDevice() throws Exception {
		// The uid must end in ":2" and must not contain "Group", so a group's item with the same
		// ending is left out.
		final Object item = item("com.zalnoren.mbs.services.da.items.Switch", "(&(device.uid=*:2)(!(device.uid=*Group*)))");
		Program.call(item, "on");
		until("hue.gls " + MAC + " 2", "On");
		// the item's cached state follows when the light reports back
		for (int i = 0; i < 100 && !(Boolean) Program.call(item, "isOn"); i++) {
			Thread.sleep(100);
		}
		assertTrue((Boolean) Program.call(item, "isOn"));
		Program.call(item, "off");
		until("hue.gls " + MAC + " 2", "Off");
	}

	/** A domovea light found on the colour lamp finds the lamp's brightness item, so it dims the lamp. */
	@Test
	public void aDomoveaLightDimsItsHueLamp() throws Exception {
		until("fim.exec fim:device:iot:philipshue:manager startDiscoveringDevices", "Result: true");
		// Keeps only the light's id, which the listing prints just before the lamp's name.
		final String light = until("fim.ls", "Hue color lamp 1").replaceAll("(?s).*(fim:device:LIGHT:\\d+)\\s+Hue color lamp 1.*", "$1");
		final String dimmable = Program.command("fim.gp " + light + " isDimmable");
		assertTrue(dimmable, dimmable.trim().startsWith("true"));
		Program.command("fim.exec " + light + " setIntensity 40");
		// 40 % of the lamp's 1 to 254
		final String out = until("hue.glb " + MAC + " 1", "Brightness: 10");
		// until waits for a reading starting with 10, then only 101 or 102 pass: 0.4 × 254 = 101.6
		// and 1 + 0.4 × 253 = 102.2, depending on rounding and span; \b refuses longer numbers.
		assertTrue(out, out.matches("(?s).*Brightness: 10[12]\\b.*"));
	}

	@Test
	public void aBrightnessOutOfRangeIsRefused() throws Exception {
		final String out = Program.command("hue.slb " + MAC + " 1 300");
		// The refusal shows in the command's output instead of being thrown to the test.
		assertTrue(out, out.contains("failed to execute the operation. Exception: brightness 300 is out of range"));
	}

	@Test
	public void aLightWithoutColourHasNoColour() throws Exception {
		final String out = Program.command("hue.glhsb " + MAC + " 2");
		// Lamp 2 is dimmable only, so the colour query is refused.
		assertTrue(out, out.contains("Light with Id: 2 does not support 'color' feature."));
	}

	/** The switch item of the lamp (1 or 2). */
	private static String switchUid(final int lamp) throws Exception {
		// Same filter as in theAdapterSwitchesALightThroughItsHomeDevice, for either lamp.
		return (String) Program.call(item("com.zalnoren.mbs.services.da.items.Switch",
				"(&(device.uid=*:" + lamp + ")(!(device.uid=*Group*)))"), "getUID");
	}

	private static void bothOff() throws Exception {
		// Both commands go out before either wait, so the lamps switch in parallel.
		Program.command("hue.sls " + MAC + " 1 off");
		Program.command("hue.sls " + MAC + " 2 off");
		until("hue.gls " + MAC + " 1", "Off");
		until("hue.gls " + MAC + " 2", "Off");
	}

	@Test
	public void anAutomationRuleSwitchesLampOneOnWhenLampTwoChanges() throws Exception {
		// Both lamps off first, so lamp 1 turning on can come only from the rule.
		bothOff();
		final Class<?> binding = Program.type("com.zalnoren.mbs.services.automation.InputBinding");
		final Class<?> instruction = Program.type("com.zalnoren.mbs.services.automation.Instruction");
		final Method constant = binding.getMethod("constant", String.class, String.class);
		final Constructor<?> make = instruction.getConstructor(String.class, String.class, String.class,
				String.class, Set.class);
		// Binding values are JSON text, hence the quotes around the uid and the property name.
		final Object trigger = make.newInstance("t1", "trigger.ItemPropertyChanged", "lamp 2 changes", null, new HashSet<>(
				Arrays.asList(constant.invoke(null, "uid", "\"" + switchUid(2) + "\""), constant.invoke(null, "propertyName", "\"on\""))));
		final Object action = make.newInstance("a1", "action.ItemInvokeOperation", "lamp 1 on", null, new HashSet<>(
				Arrays.asList(constant.invoke(null, "uid", "\"" + switchUid(1) + "\""), constant.invoke(null, "operationName", "\"on\""))));
		final Object rule = Program.type("com.zalnoren.mbs.services.automation.RuleInfo").getConstructor(String.class, String.class,
				String.class, Set.class, Set.class, List.class).newInstance("test.hue1", "Hue rule", null,
				new HashSet<String>(), Collections.singleton(trigger), Collections.singletonList(action));
		final Object admin = Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin");
		// From here the rule is live; the finally block removes it so no later test sees lamp 1
		// follow lamp 2.
		Program.call(admin, "addRule", rule);
		try {
			Program.command("hue.sls " + MAC + " 2 on");
			until("hue.gls " + MAC + " 1", "On");
		} finally {
			Program.call(admin, "removeRule", "test.hue1");
			bothOff();
		}
	}

	@Test
	public void aRulePostedToTheRuleEngineSwitchesLampOneOnWhenLampTwoChanges() throws Exception {
		bothOff();
		// The REST calls carry the session cookie of a login.
		final String cookie = Program.login();
		// The same rule as in the test above, as JSON; here the configuration values are plain
		// strings without the extra quotes.
		final Object[] answer = Program.http("POST", "/rest/rules", "{\"uid\":\"test.hue2\",\"name\":\"Hue rule\","
				+ "\"triggers\":[{\"id\":\"t1\",\"type\":\"trigger.ItemPropertyChanged\",\"configuration\":{\"uid\":\"" + switchUid(2)
				+ "\",\"propertyName\":\"on\"}}],\"actions\":[{\"id\":\"a1\",\"type\":\"action.ItemInvokeOperation\","
				+ "\"configuration\":{\"uid\":\"" + switchUid(1) + "\",\"operationName\":\"on\"}}]}", cookie);
		// 201 means created; the body is shown if the status differs.
		assertEquals(answer[1].toString(), 201, answer[0]);
		try {
			Program.command("hue.sls " + MAC + " 2 on");
			until("hue.gls " + MAC + " 1", "On");
		} finally {
			// Deleted by its uid whatever happened, then both lamps are switched off.
			Program.http("DELETE", "/rest/rules/test.hue2", null, cookie);
			bothOff();
		}
	}
}
