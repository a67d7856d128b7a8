/*
 * Tests the player manager's console commands and its device access adapter, using UPnP devices
 * the test registers as dynamic proxies or creates from the MediaPlayer type. Commands run through
 * Program.command, and their text output is checked. A registered device must show up in the ls
 * list and in the adapter's PlayControl items, then leave both once removed. Most checks poll,
 * since the manager picks changes up only after some delay. Each registration or player is undone
 * in finally.
 */
package com.zalnoren.mbs.impl.services.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The Sonos manager tracks Sonos UPnP devices; its console commands (group sonos) list and drive them; its
 * device access adapter (298_mbs) hands each player to the home device admin with its play control item.
 */
public class SonosCommandsTest {

	@Test
	public void aSonosUPnPDeviceIsListedAsARoom() throws Exception {
		// Only hashCode and equals are answered, both by identity, so the proxy behaves as a
		// distinct key in hash collections; every other method returns null.
		final Object device = Program.implement("org.osgi.service.upnp.UPnPDevice", (proxy, m, args) ->
				m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null);
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("UPnP.device.UDN", "uuid:RINCON_TEST01400");
		props.put("UPnP.device.manufacturer", "Sonos, Inc.");
		props.put("UPnP.device.friendlyName", "Kitchen");
		props.put("UPnP.device.IP", "127.0.0.1");
		final ServiceRegistration<?> registration = Program.context()
				.registerService("org.osgi.service.upnp.UPnPDevice", device, props);
		try {
			final String out = Program.command("sonos.ls");
			// ls prints the room count ('Device: 1') and then each device's UDN without its
			// "uuid:" prefix.
			assertTrue(out, out.contains("Device: 1") && out.contains("Device: RINCON_TEST01400"));
		} finally {
			registration.unregister();
		}
		// Checked at once, without polling, that the list is empty again; no other device may be
		// registered while this test runs.
		assertTrue(Program.command("sonos.ls").contains("Device: 0"));
	}

	/** The references of the play control items of the player's home device (none: null). */
	private static ServiceReference<?>[] playControls(final String udn) throws Exception {
		// The leading wildcard matches any device.uid that ends with the UDN.
		return Program.context().getAllServiceReferences("com.zalnoren.mbs.services.sonos.da.items.PlayControl",
				"(device.uid=*" + udn + ")");
	}

	@Test
	public void theAdapterHandsAPlayerToTheDeviceAdmin() throws Exception {
		final Object device = Program.implement("org.osgi.service.upnp.UPnPDevice", (proxy, m, args) ->
				m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null);
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("UPnP.device.UDN", "uuid:RINCON_TEST02400");
		props.put("UPnP.device.manufacturer", "Sonos, Inc.");
		props.put("UPnP.device.friendlyName", "Hall");
		props.put("UPnP.device.IP", "127.0.0.1");
		final ServiceRegistration<?> registration = Program.context()
				.registerService("org.osgi.service.upnp.UPnPDevice", device, props);
		try {
			// Waits up to 15 s (150 × 100 ms) for the adapter to publish the item.
			for (int i = 0; i < 150 && playControls("RINCON_TEST02400") == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull(playControls("RINCON_TEST02400"));
		} finally {
			registration.unregister();
		}
		// After the UPnP device goes, waits the same 15 s for the item to be withdrawn.
		for (int i = 0; i < 150 && playControls("RINCON_TEST02400") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(playControls("RINCON_TEST02400"));
	}

	/** Polls the room list until it does or does not name the player (at most 30 s). */
	private static boolean listed(final String id, final boolean wanted) throws Exception {
		// The loop stops once whether ls contains the id matches wanted. The result is then read
		// once more, so listed(id, false) returns false when the player is gone.
		for (int i = 0; i < 300 && Program.command("sonos.ls").contains(id) != wanted; i++) {
			Thread.sleep(100);
		}
		return Program.command("sonos.ls").contains(id);
	}

	@Test
	public void aStandInPlayerIsFoundAndItsVolumeSet() throws Exception {
		final Object player = Program.type("standin.upnp.MediaPlayer").getConstructor().newInstance();
		// The static ID field is the id that ls prints for this player.
		final String id = (String) Program.type("standin.upnp.MediaPlayer").getField("ID").get(null);
		try {
			assertTrue(listed(id, true));
			// its media renderer (an embedded device) may be found a moment after the player is listed
			for (int i = 0; i < 100 && (Integer) Program.call(player, "getVolume") != 35; i++, Thread.sleep(100)) {
				Program.command("sonos.volume " + id + " 35");
			}
			assertEquals(35, Program.call(player, "getVolume"));
			// Given no level, the volume command prints the current one.
			assertTrue(Program.command("sonos.volume " + id).contains("Volume: 35"));
		} finally {
			// After close, the player must drop out of the ls list, as checked below.
			Program.call(player, "close");
		}
		assertFalse(listed(id, false));
	}

	@Test
	public void aCommandWithoutTheDeviceUdnIsRefused() throws Exception {
		// pp without an argument is answered with a message rather than an exception.
		final String out = Program.command("sonos.pp");
		assertTrue(out, out.contains("Udn missing"));
	}
}
