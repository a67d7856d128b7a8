package com.zalnoren.mbs.services.io.connector.util;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a block prefixed by an unsigned short length from a DataInput and returns
 * the two length bytes followed by the block data.
 */
class ConvertInputStream extends InputStream {

	private DataInput in;
	private byte[] dataArr;
	// cnt counts the length bytes already returned, bNext holds the second length byte
	// and ind is the position of the next byte in dataArr.
	private int cnt = 0, bNext, ind = 0;

	/**
	 * @param in - actual stream
	 */
	ConvertInputStream(DataInput in) {
		this.in = in;
	}
	/** 
	 * Reads the length prefix and the block data.
	 * @return first byte as integer
	 * @throws IOException
	 */
	int init() throws IOException {
		// The prefix is read as two big-endian bytes, so a value of 0x0105 yields 261 data bytes,
		// returns 0x01 here and keeps 0x05 for the next read.
		int len = in.readUnsignedShort();
		int first = len >>> 8 & 0xFF;
		bNext = len & 0xFF;
		dataArr = new byte[len];
		in.readFully(dataArr, 0, len);
		return first;
	}
	/**
	 * Returns the length bytes first, then the block data one by one.
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		// The prefix and block are read lazily on the first read call, not in the constructor.
		if (cnt == 0) {
			cnt++;
			return init();
		} else if (cnt == 1) {
			cnt++;
			return bNext;
		} else {
			if (ind < dataArr.length) {
				return dataArr[ind++] & 0xFF;
			}
			// Past the block this throws instead of returning -1, so callers expecting end of
			// stream get an exception.
			throw new IOException("End of stream reached!");
		}
	}
}
