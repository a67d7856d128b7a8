package com.zalnoren.mbs.impl.services.deploymentadmin;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream that lets its buffer be read in place, without the copy that
 * toByteArray makes: the first {@link #getCount()} bytes of {@link #getBuf()} are the data written.
 */
class BAOS extends ByteArrayOutputStream {

	/**
	 * The size is only the starting capacity; the buffer grows as ByteArrayOutputStream's does.
	 */
	BAOS(int size) {
		super(size);
	}

	/** The internal buffer; only its first {@link #getCount()} bytes are data. */
	byte[] getBuf() {
		// A write that outgrows the buffer replaces it, so fetch it again after writing.
		return buf;
	}

	/** The number of bytes written. */
	int getCount() {
		return count;
	}
}
