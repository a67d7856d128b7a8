package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * A ZDO frame built from a payload and a transaction id, or read from received frame bytes whose first
 * byte is the transaction sequence number. The payload is read from the frame data each time, so changes
 * made in {@link #getFrameData()} show in {@link #getPayloadData()}.
 */
public class ZDOFrameImpl implements ZDOFrame {

	private final byte[] frameData;
	private final int txId;

	/**
	 * @param payload the ZDO command payload
	 * @param txId the transaction sequence number
	 */
	public ZDOFrameImpl(byte[] payload, int txId) {
		// A null payload gives a one-byte frame that holds only the transaction id.
		int length = payload != null ? payload.length : 0;
		this.frameData = new byte[length + 1];
		// Only the low 8 bits are stored; txId 300 is sent as 44, but getTransactionId still
		// returns 300.
		this.frameData[0] = (byte) txId;
		if (length > 0) {
			System.arraycopy(payload, 0, frameData, 1, length);
		}
		this.txId = txId;
	}

	/**
	 * @param frameData the frame's bytes, transaction sequence number first
	 */
	public ZDOFrameImpl(byte[] frameData) {
		// frameData must not be null.
		this(frameData, 0, frameData.length);
	}

	/**
	 * @param data received bytes holding the frame
	 * @param offset where the frame starts (its transaction sequence number)
	 * @param length the frame's length
	 */
	public ZDOFrameImpl(byte[] data, int offset, int length) {
		this.frameData = new byte[length];
		// The bytes are copied, so later changes to data leave this frame unchanged.
		System.arraycopy(data, offset, frameData, 0, length);
		// An empty frame has no transaction id byte to read.
		this.txId = length > 0 ? frameData[0] & 0xFF : UNKNWON_TX_ID;
	}

	public byte[] getFrameData() {
		return frameData;
	}

	public int getTransactionId() {
		return txId;
	}

	public int getPayloadOffset() {
		return 1;
	}

	public byte[] getPayloadData() {
		// An empty frame yields an empty payload rather than a negative length.
		int length = Math.max(0, frameData.length - 1);
		byte[] payload = new byte[length];
		System.arraycopy(frameData, frameData.length - length, payload, 0, length);
		return payload;
	}
}
