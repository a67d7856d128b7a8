package com.zalnoren.mbs.services.zigbee;

/**
 * This class represents ZigBee Network Command frame.
 */
public class ZNCFrameImpl implements ZNCFrame {
	private final int txId;
	private final int cmdId;
	private final byte[] payload;

	private byte[] frameData;

	/**
	 * Constructs ZigBee Network Command frame object.
	 * 
	 * @param txId
	 *            the transaction id to set.
	 * @param cmdId
	 *            the cmdId to set.
	 * @param payload
	 *            the payload to set.
	 */
	public ZNCFrameImpl(int txId, int cmdId, byte[] payload) {
		this.txId = txId;
		this.cmdId = cmdId;
		this.payload = payload;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getCommandIdentifier() {
		return cmdId;
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getPayload() {
		return this.payload;
	}

	/**
	 * @see com.zalnoren.mbs.services.zigbee.Frame#getFrameData()
	 */
	public byte[] getFrameData() {
		// The frame bytes are built once, on first call, and cached. Later changes to the payload
		// array are not reflected. The returned array is the cached instance itself, so a caller
		// that writes into it changes what every later call returns.
		if (frameData == null) {
			int lnPayload = payload != null ? payload.length : 0;
			if (lnPayload > 0) {
				// Layout is the command id followed by the payload; for example, command 0x04 with
				// payload {0x40} gives {0x04, 0x40}.
				frameData = new byte[payload.length + 1];
				// The cast keeps only the low 8 bits of cmdId.
				frameData[0] = (byte) cmdId;
				System.arraycopy(payload, 0, frameData, 1, lnPayload);
			} else {
				// A null or empty payload produces a one-byte frame holding only the command id.
				frameData = new byte[] { (byte) cmdId };
			}
		}
		return frameData;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.Frame#getTransactionId()
	 */
	public int getTransactionId() {
		return txId;
	}

}
