package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads strings on plain streams: a string is its UTF-8 byte count as a 4-byte
 * big-endian int (-1 for null) followed by the bytes; an array is its length (-1 for null) and
 * then its strings.
 */
public class StringStreamer {

	public static void writeString(OutputStream out, String s) throws IOException {
		// The wrapper adds no buffering, and the flush passes the bytes on before returning.
		DataOutputStream data = new DataOutputStream(out);
		if (s == null) {
			data.writeInt(-1);
		} else {
			// The count is of UTF-8 bytes, not chars: "é" writes length 2.
			byte[] b = s.getBytes("UTF-8");
			data.writeInt(b.length);
			data.write(b);
		}
		data.flush();
	}

	public static String readString(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int len = data.readInt();
		// Any negative length reads as null, not only -1.
		if (len < 0) return null;
		byte[] b = new byte[len];
		data.readFully(b);
		return new String(b, "UTF-8");
	}

	public static void writeStringArray(DataOutputStream out, String[] array) throws IOException {
		if (array == null) {
			out.writeInt(-1);
			return;
		}
		// Each element may be null; it is written as -1.
		out.writeInt(array.length);
		for (int i = 0; i < array.length; i++) {
			writeString(out, array[i]);
		}
	}
}
