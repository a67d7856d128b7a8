package com.zalnoren.mprm.net.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data channel with the remote side, for transfers too big for a message.
 */
public interface Channel {

	/**
	 * Both streams belong to the one channel the remote side opened.
	 */
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	/** Closes the channel; closing it again does nothing. */
	void close();
}
