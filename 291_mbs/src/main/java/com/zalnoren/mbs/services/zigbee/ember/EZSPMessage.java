/*
 * Parses and builds EZSP frames made of a sequence byte, a frame control field, a frame identifier
 * and a payload, in one of three layouts chosen by protocol version. Below version 5 the header is
 * three bytes. From 5 to 7 it is five bytes with 0xFF at offset 2, though a 5–7 packet without
 * that marker is still read in the short form. From 8 on, both fields are 16 bits. The byte-array
 * constructor decodes received data and keeps the raw array, while the field constructor builds an
 * outgoing frame that getData packs once and caches; IsValid and FrameIdentifier inspect raw
 * packets by the same version rules without building an object.
 */
package com.zalnoren.mbs.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

/**
 * EZSP Message which represents a header with frame information and payload.
 * 
 */
public class EZSPMessage implements Message {
	/**
	 * Signed byte, so getSequenceNumber widens 0x80 to -128.
	 */
	protected byte sequenceNumber;
	protected int frameControlNumber;
	protected int frameIdentifier;
	protected byte[] payload;
	/**
	 * Wire form of the message: the received array after parsing, or null after the field
	 * constructor until getData packs it once.
	 */
	private byte[] packedMessage;
	private byte protocolVersion;

	public EZSPMessage(byte[] packet, byte protocolVersion) {
		int index;
		if (packet == null) {
			throw new IllegalArgumentException("Raw data is null!");
		} else if (packet.length < 3) {
			throw new IllegalArgumentException(
					"Raw data has less than 3 bytes length!");
		} else {
			this.sequenceNumber = packet[0];
			this.protocolVersion = protocolVersion;
			packedMessage = packet;

			// The short form is used for every pre-5 packet and for a 5–7 packet whose third byte
			// is not 0xFF; e.g. version 6 with bytes {7, 0x80, 0x45} gives control 0x80, id 0x45
			// and no payload.
			if ((protocolVersion < EmberConstants.EZSP_VERSION_5)
					|| ((protocolVersion < EmberConstants.EZSP_VERSION_8) && ((packet[2] & 0xff) != 255))) {
				index = 3;
				this.frameControlNumber = packet[1] & 0xff;
				this.frameIdentifier = packet[2] & 0xff;
			} else {
				if (protocolVersion < EmberConstants.EZSP_VERSION_8) {
					// Extended 5–7 form skips the 0xFF marker; e.g. {7, 0x80, 0xFF, 0x01, 0x45}
					// gives control 0x80 + (0x01 << 8) = 0x180 and id 0x45.
					index = 5;
					this.frameControlNumber = (packet[1] & 0xff)
							+ ((packet[3] & 0xff) << 8);
					this.frameIdentifier = packet[4] & 0xff;
				} else {
					// Version 8 reads control from offsets 1–2 and id from 3–4 through EmberUtils,
					// so the packet needs at least five bytes, which IsValid checks.
					index = 5;
					this.frameControlNumber = EmberUtils
							.read16BitLitlleEndian(packet, 1);
					this.frameIdentifier = EmberUtils.read16BitLitlleEndian(
							packet, 3);
				}
			}

			// A header-only packet leaves payload null; getPayload later turns that into an empty
			// array.
			if (packet.length > index) {
				this.payload = new byte[packet.length - index];
				System.arraycopy(packet, index, this.payload, 0,
						this.payload.length);
			}
		}
	}

	public EZSPMessage(byte sequenceNumber, int frameControl,
			int frameIdentifier, byte[] payload, byte protocolVersion) {
		this.sequenceNumber = sequenceNumber;
		this.frameControlNumber = frameControl;
		this.frameIdentifier = frameIdentifier;
		this.payload = payload;
		this.packedMessage = null;
		this.protocolVersion = protocolVersion;
	}

	public int getSequenceNumber() {
		return this.sequenceNumber;
	}

	public int getFrameControlNumber() {
		return this.frameControlNumber;
	}

	public int getFrameIdentifier() {
		return this.frameIdentifier;
	}

	/**
	 * Replaces a null payload with an empty array on first call and returns the stored array
	 * itself.
	 */
	public byte[] getPayload() {
		if (this.payload == null) {
			this.payload = new byte[0];
		}
		return this.payload;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.zigbee.driver.Message#getData()
	 */
	public byte[] getData() {
		// A parsed message returns its original packet unchanged; only field-built messages are
		// packed here, and only once.
		if (this.packedMessage == null) {
			// The 5–7 and version 8 layouts both use five header bytes.
			int index = protocolVersion < EmberConstants.EZSP_VERSION_5 ? 3 : 5;
			if (this.payload == null) {
				this.packedMessage = new byte[index];
			} else {
				this.packedMessage = new byte[index + this.payload.length];
				System.arraycopy(this.payload, 0, this.packedMessage, index,
						this.payload.length);
			}
			if (protocolVersion < EmberConstants.EZSP_VERSION_5) {
				this.packedMessage[0] = this.sequenceNumber;
				this.packedMessage[1] = (byte) (this.frameControlNumber & 0xff);
				this.packedMessage[2] = (byte) (this.frameIdentifier & 0xff);
			} else if (protocolVersion < EmberConstants.EZSP_VERSION_8) {
				this.packedMessage[0] = this.sequenceNumber;
				this.packedMessage[1] = (byte) (this.frameControlNumber & 0xff);
				// Writes the 0xFF marker every time, so field-built 5–7 frames always use the
				// extended form, which the parser reads back the same way.
				this.packedMessage[2] = (byte) 0xff;
				this.packedMessage[3] = (byte) (this.frameControlNumber >>> 8);
				this.packedMessage[4] = (byte) (this.frameIdentifier & 0xff);
			} else {
				this.packedMessage[0] = this.sequenceNumber;
				EmberUtils.write16BitLitlleEndian(this.frameControlNumber,
						this.packedMessage, 1);
				// Forces bit 0 of offset 2 to 1, the bit pattern IsValid requires at that offset
				// for version 8 packets.
				this.packedMessage[2] = (byte) (this.packedMessage[2] | 0x01);
				EmberUtils.write16BitLitlleEndian(this.frameIdentifier,
						this.packedMessage, 3);
			}
		}
		return this.packedMessage;
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder(120).append("EZSP Message: ");
		sb.append("\n");
		sb.append("\tSequence Number: ");
		sb.append(this.sequenceNumber);
		sb.append("\n");
		sb.append("\tFrameControl: 0x");
		sb.append(ByteUtils.toHexString(this.frameControlNumber));
		sb.append("\n");
		sb.append("\tFrameId: ");
		// The payload is fetched through getPayload, so a null payload prints as empty and is
		// replaced by an empty array as a side effect.
		sb.append(EmberUtils.getFrameIdStr(this.frameIdentifier));
		sb.append("\n");
		sb.append("\tPayload: ");
		sb.append(ByteUtils.bytesToHexString(getPayload()));
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Checks if the raw packet can be parsed as EZSPMessage
	 * 
	 * @param packet
	 * @param protocolVersion
	 * @return true if the packet represents valid EZSPMessage, false otherwise
	 */
	public static boolean IsValid(byte[] packet, byte protocolVersion) {
		boolean isValid = false;
		if (packet == null || packet.length < 3) {
			isValid = false;
		} else if ((protocolVersion < EmberConstants.EZSP_VERSION_5)
				|| ((protocolVersion < EmberConstants.EZSP_VERSION_8) && ((packet[2] & 0xff) != 255))) {
			isValid = true;
		} else if (protocolVersion < EmberConstants.EZSP_VERSION_8) {
			// The extended 5–7 form needs the 0xFF marker and more than four bytes, so offsets 3
			// and 4 exist.
			isValid = (packet.length > 4) && ((packet[2] & 0xff) == 255);
		} else {
			// Version 8 needs more than four bytes and the low two bits of offset 2 equal to 01;
			// e.g. 0x01 or 0x05 passes, 0x03 fails.
			isValid = (packet.length > 4) && ((packet[2] & 0x03) == 0x01);
		}

		return isValid;
	}

	@SuppressWarnings("boxing")
	public static int FrameIdentifier(byte[] packet, byte protocolVersion) {
		int index;
		// Uses the same branch rule as the constructor to find where the id starts: offset 2
		// short, 4 extended 5–7, 3 for version 8. It does no null or length check, so pass only
		// packets IsValid accepts.
		if ((protocolVersion < EmberConstants.EZSP_VERSION_5)
				|| ((protocolVersion < EmberConstants.EZSP_VERSION_8) && ((packet[2] & 0xff) != 255))) {
			index = 2;
		} else if (protocolVersion < EmberConstants.EZSP_VERSION_8) {
			index = 4;
		} else {
			index = 3;
		}

		// Below version 8 the id is one unsigned byte; from 8 it is 16 bits read through
		// EmberUtils.
		if (protocolVersion < EmberConstants.EZSP_VERSION_8) {
			return packet[index] & 0xff;
		} else {
			return EmberUtils.read16BitLitlleEndian(packet, index);
		}
	}
}
