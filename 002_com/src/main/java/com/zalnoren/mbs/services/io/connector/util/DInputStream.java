package com.zalnoren.mbs.services.io.connector.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple class used to simulate an input stream functionality using datagram capabilities.
 */
class DInputStream extends InputStream {

	private AbstractDatagram datagram;
	
	DInputStream(AbstractDatagram datagram) {
		this.datagram = datagram;
	}
	
	/**
	 * This is not synchronized so there may be problems in reading data.
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		// Every byte comes from the datagram, so this stream shares its read position with any
		// other reader of it.
		return this.datagram.read();
	}

}
