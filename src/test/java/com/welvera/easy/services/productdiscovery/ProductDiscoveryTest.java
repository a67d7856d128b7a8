package com.welvera.easy.services.productdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The easy configuration's product discovery (170) as the start joins it: the product discovery
 * admin the installation's discovery uses sends the serial number read on a plain stand-in KNX
 * data link, and keeps and announces each product whose answer echoes the read.
 */
public class ProductDiscoveryTest {

	private static final String DISCOVERY = "com/welvera/easy/services/productdiscovery/DiscoveryEvent/";

	/** Whether the stand-in KNX data link tells it is connected. */
	private static final AtomicBoolean CONNECTED = new AtomicBoolean(true);

	private static final byte[] SERIAL_NUMBER = { 0x00, (byte) 0x83, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 };

	/**
	 * A KNX data link at individual address 1.1.1, standing in for the KNX board: a product of
	 * serial number 0083A1B2C3D4 answers each property value read sent on it.
	 */
	@BeforeClass
	public static void dataLink() throws Exception {
		Program.knxDataLink((proxy, m, args) -> {
			switch (m.getName()) {
				case "isConnected": return CONNECTED.get();
				case "dataRequest":
					if (args[0].getClass().getSimpleName().equals("L_Data_cEMI") && Integer.valueOf(0x3D5).equals(Program.call(args[0], "getAPCI"))) {
						answer((byte[]) Program.call(args[0], "getDataLong"), SERIAL_NUMBER);
						return true;
					}
					return false;
				default: return Program.UNANSWERED;
			}
		});
	}

	private static Object admin() throws Exception {
		Object found = null;
		for (int i = 0; i < 300 && found == null; i++, Thread.sleep(100)) {
			found = Program.service("com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin");
		}
		assertNotNull("product discovery admin not registered", found);
		// a discovery of another test runs to its end first
		for (int i = 0; i < 300 && !(Boolean) Program.call(found, "isFinished"); i++) {
			Thread.sleep(100);
		}
		return found;
	}

	/** Events posted under the topic, while the returned registration lasts. */
	private static ServiceRegistration<?> listen(final String topic, final BlockingQueue<Object> received) throws Exception {
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				received.add(args[0]);
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", topic);
		return Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
	}

	/** The first event of that topic received within the seconds given, or null. */
	private static Object next(final BlockingQueue<Object> received, final String topic, final int seconds) throws Exception {
		final long end = System.currentTimeMillis() + seconds * 1000L;
		for (Object e; System.currentTimeMillis() < end
				&& (e = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
			if (topic.equals(Program.call(e, "getTopic"))) {
				return e;
			}
		}
		return null;
	}

	/** A product's answer to a property value read: the read's 4 bytes, then the value. */
	private static void answer(final byte[] read, final byte[] value) throws Exception {
		final byte[] data = new byte[4 + value.length];
		System.arraycopy(read, 0, data, 0, 4);
		System.arraycopy(value, 0, data, 4, value.length);
		final Object frame = Program.type("com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI").getConstructor(int.class)
				.newInstance(0x29);
		Program.call(frame, "setSource", 0x02FF);
		Program.call(frame, "setAPCI", 0x3D6);
		Program.call(frame, "setDataLong", data);
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("frame", frame);
		props.put("source", 0x02FF);
		props.put("apci", 0x3D6);
		final Object event = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
				.newInstance("com/zalnoren/mbs/services/knx/layerData/FrameEvent", props);
		Program.call(Program.service("org.osgi.service.event.EventAdmin"), "postEvent", event);
	}

	@Test
	public void aProductAnsweringTheSerialNumberReadIsAnnouncedAndKept() throws Exception {
		final Object admin = admin();
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final ServiceRegistration<?> reg = listen(DISCOVERY + "*", received);
		try {
			Program.call(admin, "start");
			assertNotNull("discovery not running", next(received, DISCOVERY + "RUNNING", 10));
			final Object found = next(received, DISCOVERY + "NEWDISCOVEREDPRODUCT", 10);
			assertNotNull("no product discovered", found);
			assertEquals("0083A1B2C3D4", Program.call(found, "getProperty", "serialNumber"));
			// the discovery ends once the answers had their time (10 s unless configured)
			assertNotNull("discovery not ended", next(received, DISCOVERY + "IDLE", 30));
			final List<Object> kept = new ArrayList<Object>();
			for (final Object p : (Iterable<?>) Program.call(admin, "getLastDiscoveredProducts")) {
				kept.add(Program.call(Program.call(p, "getSerialNumber"), "toString"));
			}
			assertTrue(kept.toString(), kept.contains("0083A1B2C3D4"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void noDiscoveryStartsWhileTheKnxLinkIsDown() throws Exception {
		final Object admin = admin();
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final ServiceRegistration<?> reg = listen(DISCOVERY + "*", received);
		CONNECTED.set(false);
		try {
			assertEquals("FAILED", Program.call(admin, "start").toString());
			assertNotNull("failure not told", next(received, DISCOVERY + "FAILED", 10));
		} finally {
			CONNECTED.set(true);
			reg.unregister();
		}
	}

	@Test
	public void aRunCalledRightAfterAStopWhileTheSerialNumberStepStillWaitsStartsNoSecondDiscovery() throws Exception {
		final String worker = "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/";
		final Object admin = admin();
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final ServiceRegistration<?> reg = listen(worker + "*", received);
		final BlockingQueue<Object> serialNumbers = new LinkedBlockingQueue<Object>();
		final ServiceRegistration<?> serialNumberReg = listen(DISCOVERY + "RUNNING", serialNumbers);
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("isCyclicDiscovery", false);
		final Object instance = Program.call(Program.service("org.osgi.service.component.ComponentFactory",
				"(component.factory=productDiscoveryWorker)"), "newInstance", props);
		final Object discovery = Program.call(instance, "getInstance");
		try {
			new Thread((Runnable) discovery).start();
			assertNotNull("discovery not started", next(received, worker + "STARTED", 10));
			assertNotNull("serial number step not running", next(serialNumbers, DISCOVERY + "RUNNING", 10));
			// the serial number step waits for the serial number discovery's end, which a stop does not bring
			Program.call(discovery, "stop");
			new Thread((Runnable) discovery).start();
			assertNull("a second discovery started", next(received, worker + "STARTED", 3));
			// a serial number discovery that ends lets the stopped run go on to its cancel
			Program.call(admin, "start");
			assertNotNull("stop not taken", next(received, worker + "CANCELED", 60));
			assertEquals("IDLE", Program.call(discovery, "getState").toString());
		} finally {
			reg.unregister();
			serialNumberReg.unregister();
			Program.call(instance, "dispose");
		}
	}
}
