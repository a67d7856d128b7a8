package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSimpleAVControl;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @see com.zalnoren.mbs.services.zwave.commandclasses.CCSimpleAVControl
 */
@CommandClass(CCSimpleAVControl.COMMAND_CLASS_SIMPLE_AV_CONTROL)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Simple AV Control")
@PlaceHolder(false)
@LogSource
public class SimpleAVControlInfo extends TZWaveCommandClass implements
		ClassInfoProvider, CCSimpleAVControl {

	/** Trace/debug console logging support for private use. */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			SimpleAVControlInfo.class);

	private static final int VERSION = 1;

	private byte[] supportedAVCommands;

	/**
	 * 
	 * @param ctrl
	 *            the zwave controller
	 * @param dev
	 *            the zwave device
	 * @param instance
	 *            the instance
	 * @param isSecure
	 *            if secure
	 */
	public SimpleAVControlInfo(final ZWaveCtrl ctrl, final ZWaveDev dev,
			final int instance, final boolean isSecure) {
		super(ctrl, dev.zwdev, instance, isSecure);
	}

	/**
	 * @return the cached supported av commands
	 */
	public byte[] getCachedSupportedAVCommands() {
		// Returns a fresh copy so callers cannot change the cache; null means the cache was never
		// filled or held only zero bytes.
		byte[] supportedAVCommandsCachedCopy = null;
		if (this.supportedAVCommands != null) {
			supportedAVCommandsCachedCopy = new byte[this.supportedAVCommands.length];
			System.arraycopy(this.supportedAVCommands, 0,
					supportedAVCommandsCachedCopy, 0,
					this.supportedAVCommands.length);
		}
		return supportedAVCommandsCachedCopy;
	}

	/**
	 * @see ClassInfoProvider#fillCache()
	 */
	public boolean fillCache() throws IOException {
		// The device is queried only while the cache is empty; once filled, later calls return
		// false and send nothing.
		boolean result = this.supportedAVCommands == null;
		if (result) {
			int reportsNumber = this.getReportsNumber();
			byte[] tmp = this.getSupportedAVCommands(reportsNumber);
			// remove zero bytes from the end
			this.supportedAVCommands = removeZeroBytesInEnd(tmp);
		}
		return result;
	}

	/**
	 * @see ClassInfoProvider#store(java.io.OutputStream)
	 */
	public void store(OutputStream os) throws IOException {
		// Layout: int version, boolean presence flag, then int length and that many bytes. restore
		// reads this same order, so both methods must change together.
		PDataStream.writeInt(VERSION, os);

		boolean has = this.supportedAVCommands != null;
		PDataStream.writeBoolean(has, os);
		if (has) {
			PDataStream.writeInt(this.supportedAVCommands.length, os);
			for (int i = 0; i < this.supportedAVCommands.length; i++) {
				PDataStream.writeByte(this.supportedAVCommands[i], os);
			}
		}
	}

	/**
	 * @see ClassInfoProvider#restore(java.io.InputStream)
	 */
	public void restore(InputStream is) throws IOException {
		int version = PDataStream.readInt(is);
		// Any other version is rejected rather than guessed at, so a change to the layout must
		// raise VERSION.
		if (version == VERSION) {
			boolean has = PDataStream.readBoolean(is);
			if (has) {
				int len = PDataStream.readInt(is);
				// A negative stored length makes this allocation throw NegativeArraySizeException,
				// not IOException.
				this.supportedAVCommands = new byte[len];
				for (int i = 0; i < this.supportedAVCommands.length; i++) {
					this.supportedAVCommands[i] = PDataStream.readByte(is);
				}
			}
		} else {
			throw new IOException("Unsupported data version.");
		}
	}

	/**
	 * @see ClassInfoProvider#toString(java.lang.StringBuffer)
	 */
	public StringBuffer toString(StringBuffer sb) {
		sb.append("\tSupported AV Control Commands:\t").append(
				(this.supportedAVCommands != null) ? Util
						.printBits(this.supportedAVCommands) : "Not Available.")
				.append("\r\n");
		return sb;
	}

	/**
	 * @see ClassInfoProvider#getCommandClass()
	 */
	public int getCommandClass() {
		return COMMAND_CLASS_SIMPLE_AV_CONTROL;
	}

	/**
	 * @see ClassInfoProvider#resetFailCounter()
	 */
	public void resetFailCounter() {
		fic.resetCounters();
	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.commandclasses.CCSimpleAVControl
	 *      #setCommands(byte, int, int, int[])
	 */
	public void setCommands(byte seqNumb, int keyAttr, int itemId,
			int[] commands) throws IOException {
		// A null command list sends nothing; an empty array still sends the four header bytes.
		if (commands == null) {
			return;
		}
		byte[] data = new byte[4 + 2 * commands.length];
		// set parameters:
		data[0] = seqNumb;
		// Only the low three bits of keyAttr are sent. The item id goes high byte first, so 0x1234
		// becomes 0x12, 0x34.
		data[1] = (byte) (keyAttr & 7);
		data[2] = (byte) ((itemId & 65280) >> 8);
		data[3] = (byte) (itemId & 255);
		// i moves two slots per pass (once in the header, once in the body) while p moves one
		// command. Command 0x0102 fills two bytes, 0x01 then 0x02.
		for (int i = 0, p = 0; i < commands.length * 2; i++) {
			data[4 + i] = (byte) ((commands[p] & 65280) >> 8);
			// zwave stored in big-endian format
			data[4 + (++i)] = (byte) (commands[p] & 255);
			p++;
		}

		this.sendMayBeMultiChannel(COMMAND_CLASS_SIMPLE_AV_CONTROL, 1, data, null);
	}

	/**
	 * @return teh reports number
	 * @throws IOException
	 *             if fails
	 */
	public int getReportsNumber() throws IOException {

		ZWaveMessage[] resp = new ZWaveMessage[1];

		// each class must implement the way it will be sent using the
		// send and also the way it will be received.
		this.sendMayBeMultiChannel(COMMAND_CLASS_SIMPLE_AV_CONTROL, 2, null, resp);
		// Only a report with command 3 from this node counts; anything else is passed on and
		// becomes the thrown exception.
		if (this.checkExpectedReport(COMMAND_CLASS_SIMPLE_AV_CONTROL, 3, resp[0])) {
			byte[] params = resp[0].getParameters();
					if (logger.enabled) {
						logger.trace_debug_new(
								"SimpleAVControlInfo.java",
								190,
								4,
								"reportsNumber= %d", new Object[]{params[0]});
					}

			// The count is a signed byte, so a value above 127 comes out negative, and
			// getSupportedAVCommands rejects it.
			return params[0];
		}
		throw this.handleUnexpectedMessageAndException(resp[0]);
	}

	/**
	 * @param reportsNumber
	 *            the reports number
	 * @return teh supported av commands
	 * @throws IOException
	 *             if fails
	 */
	public byte[] getSupportedAVCommands(int reportsNumber) throws IOException {

		if (reportsNumber < 0) {
			throw new IOException(this.getNodeInfo()
					+ "Invalid reports number: " + reportsNumber);
		}
		// Each report fills a fixed 45-byte slot. For 2 reports the buffer holds 90 bytes, and
		// report 2 starts at offset 45.
		byte[] finalRes = new byte[reportsNumber * 45];
		int finalResCurrIndx;
		byte[] res;
		int trials;

		int receivedBitmaskCount = 0;

		ZWaveMessage[] resp = new ZWaveMessage[1];

		// Index i is an int and is sent to the device as a single byte.
		for (int i = 1; i <= reportsNumber; i++) {
			trials = 0;
			// Each report gets up to five tries. IOExceptions and malformed or foreign replies
			// only use up a try.
			while (trials++ < 5) {
				try {

					this.sendMayBeMultiChannel(COMMAND_CLASS_SIMPLE_AV_CONTROL, 4, new byte[]{(byte) i}, resp);
					if (this.checkExpectedReport(COMMAND_CLASS_SIMPLE_AV_CONTROL, 5, resp[0])) {
						
						res = resp[0].getParameters();
						
						// The first byte is the report's own index and must be in
						// 1..reportsNumber, or the slot offset below would fall outside the
						// buffer.
						if ((res == null) || (res.length < 1) || (res[0] < 1)
								|| (res[0] > reportsNumber)) {
							// malformed report, request it again
							continue;
						}
						finalResCurrIndx = ((res[0] - 1) * 45);
						// The copy is clipped to the end of the buffer, so a long last report
						// cannot overflow; a report longer than 45 bytes can spill into the next
						// slot.
						System.arraycopy(res, 1, finalRes, finalResCurrIndx,
								Math.min(res.length - 1, finalRes.length
										- finalResCurrIndx));
						// This counts successes, not distinct indices, so the same report received
						// twice is counted twice.
						receivedBitmaskCount++;
						break;
					}

					// either encapsulated message or another message
					// which this class is not interested in
					this.handleUnexpectedMessage(resp[0]);

				} catch (IOException ioe) {
					// ignore io exception
				}
			} // end while
		} // end for for each reports 

		// With zero reports this returns an empty array without contacting the device for masks.
		if (receivedBitmaskCount == reportsNumber) {
			if (logger.enabled) {
				logger.trace_debug_new(
						"SimpleAVControlInfo.java",
						236,
						5,
						"END OK", new Object[0]);
			}
			return finalRes;
		}
		// A partial result throws, and the message carries the bytes gathered so far for
		// diagnosis.
		if ((receivedBitmaskCount < reportsNumber) && (receivedBitmaskCount != 0)) {
			String msg = this.getNodeInfo()
					+ "Not all expected count of responses received. Expected: "
					+ reportsNumber + ", Real: " + receivedBitmaskCount
					+ ", Partial result: " + Util.printBits(finalRes);
			if (logger.enabled) {
				logger.trace_debug_new(
						"SimpleAVControlInfo.java",
						248,
						5,
						msg, new Object[0]);
			}

			throw new IOException(msg);
		}

		if (logger.enabled) {
			logger.trace_debug_new(
					"SimpleAVControlInfo.java",
					252,
					5,
					"No response received from device.", new Object[0]);
		}
				
		throw new IOException(this.getNodeInfo() + "No response received from device.");
	}

	/**
	 * @return the supported av commands
	 * @throws IOException
	 *             if fails
	 */
	public byte[] getSupportedAVCommands() throws IOException {
		int repNumb = getReportsNumber();
		return this.getSupportedAVCommands(repNumb);
	}

	/**
	 * @param avcommands
	 *            the av commands
	 * @return the byte array
	 */
	public byte[] removeZeroBytesInEnd(byte[] avcommands) {
		// Null, empty and all-zero input all give null, never an empty array.
		if ((avcommands == null) || (avcommands.length == 0)) {
			return null;
		}

		int indx = avcommands.length - 1;
		while ((indx >= 0) && (avcommands[indx] == 0)) {
			indx--;
		}
		int length = indx + 1;
		if (length == 0) {
			return null;
		}
		byte[] res = new byte[length];
		System.arraycopy(avcommands, 0, res, 0, length);
		return res;
	}

	/**
	 * @param bitMask
	 *            the bit mask
	 * @return the parsed av commands
	 */
	public int[] parseSupportedAVCommands(byte[] bitMask) {
		// Throws on null input. Bit j of byte i means command i*8+j+1, so byte 0 with value 0x05
		// gives commands 1 and 3.
		int tmp[] = new int[bitMask.length * 8];
		int indx = 0;
		for (int i = 0; i < bitMask.length; i++) {
			for (int j = 0; j < 8; j++) {
				if ((bitMask[i] & (0x01 << j)) != 0) {
					// command is supported
					tmp[indx++] = i * 8 + j + 1;
				}
			}
		}
		int[] res = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
		return res;
	}

}
