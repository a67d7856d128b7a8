package com.welvera.domovea.bus.knx.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The KNX monitor item (125_impl) asks the bus for the group addresses it is given, keeps the last
 * value written to each, and compares it with a value.
 */
public class KnxMonitorTest {

	/** The stand-in KNX bus is the program's link from its start: it confirms a write, and a frame put on it reaches the monitor. */
	@Test
	public void theStandInBusConfirmsWritesAndCarriesFramesToTheMonitor() throws Exception {
		final Object bus = Program.knxBus();
		assertTrue(Program.command("knx.ls"), Program.command("knx.ls").contains("standin.knx.bus.fpid"));
		assertTrue(Program.command("knx.write 1/2/4 uint8 7"), Program.command("knx.write 1/2/4 uint8 7").contains("sent successfully"));
		Object monitor = null;
		for (int i = 0; i < 100 && monitor == null; i++, Thread.sleep(100)) {
			monitor = Program.service("com.welvera.domovea.bus.knx.services.KnxMonitor");
		}
		// Registering the address sends a read request for it over the data link.
		Program.call(monitor, "registerAddress", "1/2/5");
		// another device on the bus writes 200 to 1/2/5: an L_Data indication (0x29)
		final Object frame = Program.type("com.zalnoren.mbs.services.knx.layerApp.MulticastService")
				.getMethod("A_GroupValue_Write", int.class, int.class, byte[].class, boolean.class)
				.invoke(null, 2565, 1, new byte[] { (byte) 200 }, false);
		Program.call(frame, "setMessageCode", 0x29);
		Program.call(frame, "setSource", 0x1102);
		// The monitor receives the frame later than this call returns, hence the polling below.
		Program.call(bus, "put", frame);
		boolean kept = false;
		// Up to 50 checks, 100 ms apart.
		for (int i = 0; i < 50 && !kept; i++, Thread.sleep(100)) {
			kept = (Boolean) Program.call(monitor, "evaluateFrame", "1/2/5", 5, 10, "==", "200");
		}
		assertTrue("the monitor got the frame from the bus", kept);
	}

	@Test
	public void keepsAndComparesTheLastValueOfAnAddress() throws Exception {
		final List<Object> sent = new ArrayList<Object>();
		// The link records every dataRequest and answers anything else with Program.UNANSWERED.
		final ServiceRegistration<?> reg = Program.knxDataLink((proxy, m, args) -> m.getName().equals("dataRequest") ? sent.add(args[0]) : Program.UNANSWERED);
		try {
			Object monitor = null;
			for (int i = 0; i < 100 && monitor == null; i++) {
				monitor = Program.service("com.welvera.domovea.bus.knx.services.KnxMonitor");
				Thread.sleep(100);
			}
			assertNotNull("the monitor comes with a data link", monitor);

			// 1/2/3 is group address (1 << 11) | (2 << 8) | 3: a read request goes to the bus for it
			Program.call(monitor, "registerAddress", "1/2/3");
			// Exactly one request: the read sent when the address was registered.
			assertEquals(1, sent.size());
			assertEquals(2563, Program.call(sent.get(0), "getDestination"));
			assertEquals(0, Program.call(sent.get(0), "getAPCI"));
			// nothing was written to it yet
			assertFalse((Boolean) Program.call(monitor, "evaluateFrame", "1/2/3", 5, 10, "==", "200"));

			// a device writes 200 to 1/2/3 (an 8-bit counter, DPT 5.010)
			final Object frame = Program.type("com.zalnoren.mbs.services.knx.layerApp.MulticastService")
					.getMethod("A_GroupValue_Write", int.class, int.class, byte[].class, boolean.class)
					.invoke(null, 2563, 1, new byte[] { (byte) 200 }, false);
			final Map<String, Object> props = new HashMap<String, Object>();
			props.put("frame", frame);
			props.put("target", 2563);
			props.put("apci", 128);
			final Object event = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
					.newInstance("com/zalnoren/mbs/services/knx/layerData/FrameEvent", props);
			// sendEvent delivers synchronously, so the value is kept before the next assertion
			// without waiting.
			Program.call(Program.service("org.osgi.service.event.EventAdmin"), "sendEvent", event);

			assertTrue((Boolean) Program.call(monitor, "evaluateFrame", "1/2/3", 5, 10, "==", "200"));
			assertFalse((Boolean) Program.call(monitor, "evaluateFrame", "1.2.3", 5, 10, "==", "199"));
			// an address never registered has no value
			assertFalse((Boolean) Program.call(monitor, "evaluateFrame", "1/2/4", 5, 10, "==", "200"));
		} finally {
			reg.unregister();
		}
	}
}
