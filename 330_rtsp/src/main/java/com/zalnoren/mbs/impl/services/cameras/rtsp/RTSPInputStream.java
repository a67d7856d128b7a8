/*
 * Wraps an InputStream and copies the bytes it reads into a new file named "in.<current
 * millis>.dat" in the working directory, so the captured traffic can later be read back by
 * RTSPFileDecoder. If the file cannot be created, reads still pass through and nothing is
 * recorded.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class for InputStream debugging.
 */
public class RTSPInputStream extends InputStream {

	private InputStream in;
	private OutputStream outputFile;
	private File file = null;

	public RTSPInputStream(InputStream in) {
		this.in = in;
		String filename = "in." + System.currentTimeMillis() + ".dat";
		file = new File(filename);
		try {
			this.outputFile = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int read() throws IOException {
		int b = in.read();
		if (outputFile != null) {
			outputFile.write(b);
			// Flushing after every write keeps the dump complete on disk even if the stream is
			// never closed.
			outputFile.flush();
		}
		return b;
	}

	public int read(byte b[], int off, int len) throws IOException {
		int r = in.read(b, off, len);
		// Only positive counts are copied, so end of stream (-1) and zero-length reads add nothing
		// to the dump.
		if (outputFile != null && r > 0) {
			outputFile.write(b, off, r);
			outputFile.flush();
		}
		return r;
	}

	public int read(byte b[]) throws IOException {
		int r = in.read(b);
		if (outputFile != null && r > 0) {
			outputFile.write(b, 0, r);
			outputFile.flush();
		}
		return r;
	}

	public void close() throws IOException {
		in.close();
		if (outputFile != null) {
			outputFile.close();
		}
	}

}
