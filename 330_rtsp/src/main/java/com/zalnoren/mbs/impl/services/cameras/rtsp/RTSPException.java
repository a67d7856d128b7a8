package com.zalnoren.mbs.impl.services.cameras.rtsp;

/**
 * A failed RTSP request; the code is the RTSP status code answered to the client.
 */
public class RTSPException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; getCode gives the RTSP status to answer the request with.
	 */
	private final int code;

	public RTSPException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
