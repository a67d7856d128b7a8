package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.KnxUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cEMI L_Data frame (message codes 0x11 req, 0x29 ind, 0x2E con) with its transport (TPCI)
 * and application (APCI, data) parts.
 * <p>
 * Layout after the message code: additional information, control field 1, control field 2,
 * source, destination, length, TPDU. A data TPDU is the TPCI byte carrying the APCI's two upper
 * bits, the APCI's lower byte (whose low 6 bits are the short data) and the long data; a control
 * TPDU (TPCI bit 7 set: connect, disconnect, ACK, NAK) is the TPCI byte alone.
 */
public class L_Data_cEMI extends L_Data_Common {

	/**
	 * A zero-length array has nothing to change, so every frame without long data shares this one.
	 */
	private static final byte[] NO_DATA = new byte[0];

	/** TPCI: for data frames without the APCI bits, for control frames the whole byte. */
	private int tpci;
	/** 10 bit APCI including the short data bits. */
	private int apci;
	private byte[] dataLong = NO_DATA;

	/**
	 * @param messageCode the message code
	 */
	public L_Data_cEMI(int messageCode) {
		super(messageCode);
	}

	/** @return whether the TPDU is a control frame (no APCI) */
	private boolean isControl() {
		return (this.tpci & 0x80) != 0;
	}

	public int getTPCI() {
		return this.tpci;
	}

	/**
	 * @param tpci the TPCI byte (sequence number included)
	 * @return false when the value does not fit in a byte
	 */
	public boolean setTPCI(int tpci) {
		if ((tpci & ~0xFF) != 0) {
			return false;
		}
		// For a data TPDU, the low two bits are cleared because write fills them with the APCI's
		// upper bits. A control TPCI is kept whole.
		this.tpci = (tpci & 0x80) != 0 ? tpci : tpci & 0xFC;
		return true;
	}

	/**
	 * @param code the TPCI code (0x40 numbered data, 0xC2 ACK, 0xC3 NAK, ...)
	 * @param seq the sequence number, 0..15
	 * @return false when the code does not fit in a byte
	 */
	public boolean setTPCI(int code, int seq) {
		// The sequence goes into bits 2 to 5; for example, code 0xC2 with sequence 5 gives 0xD6,
		// which reads back as code 0xC2 and sequence 5.
		return setTPCI((code & ~0x3C) | ((seq & 0xF) << 2));
	}

	/** @return the TPCI without its sequence number */
	public int getTPCICode() {
		// Masking with 0xC3 removes the sequence bits.
		return this.tpci & 0xC3;
	}

	/** @return the TPCI sequence number */
	public int getTPCISeq() {
		return (this.tpci >> 2) & 0xF;
	}

	public int getAPCI() {
		return this.apci;
	}

	/**
	 * @param apci the 10 bit APCI (replacing the short data bits too)
	 * @return false when the value does not fit in 10 bits
	 */
	public boolean setAPCI(int apci) {
		// Rejects anything above 0x3FF.
		if ((apci & ~0x3FF) != 0) {
			return false;
		}
		this.apci = apci;
		return true;
	}

	/** @return the 6 data bits of the APCI */
	public int getDataShort() {
		return this.apci & 0x3F;
	}

	/** @param data the 6 data bits of the APCI */
	public void setDataShort(int data) {
		// Keeps the APCI's upper 4 bits; for example, APCI 0x080 with data 1 gives 0x081.
		this.apci = (this.apci & 0x3C0) | (data & 0x3F);
	}

	/** @return the data after the APCI (empty when there is none) */
	public byte[] getDataLong() {
		return this.dataLong;
	}

	/** @param data the data after the APCI */
	public void setDataLong(byte[] data) {
		this.dataLong = data == null ? NO_DATA : data.clone();
	}

	/** @return the length field: 0 for a control frame, else 1 plus the long data length */
	public int getFrameLength() {
		// Counts the APCI low byte and the long data, not the TPCI byte; for example, 2 bytes of
		// long data give 3.
		return isControl() ? 0 : 1 + this.dataLong.length;
	}

	@Override
	public int getSize(int emiType) {
		// Message code, additional information, 7 header bytes (two control fields, source,
		// destination, length), then the TPDU. Without additional information and with 2 data
		// bytes: 1 + 1 + 7 + 4 = 13.
		return 1 + getAdditionalInfoSize() + 7 + (isControl() ? 1 : 2 + this.dataLong.length);
	}

	@Override
	public void read(InputStream in, int emiType) throws IOException {
		readAdditionalInfo(in);
		int c1 = readByte(in);
		int c2 = readByte(in);
		// In control field 1, a cleared bit means extended frame, repeat and system broadcast;
		// write uses the same inverted sense.
		this.extendedFrame = (c1 & 0x80) == 0;
		this.repeatOnError = (c1 & 0x20) == 0;
		this.systemBroadcast = (c1 & 0x10) == 0;
		this.priority = (c1 >> 2) & 0x3;
		this.ackRequested = (c1 & 0x02) != 0;
		this.confirmError = (c1 & 0x01) != 0;
		this.daf = (c2 & 0x80) != 0;
		this.hopCount = (c2 >> 4) & 0x7;
		this.eff = c2 & 0xF;
		// Java evaluates operands left to right, so the high byte is read first.
		this.source = (readByte(in) << 8) | readByte(in);
		this.destination = (readByte(in) << 8) | readByte(in);
		int len = readByte(in);
		int t = readByte(in);
		// A control TPDU has no APCI byte after the TPCI, and its length field is not used.
		if ((t & 0x80) != 0) {
			this.tpci = t;
			this.apci = 0;
			this.dataLong = NO_DATA;
		} else {
			this.tpci = t & 0xFC;
			this.apci = ((t & 0x3) << 8) | readByte(in);
			// The length counts the APCI low byte, so the long data is len - 1 bytes; len 0 or 1
			// gives none.
			this.dataLong = len > 1 ? readBytes(in, len - 1) : NO_DATA;
		}
	}

	@Override
	public void write(OutputStream out, int emiType) throws IOException {
		out.write(this.messageCode);
		writeAdditionalInfo(out);
		// Priority is at most 3, since setPriority and read both keep it to 2 bits.
		out.write((this.extendedFrame ? 0 : 0x80) | (this.repeatOnError ? 0 : 0x20) | (this.systemBroadcast ? 0 : 0x10)
				| (this.priority << 2) | (this.ackRequested ? 0x02 : 0) | (this.confirmError ? 0x01 : 0));
		// Hop count (at most 7) and extended frame format (at most 15) fit their fields because
		// the setters and read mask them.
		out.write((this.daf ? 0x80 : 0) | (this.hopCount << 4) | this.eff);
		out.write(this.source >> 8);
		out.write(this.source & 0xFF);
		out.write(this.destination >> 8);
		out.write(this.destination & 0xFF);
		out.write(getFrameLength());
		if (isControl()) {
			out.write(this.tpci);
		} else {
			// The APCI's bits 9 and 8 go into the TPCI's low two bits, which setTPCI and read keep
			// clear.
			out.write(this.tpci | (this.apci >> 8));
			out.write(this.apci & 0xFF);
			out.write(this.dataLong);
		}
	}

	/** Clears the frame back to its defaults; the message code stays. */
	public void reset() {
		// The message code is not touched.
		resetCommon();
		this.tpci = 0;
		this.apci = 0;
		this.dataLong = NO_DATA;
	}

	/**
	 * Copies every field but the message code from another frame.
	 *
	 * @param source the frame to copy
	 */
	public void copy(L_Data_cEMI source) {
		// The additional information and the long data array are shared with the source, not
		// copied. setDataLong installs a new array, so a later set on one frame leaves the other
		// unchanged.
		this.additionalInfo = source.additionalInfo;
		this.priority = source.priority;
		this.extendedFrame = source.extendedFrame;
		this.repeatOnError = source.repeatOnError;
		this.systemBroadcast = source.systemBroadcast;
		this.ackRequested = source.ackRequested;
		this.confirmError = source.confirmError;
		this.daf = source.daf;
		this.hopCount = source.hopCount;
		this.eff = source.eff;
		this.source = source.source;
		this.destination = source.destination;
		this.tpci = source.tpci;
		this.apci = source.apci;
		this.dataLong = source.dataLong;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(80);
		sb.append("L_Data_cEMI[mc=0x").append(Integer.toHexString(this.messageCode));
		sb.append(", src=").append(KnxUtil.toString(this.source, 3, '.', false));
		// A group destination is shown as a/b/c, an individual one as a.b.c; for example, 0x0A03
		// with DAF set gives "1/2/3".
		sb.append(", dst=").append(KnxUtil.toString(this.destination, 3, this.daf ? '/' : '.', this.daf));
		sb.append(", prio=").append(this.priority);
		sb.append(", tpci=0x").append(Integer.toHexString(this.tpci));
		// A control frame has no APCI or data to show.
		if (!isControl()) {
			sb.append(", apci=0x").append(Integer.toHexString(this.apci));
			sb.append(", data=").append(KnxUtil.toHex(this.dataLong));
		}
		return sb.append(']').toString();
	}
}
