package com.zalnoren.mbs.services.io.connector.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Datagram;

/**
 * Buffer part of a {@link Datagram}: the data array with its offset and length, and a read/write
 * pointer from the offset on, which the DataInput and DataOutput methods move. A write ends the
 * length at the pointer, so after {@link #reset()} the length is the number of bytes written.
 * Subclasses hold the address.
 */
public abstract class AbstractDatagram implements Datagram {

	private byte[] buffer;
	private int offset;
	private int length;
	private int pointer;

	/**
	 * Both streams work on this datagram and move its pointer, so reads and writes share one
	 * position.
	 */
	private final DataInputStream in = new DataInputStream(new DInputStream(this));
	private final DataOutputStream out = new DataOutputStream(new DOutputStream(this));

	/**
	 * A datagram with a new buffer of the given length, all of it in use.
	 */
	protected AbstractDatagram(int length) {
		// Length 512 gives a 512-byte buffer at offset 0 with length 512, so 512 bytes read before
		// -1.
		this(new byte[length], 0, length);
	}

	protected AbstractDatagram(byte[] buffer, int offset, int length) {
		setData(buffer, offset, length);
	}

	public byte[] getData() {
		return buffer;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * @throws IllegalArgumentException if offset and length do not fit the buffer
	 */
	public void setData(byte[] buffer, int offset, int length) {
		// Offset 10 with length 100 on a 64-byte buffer is rejected; a null buffer throws
		// NullPointerException.
		if (offset < 0 || length < 0 || offset + length > buffer.length) {
			throw new IllegalArgumentException("Offset " + offset + " and length " + length
					+ " do not fit a buffer of " + buffer.length);
		}
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		// A new buffer is read and written from its offset.
		this.pointer = 0;
	}

	/**
	 * @throws IllegalArgumentException if the length does not fit the buffer after the offset
	 */
	public void setLength(int length) {
		// The pointer is kept; if it lies beyond the new length, reads return -1 at once.
		if (length < 0 || offset + length > buffer.length) {
			throw new IllegalArgumentException("Length " + length + " does not fit the buffer");
		}
		this.length = length;
	}

	/**
	 * Sets the pointer, the offset and the length to zero.
	 */
	public void reset() {
		// The buffer is kept; writes restart at its first byte and the length grows with them, so
		// three written bytes give length 3.
		offset = 0;
		length = 0;
		pointer = 0;
	}

	/**
	 * @return the byte at the pointer, or -1 at the end of the data
	 */
	int read() {
		// The pointer counts from the offset; the length, not the buffer end, bounds reading.
		if (pointer >= length) {
			return -1;
		}
		// Masked so the byte 0xFF reads as 255, not as the -1 that marks the end.
		return buffer[offset + pointer++] & 0xFF;
	}

	public void write(int b) throws IOException {
		if (offset + pointer >= buffer.length) {
			throw new IOException("Datagram buffer is full");
		}
		buffer[offset + pointer++] = (byte) b;
		// A write ends the data at the pointer: length 10, pointer 2, one write makes the length
		// 3.
		length = pointer;
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// The range is checked before the space, so a bad range is IndexOutOfBoundsException, not
		// IOException.
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		// All or nothing: nothing is copied when the whole range does not fit.
		if (offset + pointer + len > buffer.length) {
			throw new IOException("Datagram buffer is full");
		}
		System.arraycopy(b, off, buffer, offset + pointer, len);
		pointer += len;
		length = pointer;
	}

	public void readFully(byte[] b) throws IOException {
		in.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		in.readFully(b, off, len);
	}

	public int skipBytes(int n) {
		// Clamped to the bytes left: length 10, pointer 8, n 5 skips 2; a negative n skips
		// nothing.
		int skipped = Math.max(0, Math.min(n, length - pointer));
		pointer += skipped;
		return skipped;
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return in.readUnsignedByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readUnsignedShort() throws IOException {
		return in.readUnsignedShort();
	}

	public char readChar() throws IOException {
		return in.readChar();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public float readFloat() throws IOException {
		return in.readFloat();
	}

	public double readDouble() throws IOException {
		return in.readDouble();
	}

	public String readLine() throws IOException {
		return in.readLine();
	}

	/**
	 * Reads a string written by {@link #writeUTF(String)}: its two length bytes and then its
	 * modified UTF-8 bytes.
	 */
	public String readUTF() throws IOException {
		return new DataInputStream(new ConvertInputStream(this)).readUTF();
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException {
		out.writeByte(v);
	}

	public void writeShort(int v) throws IOException {
		out.writeShort(v);
	}

	public void writeChar(int v) throws IOException {
		out.writeChar(v);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public void writeFloat(float v) throws IOException {
		out.writeFloat(v);
	}

	public void writeDouble(double v) throws IOException {
		out.writeDouble(v);
	}

	public void writeBytes(String s) throws IOException {
		out.writeBytes(s);
	}

	public void writeChars(String s) throws IOException {
		out.writeChars(s);
	}

	public void writeUTF(String s) throws IOException {
		out.writeUTF(s);
	}
}
