package com.zalnoren.mbs.impl.services.sonos;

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
			assertTrue(out, out.contains("Device: 1") && out.contains("Device: RINCON_TEST01400"));
		} finally {
			registration.unregister();
		}
		assertTrue(Program.command("sonos.ls").contains("Device: 0"));
	}

	/** The references of the play control items of the player's home device (none: null). */
	private static ServiceReference<?>[] playControls(final String udn) throws Exception {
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
			for (int i = 0; i < 150 && playControls("RINCON_TEST02400") == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull(playControls("RINCON_TEST02400"));
		} finally {
			registration.unregister();
		}
		for (int i = 0; i < 150 && playControls("RINCON_TEST02400") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(playControls("RINCON_TEST02400"));
	}

	@Test
	public void aCommandWithoutTheDeviceUdnIsRefused() throws Exception {
		final String out = Program.command("sonos.pp");
		assertTrue(out, out.contains("Udn missing"));
	}
}
