/*
 * Exercises the KNX stack at run time through Program and reflection. A group write from the
 * multicast service is written as a cEMI frame, compared byte for byte, and read back through the
 * message-code lookup. A connected-mode service is fed one data frame twice, through a proxy data
 * link that records the TPCI of each frame it is asked to send. Three datapoint types are then
 * checked for their encoding and their named values. Every class and method is looked up by name,
 * so a rename fails here with a reflection exception rather than at compile time.
 */
package com.zalnoren.mbs.services.knx.cemi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import bundle.Program;

/** KNX group telegrams as the multicast service builds them (part 478), written and read as cEMI frames. */
public class GroupFrameTest {

	/**
	 * The same value is passed to write, getSize and read, so all three work with one setting; the
	 * round trip only holds while they agree on it.
	 */
	private static final int CEMI = 1025;

	@Test
	public void writesAndReadsAGroupWrite() throws Exception {
		// The class is loaded by name and A_GroupValue_Write is invoked with a null target, so it
		// must stay static; its arguments are the address, 3, 1 and false.
		final Class<?> multicast = Program.type("com.zalnoren.mbs.services.knx.layerApp.MulticastService");
		// switch on 1/2/3 (group address 0x0A03), low priority, no ack
		final Object frame = multicast.getMethod("A_GroupValue_Write", int.class, int.class, int.class, boolean.class)
				.invoke(null, 0x0A03, 3, 1, false);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write is looked up on the frame's runtime class, so that class must expose it publicly
		// with exactly (OutputStream, int).
		frame.getClass().getMethod("write", OutputStream.class, int.class).invoke(frame, out, CEMI);
		final byte[] bytes = out.toByteArray();
		// The whole encoded frame is compared at once, so a change to any header, address or data
		// byte breaks this test.
		assertArrayEquals(new byte[] { 0x11, 0x00, (byte) 0x9C, (byte) 0xE0, 0x00, 0x00, 0x0A, 0x03, 0x01, 0x00, (byte) 0x81 }, bytes);
		// getSize must report the length write actually produced, here 11 bytes.
		assertEquals(bytes.length, Program.call(frame, "getSize", CEMI));

		final Class<?> cemi = Program.type("com.zalnoren.mbs.services.knx.cemi.cEMI");
		// The first byte picks the frame class; the & 0xFF keeps a byte of 0x80 or more from
		// turning into a negative code.
		final Object read = cemi.getMethod("getInstanceByCode", int.class).invoke(null, bytes[0] & 0xFF);
		// The stream starts at offset 1, after the message code already used to pick the class, so
		// read must not expect that byte again.
		cemi.getMethod("read", InputStream.class, int.class).invoke(read, new ByteArrayInputStream(bytes, 1, bytes.length - 1), CEMI);
		assertEquals(0x0A03, Program.call(read, "getDestination"));
		// isDAF true marks 0x0A03 as a group address rather than an individual one.
		assertEquals(Boolean.TRUE, Program.call(read, "isDAF"));
		assertEquals(0x81, Program.call(read, "getAPCI"));
		// The value 1 given to A_GroupValue_Write comes back through getDataShort.
		assertEquals(1, Program.call(read, "getDataShort"));
		// 0x0A03 is 00001 010 00000011 in binary: main group 1 in the top five bits, middle group
		// 2 in the next three, sub group 3 in the low byte, joined with '/'.
		assertEquals("1/2/3", Program.type("com.zalnoren.mbs.services.knx.KnxUtil")
				.getMethod("toString", int.class, int.class, char.class, boolean.class).invoke(null, 0x0A03, 3, '/', true));
	}

	/** Our ACK of a connected data frame is lost, so the device repeats the frame: it is acknowledged again. */
	@Test
	public void aRepeatedConnectedFrameIsAcknowledgedAgain() throws Exception {
		// Records the TPCI of every frame the service asks the link to send, in call order; the
		// list is synchronized so it can be filled from whatever thread calls the link.
		final List<Object> sent = Collections.synchronizedList(new ArrayList<Object>());
		final Object link = Program.implement("com.zalnoren.mbs.services.knx.layerData.DataLink", (proxy, m, args) -> {
			if (m.getName().equals("dataRequest")) {
				sent.add(Program.call(args[0], "getTPCI"));
			}
			// hashCode gets an identity hash so the proxy can be kept in hash collections. Every
			// method with a boolean result, equals included, answers TRUE. Every other method
			// returns null.
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getReturnType() == boolean.class ? Boolean.TRUE : null;
		});
		final Object service = Program.type("com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService")
				.getConstructor(Program.type("com.zalnoren.mbs.services.knx.layerData.DataLink")).newInstance(link);
		// Opening the connection to 0x1105 sends the connect frame, which is the first entry,
		// 0x80, in the expected list.
		Program.call(service, "openConnection", 0x1105);
		final Object frame = Program.type("com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI").getConstructor(int.class).newInstance(0x29);
		// The frame comes from the peer 0x1105, to 0x1101.
		Program.call(frame, "setSource", 0x1105);
		Program.call(frame, "setDestination", 0x1101);
		// Sequence number 0 here is the number both ACKs must carry.
		Program.call(frame, "setTPCI", 0x40, 0);
		Program.call(frame, "setAPCI", 0x3D6);
		// The same object is handed in both times, so the repeat has an identical sequence number
		// and identical addresses.
		for (int i = 0; i < 2; i++) {
			service.getClass().getMethod("handleEvent", Program.type("com.zalnoren.mbs.services.knx.cemi.cEMI")).invoke(service, frame);
		}
		// connect, then an ACK of sequence number 0 for the frame and again for its repeat
		assertEquals(Arrays.<Object>asList(0x80, 0xC2, 0xC2), sent);
	}

	@Test
	public void hasNoFrameForAnUnknownMessageCode() throws Exception {
		// 0x2B (bus monitor indication) is not a frame type the stack reads
		assertNull(Program.type("com.zalnoren.mbs.services.knx.cemi.cEMI").getMethod("getInstanceByCode", int.class).invoke(null, 0x2B));
	}

	@Test
	public void smallNegativeTwoByteFloatIsSentAsZero() throws Exception {
		// -0.004 rounds to mantissa 0: the PDU is 0x00 0x00, not the sign bit alone (which reads -20.48)
		final Object dpt = Program.type("com.zalnoren.mbs.services.knx.dpt.DPT2ByteFloatValue").getConstructor(float.class)
				.newInstance(-0.004f);
		assertArrayEquals(new byte[] { 0x00, 0x00 }, (byte[]) Program.call(dpt, "getPDU"));
		// getValue decodes the PDU again; the 0.01 tolerance accepts 0 and -0.0 alike.
		assertEquals(0f, ((Float) Program.call(dpt, "getValue")).floatValue(), 0.01f);
	}

	@Test
	public void twoByteUnsignedIsSentHighByteFirst() throws Exception {
		final Object dpt = Program.type("com.zalnoren.mbs.services.knx.dpt.UINT16").getConstructor(int.class).newInstance(0x1234);
		// 0x1234 is laid out high byte first, 0x12 then 0x34.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, (byte[]) Program.call(dpt, "getPDU"));
		Program.call(dpt, "setPDU", new byte[] { 0x01, 0x00 });
		// setPDU reads the same order back: 0x01 0x00 is 1 * 256 + 0 = 256.
		assertEquals(256, Program.call(dpt, "getValue"));
	}

	@Test
	public void windowDoorStatesAreClosedAndOpen() throws Exception {
		final Class<?> type = Program.type("com.zalnoren.mbs.services.knx.dpt.DatapointType");
		// getValues maps each state name of DPT_WINDOW_DOOR to its boolean as a string, so the
		// lookups below go by name and compare against strings, not Booleans.
		final Map<?, ?> values = (Map<?, ?>) Program.type("com.zalnoren.mbs.services.knx.dpt.DPTUtility")
				.getMethod("getValues", type).invoke(null, type.getField("DPT_WINDOW_DOOR").get(null));
		assertEquals("false", values.get("closed"));
		assertEquals("true", values.get("open"));
	}
}
