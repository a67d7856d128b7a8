package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers that write primitive values and strings to a stream and read them back, in the
 * byte layout of {@link java.io.DataOutputStream}: numbers big-endian, a boolean as one byte (1 or
 * 0), {@link #writeUTF} as a two-byte length followed by modified UTF-8. {@link #writeString} is a
 * boolean "present" flag followed, when true, by the UTF form, so it can carry null. Nothing is
 * buffered: each call writes or reads exactly the bytes of its value.
 */
public final class PDataStream {

	private PDataStream() {
	}

	public static void writeBoolean(boolean value, OutputStream os) throws IOException {
		os.write(value ? 1 : 0);
	}

	public static void writeByte(int value, OutputStream os) throws IOException {
		// Only the low eight bits are written, as OutputStream.write defines.
		os.write(value);
	}

	public static void writeShort(int value, OutputStream os) throws IOException {
		// High byte first, and only the low 16 bits are kept. For example, 0x12345 is written as
		// 0x23, 0x45.
		os.write(new byte[] {(byte) (value >>> 8), (byte) value});
	}

	public static void writeChar(int value, OutputStream os) throws IOException {
		writeShort(value, os);
	}

	public static void writeInt(int value, OutputStream os) throws IOException {
		os.write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
	}

	public static void writeLong(long value, OutputStream os) throws IOException {
		byte[] b = new byte[8];
		// Fills the array from the end, so b[0] ends up with the highest byte.
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) value;
			value >>>= 8;
		}
		os.write(b);
	}

	public static void writeFloat(float value, OutputStream os) throws IOException {
		writeInt(Float.floatToIntBits(value), os);
	}

	public static void writeDouble(double value, OutputStream os) throws IOException {
		writeLong(Double.doubleToLongBits(value), os);
	}

	/**
	 * Writes a non-null string as a two-byte length and modified UTF-8.
	 *
	 * @throws java.io.UTFDataFormatException if the encoded string is longer than 65535 bytes
	 * @throws NullPointerException if value is null
	 */
	public static void writeUTF(String value, OutputStream os) throws IOException {
		// DataOutputStream adds no buffer of its own here, so the wrapper needs no flush and can
		// be dropped.
		new DataOutputStream(os).writeUTF(value);
	}

	/**
	 * Writes a string that may be null: a boolean flag, then the {@link #writeUTF} form if the string
	 * is not null.
	 */
	public static void writeString(String value, OutputStream os) throws IOException {
		writeBoolean(value != null, os);
		if (value != null) {
			writeUTF(value, os);
		}
	}

	public static boolean readBoolean(InputStream is) throws IOException {
		// Any non-zero byte reads as true, not only 1.
		return read(is) != 0;
	}

	public static byte readByte(InputStream is) throws IOException {
		return (byte) read(is);
	}

	public static short readShort(InputStream is) throws IOException {
		// Operands are evaluated left to right, so the first byte read becomes the high byte.
		return (short) ((read(is) << 8) | read(is));
	}

	public static char readChar(InputStream is) throws IOException {
		return (char) readShort(is);
	}

	public static int readInt(InputStream is) throws IOException {
		return (read(is) << 24) | (read(is) << 16) | (read(is) << 8) | read(is);
	}

	public static long readLong(InputStream is) throws IOException {
		// The mask stops the low word's sign bit from spreading into the high 32 bits.
		return ((long) readInt(is) << 32) | (readInt(is) & 0xFFFFFFFFL);
	}

	public static float readFloat(InputStream is) throws IOException {
		return Float.intBitsToFloat(readInt(is));
	}

	public static double readDouble(InputStream is) throws IOException {
		return Double.longBitsToDouble(readLong(is));
	}

	/**
	 * Reads a string written by {@link #writeUTF}.
	 */
	public static String readUTF(InputStream is) throws IOException {
		// Reads the two-byte length and then exactly that many bytes, so nothing past the string
		// is consumed.
		return DataInputStream.readUTF(new DataInputStream(is));
	}

	/**
	 * Reads a string written by {@link #writeString}; null if it was written as null.
	 */
	public static String readString(InputStream is) throws IOException {
		return readBoolean(is) ? readUTF(is) : null;
	}

	/**
	 * Reads one byte, 0..255.
	 *
	 * @throws EOFException at the end of the stream
	 */
	private static int read(InputStream is) throws IOException {
		// Turns the -1 end marker into an exception, so a short stream never yields a value built
		// from -1.
		int b = is.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
