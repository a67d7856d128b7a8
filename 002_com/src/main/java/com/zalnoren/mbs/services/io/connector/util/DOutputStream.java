package com.zalnoren.mbs.services.io.connector.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple class used to simulate an output stream functionality using datagram capabilities.
 */
class DOutputStream extends OutputStream {

	private AbstractDatagram datagram;
	
	DOutputStream(AbstractDatagram datagram) {
		this.datagram = datagram;
	}
	
	/**
	 * This is not synchronized so there may be problems in writing data.
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		// Only the datagram decides how the int value is truncated to a byte.
		datagram.write(b);
	}

	/**
	 * This is not synchronized so there may be problems in writing data.
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		// All three write forms go straight to the datagram without buffering, so bytes land in
		// the same order they are written.
		datagram.write(b, off, len);
	}

	/**
	 * This is not synchronized so there may be problems in writing data.
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		datagram.write(b);
	}
}
