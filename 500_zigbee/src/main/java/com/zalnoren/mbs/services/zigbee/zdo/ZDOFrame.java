package com.zalnoren.mbs.services.zigbee.zdo;

import com.zalnoren.mbs.services.zigbee.Frame;

/**
 * A ZDO frame: the transaction sequence number followed by the ZDO command payload.
 */
public interface ZDOFrame extends Frame {

	/**
	 * @return a copy of the payload, the frame data after the transaction sequence number
	 */
	byte[] getPayloadData();

	/**
	 * @return the index of the payload's first byte in {@link #getFrameData()}
	 */
	int getPayloadOffset();
}
