package com.zalnoren.mbs.services.onvif.data;

/**
 * Possible RTSP stream transport protocols.
 * 
 * RTP stream packets over UDP transport.
 * RTP stream packets over TCP transport.
 * RTP stream packets embedded over HTTP.
 *
 */
public enum StreamingProtocol {
	/**
	 * Constant order fixes ordinal(), so reordering changes any ordinal-based use.
	 */
	UDP,
	RTSP, 
	HTTP;
}
