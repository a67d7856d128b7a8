package com.zalnoren.syncml.common;

import java.io.OutputStream;

/**
 * An output stream that only counts the bytes that are written to it but does
 * not keep them. It is usefull when the size of some complex object is needed.
 */
public class ByteCountOutputStream extends OutputStream {
	
	/** The number of written bytes. */
	protected int count;
	
	/** 
	 *Writes the specified byte to this output stream. The general contract
	 * for <code>write</code> is that one byte is written to the output 
	 * stream. The byte to be written is the eight low-order bits of the 
	 * argument <code>b</code>. The 24 high-order bits of <code>b</code> are 
	 * ignored.
	 */ 
	public synchronized void write(int b) {
		// Only the count changes; the byte value is ignored.
		count++;
	}
	
	/** 
	 * Writes <code>len</code> bytes from the specified byte array starting at
	 * offset <code>off</code> to this output stream.
	 */
	public synchronized void write(byte[] b, int off, int len) {
		// Adds len without checking b, off or len against the array, so a null array is accepted
		// and a negative len lowers the count.
		count += len;
	}
		
	/**
   * Writes the complete contents of this byte array output stream to 
	 * the specified output stream argument.
	 */
	public synchronized void writeTo(OutputStream out) {  
		// Only another counter can receive anything, since no bytes are kept; any other stream
		// gets nothing.
		if (out instanceof ByteCountOutputStream) {
			ByteCountOutputStream bcOutputStream = (ByteCountOutputStream) out;
			// Locks the target as well, because its count is updated from this thread; this
			// stream's own lock is already held.
			synchronized (bcOutputStream) {
				// Adds this stream's total to the target, for example 10 + 25 = 35; this stream's
				// count stays the same.
				bcOutputStream.count = bcOutputStream.count + count;
			}
		}
  }
  
	/** 
   * Returns the current size of this byte count output stream. 
   */
  public synchronized int size() {
  	// An int counter, so it overflows past Integer.MAX_VALUE bytes.
  	return count;
  }
}
