package com.zalnoren.mbs.impl.services.websockets.frames;

/**
 * Type of the ContinuationFrame.
 */
public enum ContinuationFrame {

	/**
	 * Set while a fragmented text message is in progress; NOT means no fragmented message is open.
	 */
	TEXT,

	BINARY,

	NOT
}
