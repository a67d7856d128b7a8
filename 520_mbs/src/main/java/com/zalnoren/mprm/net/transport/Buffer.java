package com.zalnoren.mprm.net.transport;

import java.io.IOException;

/**
 * A block of data carried by a transport connection: an incoming one is read, an outgoing one is
 * written and then finished, which hands it to the connection to be sent.
 */
public interface Buffer {

	/** Writes one byte. */
	void write(int b) throws IOException;

	/** Writes <code>len</code> bytes of <code>b</code> from <code>off</code>. */
	void write(byte[] b, int off, int len) throws IOException;

	/** Reads one byte, or -1 when no data is left. */
	int read() throws IOException;

	/** Reads up to <code>len</code> bytes; returns how many, or -1 when no data is left. */
	int read(byte[] b, int off, int len) throws IOException;

	/** @return the bytes left to read (incoming) or room left to write (outgoing) */
	int available();

	/** Ends the work with this buffer; an outgoing buffer with data is sent. */
	void finish() throws IOException;

	/** Ends the work with this buffer and frees it without sending. */
	void dispose() throws IOException;

	/** Hands this buffer's data over to <code>target</code>; this buffer is done afterwards. */
	void replace(Buffer target) throws IOException;
}
