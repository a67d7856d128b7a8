/*
 * Checks the KNX communication, address, coupler and master reset services through a data link
 * that the class installs once and removes after all tests. Every data request goes to answer().
 * It records each cEMI data frame in the shared sent list and replies through frame events: the
 * product at ANSWERING (1.1.5) answers device descriptor, property value and network parameter
 * reads. A frame with APCI 0x100 makes each address in IN_ADDRESSING_MODE reply, whatever its
 * destination. Tests clear sent before acting and read it afterwards inside a synchronized block.
 * Service exceptions reach the tests wrapped in InvocationTargetException by the reflective calls,
 * and the tests unwrap them.
 */
package com.welvera.txa100.knx.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The TXA100 KNX side as the start joins it: the KNX media and request/response services (240),
 * the communicator, address and coupler services (239) and the master reset services (227), on a
 * plain stand-in KNX data link at 1.1.1 behind which a product at 1.1.5 answers its device
 * descriptor read and the products 1.1.20 and 1.1.21 are in addressing mode.
 */
public class KnxCommunicationAndResetTest {

	/**
	 * 0x1105 is the individual address 1.1.5: area and line in the high byte's two nibbles, device
	 * in the low byte.
	 */
	private static final int ANSWERING = 0x1105;
	/**
	 * The addresses 1.1.20 and 1.1.21, which reply to the APCI 0x100 frame.
	 */
	private static final int[] IN_ADDRESSING_MODE = { 0x1114, 0x1115 };
	/**
	 * Returned in the property value answer; the serial number test compares the bytes it reads
	 * with this array.
	 */
	private static final byte[] SERIAL_NUMBER = { 0x00, 0x04, 0x41, 0x10, 0x22, 0x33 };

	/** The data frames the gateway sent on the bus. */
	private static final List<Object> sent = Collections.synchronizedList(new ArrayList<Object>());
	/**
	 * Kept so the class teardown can unregister the link the setup created.
	 */
	private static ServiceRegistration<?> link;

	@BeforeClass
	public static void standInDataLink() throws Exception {
		link = Program.knxDataLink((proxy, m, args) -> {
			switch (m.getName()) {
				// Every data request counts as sent, even one that answer() ignores; the proxy
				// goes along as the driver of the replies.
				case "dataRequest": answer(proxy, args[0]); return true;
				default: return Program.UNANSWERED;
			}
		});
	}

	@AfterClass
	public static void removeDataLink() {
		link.unregister();
	}

	/** The products behind the link answer as KNX devices do, through frame events. */
	private static void answer(final Object driver, final Object request) throws Exception {
		// Requests that are not cEMI data frames are neither recorded nor answered.
		if (!request.getClass().getSimpleName().equals("L_Data_cEMI")) {
			return;
		}
		// The frame is recorded before any reply is posted, so a test that inspects sent after a
		// call also sees the request that caused it.
		sent.add(request);
		final int apci = (Integer) Program.call(request, "getAPCI");
		final int destination = (Integer) Program.call(request, "getDestination");
		// Reads are answered only for ANSWERING; any other address, such as 0x1109 (1.1.9), stays
		// silent, which the tests use as the no-answer case.
		if (apci == 0x300 && destination == ANSWERING) {
			// device descriptor 0: mask version 0x0701
			receive(driver, ANSWERING, 0x1101, 0x340, new byte[] { 0x07, 0x01 });
		} else if (apci == 0x3D5 && destination == ANSWERING) {
			// a property value read: the request's object, property, count and start, then the value
			final byte[] asked = (byte[]) Program.call(request, "getDataLong");
			// copyOf keeps the read's first bytes and pads to 10, then bytes 4 to 9 are
			// overwritten with the serial number. A four-byte read [a,b,c,d] thus becomes
			// [a,b,c,d,00,04,41,10,22,33]; anything a longer read held past byte 4 is replaced.
			final byte[] data = java.util.Arrays.copyOf(asked, 10);
			System.arraycopy(SERIAL_NUMBER, 0, data, 4, 6);
			receive(driver, ANSWERING, 0x1101, 0x3D6, data);
		} else if (apci == 0x3DA && destination == ANSWERING) {
			// a network parameter read: the request's object type, property and test info, then the value
			final byte[] asked = (byte[]) Program.call(request, "getDataLong");
			// One zero byte is appended as the value, so a four-byte read comes back as five bytes
			// ending in 0.
			receive(driver, ANSWERING, 0x1101, 0x3DB, java.util.Arrays.copyOf(asked, asked.length + 1));
		} else if (apci == 0x100) {
			// Each address in addressing mode replies with APCI 0x140, target 0 and no data,
			// whatever the request's destination was.
			for (final int address : IN_ADDRESSING_MODE) {
				receive(driver, address, 0, 0x140, new byte[0]);
			}
		}
	}

	private static void receive(final Object driver, final int source, final int target, final int apci, final byte[] data)
			throws Exception {
		final Object frame = Program.type("com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI").getConstructor(int.class)
				.newInstance(0x29);
		Program.call(frame, "setSource", source);
		Program.call(frame, "setDestination", target);
		Program.call(frame, "setAPCI", apci);
		Program.call(frame, "setDataLong", data);
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("frame", frame);
		// The driver property names the data link that sent the request, so the reply is tied to
		// the link it came through.
		props.put("driver", driver);
		props.put("source", source);
		props.put("target", target);
		props.put("apci", apci);
		final Object event = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
				.newInstance("com/zalnoren/mbs/services/knx/layerData/FrameEvent", props);
		// postEvent delivers asynchronously; the reply can reach the service after dataRequest has
		// returned.
		Program.call(Program.service("org.osgi.service.event.EventAdmin"), "postEvent", event);
	}

	private static Object await(final String service) throws Exception {
		Object found = null;
		// Up to 150 lookups about 100 ms apart, roughly 15 s, before the test fails with the
		// service name.
		for (int i = 0; i < 150 && found == null; i++, Thread.sleep(100)) {
			found = Program.service(service);
		}
		assertNotNull(service + " not registered", found);
		return found;
	}

	private static Object address(final int address) throws Exception {
		// Builds an IndividualAddress reflectively from the packed int form used by the constants
		// above.
		return Program.type("com.welvera.easy.address.model.IndividualAddress").getConstructor(int.class).newInstance(address);
	}

	/**
	 * Returns the first master reset service whose profile and media properties both match, or
	 * fails the test with an AssertionError naming them.
	 */
	private static Object masterResetService(final String profile, final String media) throws Exception {
		final Object factory = await("com.welvera.txa100.easy.knx.product.MasterResetServiceFactory");
		for (final Object service : (Iterable<?>) Program.call(factory, "getMasterResetServices")) {
			if (profile.equals(Program.call(service, "getProfileProperty")) && media.equals(Program.call(service, "getMediaTypeProperty"))) {
				return service;
			}
		}
		throw new AssertionError("no " + profile + " " + media + " master reset service");
	}

	@Test
	public void anAnsweringAddressIsTakenAndASilentOneIsFree() throws Exception {
		final Object addresses = await("com.welvera.txa100.knx.communication.service.IndividualAddressService");
		// An address that answers the read must be reported taken, and the silent 1.1.9 must be
		// reported free.
		assertFalse((Boolean) Program.call(addresses, "isAddressAvailable", address(ANSWERING)));
		assertTrue((Boolean) Program.call(addresses, "isAddressAvailable", address(0x1109)));
	}

	@Test
	public void theSerialNumberOfAProductIsReadFromItsPropertyAndASilentOneFails() throws Exception {
		final Object reader = await("com.welvera.txa100.knx.communication.service.ProductSNReaderService");
		final Object sn = Program.call(reader, "readProductSerialNumber", address(ANSWERING));
		// The serial number read from ANSWERING must have exactly the bytes of SERIAL_NUMBER.
		assertTrue(java.util.Arrays.equals(SERIAL_NUMBER, (byte[]) Program.call(sn, "getBytes")));
		try {
			Program.call(reader, "readProductSerialNumber", address(0x1109));
			fail("a silent product gave a serial number");
		} catch (final InvocationTargetException e) {
			// Only the end of the cause's class name is checked, so a SerialNumberReaderException
			// from any package passes.
			assertTrue(e.getCause().getClass().getName(), e.getCause().getClass().getName().endsWith("SerialNumberReaderException"));
		}
	}

	@Test
	public void theTpProductsInAddressingModeAreEachFactoryReset() throws Exception {
		final Object tpSec = masterResetService("SEC", "TP");
		// sent is cleared just before the call, so only frames sent by this reset are examined.
		sent.clear();
		Program.call(tpSec, "factoryResetUnknownProducts");
		final Set<Integer> reset = new HashSet<Integer>();
		synchronized (sent) {
			for (final Object frame : sent) {
				// Frames with APCI 0x381 are collected by destination; a set ignores repeats to
				// the same product.
				if ((Integer) Program.call(frame, "getAPCI") == 0x381) {
					reset.add((Integer) Program.call(frame, "getDestination"));
				}
			}
		}
		// Exactly the two addressing-mode products must be reset: neither may be missed, and no
		// other address may be included.
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0x1114, 0x1115)), reset);
	}

	@Test
	public void aTpRestartWaitsForTheProductToAnswerAgain() throws Exception {
		final Object fec = masterResetService("FEC", "TP");
		sent.clear();
		// returns once the product answers its device descriptor read after the restart
		Program.call(fec, "restart", address(ANSWERING), null, null);
		final List<Integer> toTheProduct = new ArrayList<Integer>();
		synchronized (sent) {
			for (final Object frame : sent) {
				// Only frames to the product are kept, in the order they were sent.
				if ((Integer) Program.call(frame, "getDestination") == ANSWERING) {
					toTheProduct.add((Integer) Program.call(frame, "getAPCI"));
				}
			}
		}
		// Exactly two frames must reach the product: 0x380 first, then the device descriptor read
		// 0x300 that waits for it to answer again.
		assertEquals(java.util.Arrays.asList(0x380, 0x300), toTheProduct);
	}

	@Test
	public void anAddressedNetworkParameterReadTakesTheAnswerOfTheProductAsked() throws Exception {
		final Object communicator = await("com.welvera.txa100.knx.communication.communicator.KnxCommunicator");
		// throws when no answer is matched to the read
		Program.call(communicator, "networkParameterReadP2P", address(ANSWERING), 0, 11, new byte[] { 0x01 });
	}

	@Test
	public void nothingIsSentForAMissingFrame() throws Exception {
		final Object media = await("com.welvera.txa100.knx.system.KnxMediaService");
		// The media service reports the data link's own address 1.1.1.
		assertEquals("1.1.1", Program.call(media, "getPhysicalAddress").toString());
		sent.clear();
		// The (Object) cast passes one null frame; it must give false and put nothing on the link.
		assertFalse((Boolean) Program.call(media, "dataRequestOnDataLink", (Object) null));
		assertTrue(sent.isEmpty());
	}

	@Test
	public void anRfAddressIsNotWrittenWithoutASerialNumber() throws Exception {
		final Object addressing = await("com.welvera.txa100.easy.knx.rf.RfAddressingService");
		try {
			// A null serial number must be refused with the MEDIA_ERROR exception code, whatever
			// the target address.
			Program.call(addressing, "writeIndividualAddress", null, address(0x1501));
			fail("an RF address was written to no product");
		} catch (final InvocationTargetException e) {
			assertEquals("MEDIA_ERROR", Program.call(e.getCause(), "getExceptionCode").toString());
		}
	}

	@Test
	public void theRfSideRefusesToWorkWithoutACoupler() throws Exception {
		final Object coupler = await("com.welvera.txa100.knx.communication.coupler.KnxCouplerService");
		final Object sn = Program.type("com.welvera.easy.product.model.SerialNumber").getConstructor(byte[].class)
				.newInstance(new byte[] { 0, 1, 2, 3, 4, 5 });
		try {
			// Without a coupler, the DoA command must fail with exactly KnxCouplerException, not a
			// subclass.
			Program.call(coupler, "writeDoACommand", (byte) -20, sn, address(0x1501));
			fail("a DoA command went out without a coupler");
		} catch (final InvocationTargetException e) {
			assertEquals("com.welvera.easy.dao.coupler.exception.KnxCouplerException", e.getCause().getClass().getName());
		}
		final Object factory = await("com.welvera.txa100.easy.knx.product.MasterResetServiceFactory");
		try {
			// The RF master reset service must fail with the COUPLER_ERROR code when asked for
			// product information without a coupler.
			Program.call(Program.call(factory, "getRfMasterResetService"), "readProductInformation");
			fail("pin codes were listened to without a coupler");
		} catch (final InvocationTargetException e) {
			assertEquals("COUPLER_ERROR", Program.call(e.getCause(), "getExceptionCode").toString());
		}
	}
}
