package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The Bluetooth LE console commands (part 316, group ble) against a stand-in controller. */
public class BleCommandsTest {

	@Test
	public void listsAndPowersTheController() throws Exception {
		final boolean[] powered = { false };
		final Object controller = Program.implement("com.zalnoren.mbs.services.btle.BluetoothLEController", (proxy, m, args) -> {
			switch (m.getName()) {
			case "getHci": return "hci0";
			case "getAddress": return "00:11:22:33:44:55";
			case "getState": return 1;
			case "isDiscovering": return false;
			case "isPowered": return powered[0];
			case "powerOn": powered[0] = true; return null;
			case "powerOff": powered[0] = false; return null;
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default: return null;
			}
		});
		final BundleContext bc = Program.bundle().getBundleContext();
		final Hashtable<String, Object> props = new Hashtable<>();
		props.put("HCI", "hci0");
		final ServiceRegistration<?> reg = bc.registerService("com.zalnoren.mbs.services.btle.BluetoothLEController", controller, props);
		try {
			String out = Program.command("ble.controller");
			assertTrue(out, out.contains("hci0") && out.contains("00:11:22:33:44:55"));
			out = Program.command("ble.power on");
			assertTrue(out, powered[0] && out.contains("will be powered on"));
			out = Program.command("ble.power");
			assertTrue(out, out.contains("is powered on"));
			out = Program.command("ble.power maybe");
			assertTrue(out, out.contains("Bad parameter maybe"));
		} finally {
			reg.unregister();
		}
	}
}
