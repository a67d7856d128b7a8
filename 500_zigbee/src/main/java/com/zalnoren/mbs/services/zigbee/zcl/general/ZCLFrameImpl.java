package com.zalnoren.mbs.services.zigbee.zcl.general;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

/**
 * Parses or builds a ZCL frame with the layout: frame control, optional 2-byte little-endian
 * manufacturer code, transaction sequence number, command id, payload. A manufacturer code of -1
 * means the frame has none.
 */
public class ZCLFrameImpl implements ZCLFrame {
	
	private FrameControl frameControl;
	private int manufacturerCode;
	private byte[] frameData;
	private final int txId;
	private final int cmdId;
	private final byte[] zclPayload;
	private final int frameControlInt;
	
	public ZCLFrameImpl(FrameControl frameCtrl, int manCode, int txId, int cmdId,
			byte[] zclPayload) {

		this.frameControl = frameCtrl;
		this.manufacturerCode = manCode;
		this.txId = txId;
		this.cmdId = cmdId;
		this.zclPayload = zclPayload;
		// frameCtrl must be non-null because its byte is read immediately.
		this.frameControlInt = frameCtrl.getFrameControlByte();
	}

	/**
	 * In this constructor and the next one frameControl stays null. Only frameControlInt is set,
	 * and no getter in this class reads frameControl.
	 */
	public ZCLFrameImpl(int frameControlInt, int manCode, int txId, int cmdId,
			byte[] zclPayload) {

		this.manufacturerCode = manCode;
		this.txId = txId;
		this.cmdId = cmdId;
		this.zclPayload = zclPayload;
		
		this.frameControlInt = frameControlInt;
	}
	
	public ZCLFrameImpl(int txId, int cmdId, byte[] zclPayload) {

		// This constructor uses frame control 0 (general, client-to-server, no manufacturer code)
		// and a manufacturer code of -1, so getFrameData emits the 3-byte header.
		this.frameControlInt = 0x00;
		this.manufacturerCode = -1;
		this.txId = txId;
		this.cmdId = cmdId;
		this.zclPayload = zclPayload;
	}

	/**
	 * Constructs a {@link ZCLFrameImpl} instance from a serialized version
	 * (containing all of the components received from the layer below and the
	 * payload of the current layer)
	 * 
	 * @param frameData
	 *            the byte array received from the layer below including the zcl
	 *            payload
	 */
	public ZCLFrameImpl(byte[] frameData) {

		this.frameData = frameData;
		int offset = 0;

		if (frameData.length < 1) {
			throw new IllegalArgumentException("ZCL frame is too short: " + frameData.length);
		}

		// frame control is always present
		this.frameControlInt = (0xff) & frameData[offset];
		this.frameControl = new FrameControlImpl(this.frameControlInt);
		offset++;

		// The minimum header is frame control + sequence number + command id = 3 bytes, or 5 bytes
		// when the manufacturer bit is set. Shorter input is rejected before any further index is
		// read.
		int headerLength = offset + 2;
		if (this.frameControl.isManufacturerSpecific()) {
			headerLength += 2;
		}
		if (frameData.length < headerLength) {
			throw new IllegalArgumentException("ZCL frame is too short: " + frameData.length);
		}

		// get the man code if present
		if (this.frameControl.isManufacturerSpecific()) {
			// get the manufacturer code
			this.manufacturerCode = ByteUtils._16BitLittleEndianToInt(frameData, offset);
			offset += 2;
		} else {
			this.manufacturerCode = -1;
		}

		// get the txSeqNum
		this.txId = (0xff) & frameData[offset];
		offset++;

		// get the command
		this.cmdId = (0xff) & frameData[offset];
		offset++;

		// get the payload
		this.zclPayload = new byte[frameData.length - offset];
		System.arraycopy(frameData, offset, this.zclPayload, 0,
				this.zclPayload.length);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame#getCommandIdentifier()
	 */
	@Override
	public int getCommandIdentifier() {
		return this.cmdId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame#getFrameControl()
	 */
	@Override
	public int getFrameControl() {
		return this.frameControlInt;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame#getManufacturerCode()
	 */
	@Override
	public int getManufacturerCode() {
		return this.manufacturerCode;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame#getZCLPayload()
	 */
	@Override
	public byte[] getZCLPayload() {
		return this.zclPayload;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.Frame#getFrameData()
	 */
	@Override
	public byte[] getFrameData() {
		// Encoding is done once and cached in frameData. A frame parsed from bytes returns its
		// input array as is.
		if (this.frameData == null) {
			// Example: a 2-byte payload with a manufacturer code gives 3 + 2 + 2 = 7 bytes.
			int length = 3;
			if (this.zclPayload != null) {
				length += this.zclPayload.length;
			}
			// -1 is the marker for "no manufacturer code". The manufacturer bit in frameControlInt
			// is not consulted, so the code and the bit must agree when the frame is constructed.
			if (this.getManufacturerCode() != -1) {
				length += 2;
			}

			if (null == this.frameData) {
				this.frameData = new byte[length];
			}

			this.frameData[0] = (byte) this.frameControlInt;
			int offset = 1;
			if (this.getManufacturerCode() != -1) {
				ByteUtils._16BitsToLittleEndian(this.getManufacturerCode(),
						frameData, offset);
				offset += 2;
			}
			this.frameData[offset] = (byte) this.txId;
			offset++;
			this.frameData[offset] = (byte) this.cmdId;
			offset++;
			if (this.zclPayload != null) {
				System.arraycopy(this.zclPayload, 0, this.frameData, offset,
						this.zclPayload.length);
			}
		}
		return this.frameData;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.Frame#getTransactionId()
	 */
	@Override
	public int getTransactionId() {
		return this.txId;
	}
}
