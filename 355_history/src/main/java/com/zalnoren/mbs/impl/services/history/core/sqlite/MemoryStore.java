package com.zalnoren.mbs.impl.services.history.core.sqlite;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>This class represents a reusable stream pair (I/O) over
 * an in-memory byte buffer.
 * <p>The underlying byte[] is stretched on demand.
 * 
 */
public final class MemoryStore {

	// ---------------------------------
	// private
	// ---------------------------------				
		
	private int capacity, position;
	
	private       byte[]            buffer;
	private final MemoryInputStream in     = new MemoryInputStream();
	private final MemoryOutputStream out   = new MemoryOutputStream();
	
	/**
	 * Memory store with the given initial size,
	 * buffer will be enlarged on demand 
	 */
	public MemoryStore(int initialSize) {
		buffer        = new byte[initialSize];
		capacity      = buffer.length;
	}
	
	/**
	 * Returns the input stream to read the data of this memory store.
	 * It is allowed to have only one input stream, which implementation
	 * re-uses also MemoryInputStream object, hence calling this method
	 * invalidate any previous input stream created from this object.
	 * However, one can have both input and
	 * output streams opened at the same time.
	 */
	public InputStream asInput() {
		// This makes the input view cover exactly what was written, because capacity becomes the
		// written length.
		in.reset0();
		return in;
	}

	/**
	 * Returns the output stream to write the data of this memory store.
	 * It is allowed to have only one output stream, which implementation
	 * re-uses also MemoryOutputStream object, hence calling this method
	 * invalidate any previous output stream created from this object.
	 * However, one can have both input and
	 * output streams opened at the same time.
	 */
	public OutputStream asOutput() {
		out.reset0();
		return out;
	}
	
	/**
	 * The read/initial limits of this store.
	 * For input store it is resettable with input stream (toggle).
	 * For output store it will grow for every write call (one-way).
	 */
	public int capacity() {
		return capacity;
	}
	
	/**
	 * The position/current limits of this store.
	 * For input store it is recalculated from input stream read call.
	 * For output store it will grow for every write call (one-way).
	 */
	public int position() {
		return position;
	}
	
	// ---------------------------------
	// private
	// ---------------------------------
	
	private void expand(int size) {
		
		// overflow check, buffer size will check for MAX
		if (size < 0) {
			// A negative size means position + len overflowed int.
			throw new OutOfMemoryError();
		}
		
		// stretch
		if (size > buffer.length) {
			
			// new size
			int limit = Math.max(1, buffer.length) << 1;
			
			// Keep doubling until the size fits. A shift past the int range gives 0 or a negative
			// value, which ends the loop.
			while (limit < size) {
				limit <<= 1;
				if (limit < buffer.length) {
					break;
				}
			}
			
			// overflow result check, safe cap 
			if (limit < buffer.length) {
				// On overflow, cap just below the int maximum.
				limit = Integer.MAX_VALUE - 8;
			}
			
			// actual buffer stretching
			byte[] data = new byte[limit];
			// Only the first position bytes hold data, so nothing beyond them is copied.
			System.arraycopy(buffer, 0, data, 0, position);
			
			// swap
			buffer   = data;
			capacity = buffer.length;
		}
	}
	
	// ---------------------------------
	// nested class 
	// ---------------------------------
	
	// an expanding output stream with direct array access
	private final class MemoryOutputStream extends OutputStream {
		public void write(int data) {
			expand(position + 1);		
			buffer[position++] = (byte) data;
		}
		
		public void write(byte[] data, int off, int len) {
			expand(position + len);
			System.arraycopy(data, off, buffer, position, len);
			position += len;
		}

		void reset0() {
			// Restarts writing at 0 without clearing, so old bytes past position stay but are
			// never read.
			position = 0;
			capacity = buffer.length;
		}
	}
	
	// a resettable (toggle/switch) input stream with direct array access
	private final class MemoryInputStream extends InputStream {
		public int read() {
			
			// Reads stop at capacity, not at buffer.length, so the unused spare room is never
			// returned.
			if (capacity > position) {
				return buffer[position++] & 0xff;
			}
			return -1;
		}
		
		public int read(byte[] data, int off, int len) {
			
			if (capacity <= position) {
				return -1;
			}
			
			len = Math.min(len, capacity - position);
			if (len <= 0) {
				return 0;
			}
			
			System.arraycopy(buffer, position, data, off, len);
			
			position += len;
			return len;
		}
			
		public int available() {
			return capacity - position;
		}
		
		void reset0() {
			// Both streams share position and capacity. For example, after 10 bytes are written,
			// reading yields those 10 and then -1.
			capacity = position;
			position = 0;
		}
	}
}
