/*
 * Tests the Bluetooth LE console commands and the services behind them. Most tests register a
 * proxy controller under an HCI property, drive it through Program.command or the event admin, and
 * unregister it in a finally block. The adapter's discovery item for a controller is found by
 * polling for a Discovery service whose device.uid ends with the controller address. One test
 * parses a heart rate notification directly. Another waits for the driver to list the adapter at
 * 00:1A:7D:DA:71:13, then connects, reads and writes a characteristic.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The Bluetooth LE console commands (part 316, group ble) against a stand-in controller; the BLE device
 * access adapter (317_adapter), which gives each controller a home device with a discovery item; the TinyB
 * driver (318) with the stand-in JSON-RPC server it starts (stubs/native/tinyb_jsonrpc).
 */
public class BleCommandsTest {

	@Test
	public void listsAndPowersTheController() throws Exception {
		// A one-element array, so the lambda can change the power state that isPowered reports.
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
			// hashCode and equals answer by identity so the framework can keep the proxy in
			// hash-based collections.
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
			// powerOn sets the flag, so the check covers the controller call as well as the
			// printed text.
			out = Program.command("ble.power on");
			assertTrue(out, powered[0] && out.contains("will be powered on"));
			out = Program.command("ble.power");
			assertTrue(out, out.contains("is powered on"));
			// An unknown argument prints an error, makes no power call and leaves the controller
			// on.
			out = Program.command("ble.power maybe");
			assertTrue(out, out.contains("Bad parameter maybe") && !out.contains("will be powered") && powered[0]);
		} finally {
			// Unregistered even when an assertion fails, so later tests do not see this
			// controller.
			reg.unregister();
		}
	}

	/** Registers a stand-in controller whose startLeScan counts in scans or throws the given error. */
	private static ServiceRegistration<?> controller(final String address, final int[] scans, final Exception error)
			throws Exception {
		// Each call registers a new controller under HCI hci1, told apart only by its address.
		final Object controller = Program.implement("com.zalnoren.mbs.services.btle.BluetoothLEController", (proxy, m, args) -> {
			switch (m.getName()) {
			case "getHci": return "hci1";
			case "getAddress": return address;
			case "getState": return 1;
			case "startLeScan":
				if (error != null) {
					throw error;
				}
				scans[0]++;
				return null;
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			case "toString": return address;
			// Methods returning boolean or int get false or 0, because a proxy that returns null
			// for a primitive return type throws a NullPointerException.
			default: return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null;
			}
		});
		final Hashtable<String, Object> props = new Hashtable<>();
		props.put("HCI", "hci1");
		return Program.bundle().getBundleContext().registerService("com.zalnoren.mbs.services.btle.BluetoothLEController",
				controller, props);
	}

	/** The discovery item of the controller's home device, once the adapter reported it. */
	private static Object discovery(final String address) throws Exception {
		// Up to 150 tries 100 ms apart, about 15 s; the filter's leading wildcard matches any uid
		// ending in the address.
		for (int i = 0; i < 150; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
					"com.zalnoren.mbs.services.da.items.maintenance.Discovery", "(device.uid=*" + address + ")");
			// getAllServiceReferences returns null, not an empty array, when nothing matches.
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
		}
		throw new AssertionError("no discovery item for the controller " + address);
	}

	@Test
	public void theControllerDiscoveryItemStartsAScan() throws Exception {
		final int[] scans = { 0 };
		final ServiceRegistration<?> reg = controller("00:11:22:33:44:66", scans, null);
		try {
			Program.call(discovery("00:11:22:33:44:66"), "start");
			// One start of the discovery item must lead to exactly one startLeScan.
			assertEquals(1, scans[0]);
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void aScanTheControllerRefusesIsReported() throws Exception {
		final Exception refused = (Exception) Program.type("com.zalnoren.mbs.services.btle.BluetoothException")
				.getConstructor(String.class).newInstance("busy");
		final ServiceRegistration<?> reg = controller("00:11:22:33:44:77", new int[1], refused);
		try {
			Program.call(discovery("00:11:22:33:44:77"), "start");
			fail();
		} catch (final InvocationTargetException e) {
			// The controller's BluetoothException must come out as an IOException with this
			// message.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException
					&& "Cannot start BLE discovery".equals(e.getCause().getMessage()));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void aControllerStateEventReachesItsDiscoveryItem() throws Exception {
		final String address = "00:11:22:33:44:88";
		final ServiceRegistration<?> reg = controller(address, new int[1], null);
		final List<Object> started = new ArrayList<Object>();
		ServiceRegistration<?> listener = null;
		try {
			// The item's uid restricts the handler to events from this controller's discovery
			// item.
			final Object uid = Program.call(discovery(address), "getUID");
			final Object handler = Program.implement("org.osgi.service.event.EventHandler", (p, m, a) -> {
				if (m.getName().equals("handleEvent") && uid.equals(Program.call(a[0], "getProperty", "uid"))
						&& "started".equals(Program.call(a[0], "getProperty", "property.name"))) {
					// The handler runs on an event admin thread while the test reads the list, so
					// both sides lock it.
					synchronized (started) {
						started.add(Program.call(a[0], "getProperty", "property.value.new"));
					}
				}
				return m.getName().equals("hashCode") ? 4 : m.getName().equals("equals") ? p == a[0] : null;
			});
			final Hashtable<String, Object> props = new Hashtable<>();
			props.put("event.topics", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
			listener = Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
			final Map<String, Object> state = new HashMap<String, Object>();
			state.put("State", 1);
			state.put("Address", address);
			final Object event = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
					.newInstance("mbs/btle/controller/state/changed", state);
			// The state event carries State 1 and the controller address; the item's property
			// change is awaited afterwards by polling.
			Program.call(Program.service("org.osgi.service.event.EventAdmin"), "sendEvent", event);
			// Up to 100 checks 100 ms apart; the test ends as soon as started=true has been seen.
			for (int i = 0; i < 100; i++, Thread.sleep(100)) {
				synchronized (started) {
					if (started.contains(Boolean.TRUE)) {
						return;
					}
				}
			}
			fail("no started=true of " + uid + ": " + started);
		} finally {
			if (listener != null) {
				listener.unregister();
			}
			reg.unregister();
		}
	}

	@Test
	public void aHeartRateNotificationIsReadFromItsLeadingFlags() throws Exception {
		// flags 0x10 (8-bit rate, RR intervals follow), 72 beats per minute, one RR interval of 1024/1024 s
		final Object m = Program.type("com.zalnoren.mbs.services.btle.gatt.type.HeartRateMeasurement")
				.getConstructor(byte[].class).newInstance(new byte[] { 0x10, 72, 0x00, 0x04 });
		assertEquals(72, Program.call(m, "getHeartRateMeasurementValue"));
		// The last two bytes 0x00, 0x04 read as a little-endian 16-bit value give 0x0400 = 1024.
		assertArrayEquals(new int[] { 1024 }, (int[]) Program.call(m, "getRRIntervals"));
	}

	@Test
	public void theDriverListsTheStandInAdapterAndReadsAndWritesItsCharacteristic() throws Exception {
		String out = "";
		// The driver may need a while to report the adapter, so the listing is repeated for up to
		// about 15 s.
		for (int i = 0; i < 150 && !out.contains("00:1A:7D:DA:71:13"); i++, Thread.sleep(100)) {
			out = Program.command("ble.controller");
		}
		assertTrue(out, out.contains("hci0") && out.contains("00:1A:7D:DA:71:13"));
		// Selects the driver's controller by address before connecting.
		Program.command("ble.controller 00:1A:7D:DA:71:13");
		out = Program.command("ble.connect C4:7C:8D:6A:3E:01");
		assertTrue(out, out.contains("Gatt Server Connected."));
		// "Stand-in sensor", the device name characteristic's value
		for (int i = 0; i < 50 && !out.contains("Value: "); i++, Thread.sleep(100)) {
			// Repeated up to 50 times, 100 ms apart, until the read prints a value.
			out = Program.command("ble.read C4:7C:8D:6A:3E:01/0");
		}
		assertTrue(out, out.contains("Value: 0x[5374616e642d696e2073656e736f72]"));
		// The written bytes 01 02 must be what the next read returns.
		out = Program.command("ble.write C4:7C:8D:6A:3E:01/0 0102");
		assertTrue(out, out.contains("value written."));
		out = Program.command("ble.read C4:7C:8D:6A:3E:01/0");
		assertTrue(out, out.contains("Value: 0x[0102]"));
	}

	@Test
	public void aRequestedPinCodeIsGivenWithThePincodeCommand() throws Exception {
		final String address = "C4:7C:8D:6A:3E:99";
		final String[] pin = { null };
		final Object device = Program.implement("com.zalnoren.mbs.services.btle.BluetoothLEDevice", (p, m, a) ->
				m.getName().equals("getAddress") ? address : m.getName().equals("hashCode") ? 5 : m.getName().equals("equals") ? p == a[0] : null);
		final Object controller = Program.implement("com.zalnoren.mbs.services.btle.BluetoothLEController", (p, m, a) -> {
			switch (m.getName()) {
			case "getHci": return "hci2";
			case "getAddress": return "00:11:22:33:44:99";
			// Only the requested address yields the device; any other address gives null.
			case "getDevice": return address.equals(a[0]) ? device : null;
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			default: return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null;
			}
		});
		final Object request = Program.implement("com.zalnoren.mbs.services.btle.AuthenticationEvent", (p, m, a) -> {
			if (m.getName().equals("providePinCode")) {
				// The pin handed to providePinCode is kept so the command's effect can be checked.
				pin[0] = (String) a[0];
			}
			return m.getName().equals("hashCode") ? 6 : m.getName().equals("equals") ? p == a[0] : null;
		});
		final Hashtable<String, Object> props = new Hashtable<>();
		props.put("HCI", "hci2");
		final ServiceRegistration<?> reg = Program.bundle().getBundleContext()
				.registerService("com.zalnoren.mbs.services.btle.BluetoothLEController", controller, props);
		try {
			// The controller is selected first, since the pincode command works on the selected
			// controller.
			Program.command("ble.controller 00:11:22:33:44:99");
			final Map<String, Object> auth = new HashMap<String, Object>();
			auth.put("Address", address);
			auth.put("AuthenticationEvent", request);
			// The request event carries the device address and the authentication event that is to
			// receive the pin.
			Program.call(Program.service("org.osgi.service.event.EventAdmin"), "sendEvent", Program.type("org.osgi.service.event.Event")
					.getConstructor(String.class, Map.class).newInstance("mbs/btle/device/request/pincode", auth));
			// The pincode command must hand 0000 to the pending request's providePinCode.
			final String out = Program.command("ble.pincode " + address + " 0000");
			assertEquals(out, "0000", pin[0]);
		} finally {
			reg.unregister();
		}
	}
}
