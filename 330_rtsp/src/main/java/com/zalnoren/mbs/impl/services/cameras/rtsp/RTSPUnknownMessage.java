package com.zalnoren.mbs.impl.services.cameras.rtsp;

/**
 * A message read from an RTSP connection that is neither a response nor an interleaved frame;
 * readers skip it and go on reading.
 */
public class RTSPUnknownMessage {

	/**
	 * A marker type with no data, so this fixed text is all a log can show.
	 */
	public String toString() {
		return "RTSPUnknownMessage";
	}
}
