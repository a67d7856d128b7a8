/*
 * Tees an OutputStream: each write goes to the wrapped stream and then to a file named
 * "out.<current millis>.dat" in the working directory, and that file is flushed every time. If the
 * file cannot be opened, writes reach only the wrapped stream.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helper class for OutputStream debugging.
 */
public class RTSPOutputStream extends OutputStream {

	private OutputStream out;

	private OutputStream outputFile;
	private File file = null;

	public RTSPOutputStream(OutputStream out) {
		this.out = out;
		String filename = "out." + System.currentTimeMillis() + ".dat";
		file = new File(filename);
		try {
			this.outputFile = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void write(int b) throws IOException {
		out.write(b);
		if (outputFile != null) {
			outputFile.write(b);
			outputFile.flush();
		}
	}
	
	/**
	 * Only the wrapped stream needs flushing here, because the dump file is already flushed on
	 * every write.
	 */
	public void flush() throws IOException {
		out.flush();
	}

	public void write(byte b[], int off, int len) throws IOException {
		// The wrapped stream is written first, so if it throws, the same bytes are not recorded in
		// the dump.
		out.write(b, off, len);
		if (outputFile != null) {
			outputFile.write(b, off, len);
			outputFile.flush();
		}
	}

	public void write(byte b[]) throws IOException {
		out.write(b);
		if (outputFile != null) {
			outputFile.write(b);
			outputFile.flush();
		}
	}

	public void close() throws IOException {
		out.close();
		if (outputFile != null) {
			outputFile.close();
		}
	}
}
