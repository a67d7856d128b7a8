package com.zalnoren.mprm.net.transport;

import java.io.IOException;

/**
 * A {@link Buffer} over a part of a byte array: <code>capacity</code> bytes from <code>offset</code>.
 * Reads and writes move one position; {@link #consumed()} tells how many bytes were read or written.
 */
public class BasicBuffer implements Buffer {

	/** The array holding the data; null once the buffer is released. */
	protected byte[] packet;

	/** Where the data starts in the array. */
	protected int offset;

	/** How many bytes the buffer holds (incoming) or may hold (outgoing). */
	protected int capacity;

	/** Bytes read or written so far. */
	protected int position;

	/**
	 * Once true, every read and write throws; replace sets it on the source and clears it on the
	 * target.
	 */
	private boolean finished;

	public BasicBuffer(byte[] data, int offset, int capacity) {
		this.packet = data;
		this.offset = offset;
		this.capacity = capacity;
	}

	public void write(int b) throws IOException {
		check(1);
		// The offset is added on each access, so position counts from the start of this buffer's
		// part.
		packet[offset + position++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		check(len);
		System.arraycopy(b, off, packet, offset + position, len);
		position += len;
	}

	public int read() throws IOException {
		if (finished) throw new IOException("Buffer is finished");
		// Bytes come back as 0..255, so -1 alone means no data is left.
		return position < capacity ? packet[offset + position++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (finished) throw new IOException("Buffer is finished");
		int n = Math.min(len, capacity - position);
		// A zero-length read gives 0 even at the end; otherwise no bytes left gives -1.
		if (n <= 0) return len == 0 ? 0 : -1;
		System.arraycopy(packet, offset + position, b, off, n);
		position += n;
		return n;
	}

	public int available() {
		return capacity - position;
	}

	/** @return the bytes read or written so far */
	public int consumed() {
		return position;
	}

	/** @return the array holding the data */
	public byte[] packet() {
		return packet;
	}

	public boolean finished() {
		return finished;
	}

	/**
	 * Only marks the buffer; nothing is sent here.
	 */
	public void finish() throws IOException {
		finished = true;
	}

	public void dispose() throws IOException {
		finish();
	}

	public void replace(Buffer target) throws IOException {
		// The target must be a BasicBuffer or the cast throws. It takes over array, part and
		// position; this buffer is finished and drops its array.
		BasicBuffer other = (BasicBuffer) target;
		other.packet = packet;
		other.offset = offset;
		other.capacity = capacity;
		other.position = position;
		other.finished = false;
		packet = null;
		finished = true;
	}

	private void check(int len) throws IOException {
		if (finished) throw new IOException("Buffer is finished");
		// Checked before any byte moves: capacity 10, position 8, len 3 gives 11 > 10 and writes
		// nothing.
		if (position + len > capacity) throw new IOException("Buffer overflow: " + (position + len) + " > " + capacity);
	}
}
