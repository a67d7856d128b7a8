package com.zalnoren.mbs.crypt.asn;

import com.zalnoren.mbs.services.crypt.CryptException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * DER encoding and decoding of ASN.1 elements.
 */
public final class ASN {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private ASN() {
	}

	/**
	 * Decodes the elements that follow each other in data. Values: BOOLEAN a Boolean, INTEGER and
	 * ENUMERATED a BigInteger, BIT STRING its bytes without the unused-bits byte, NULL null, OBJECT
	 * IDENTIFIER an int[], the string types a String, UTCTime and GeneralizedTime a Calendar (UTC),
	 * and every other element (SEQUENCE, SET, OCTET STRING, tagged ones) the bytes of its content.
	 */
	public static ASNObj[] decode(byte[] data) throws CryptException {
		List<ASNObj> result = new ArrayList<ASNObj>();
		int pos = 0;
		try {
			while (pos < data.length) {
				int tag = data[pos++] & 0xFF;
				if ((tag & 0x1F) == 0x1F) {
					// high tag number: skip its following bytes
					while ((data[pos++] & 0x80) != 0) {
						// skip
					}
				}
				int length = data[pos++] & 0xFF;
				if (length == 0x80) {
					throw new CryptException("ASN: indefinite length is not DER");
				}
				if (length > 0x80) {
					int n = length & 0x7F;
					if (n > 4) {
						throw new CryptException("ASN: length too long");
					}
					length = 0;
					for (int i = 0; i < n; i++) {
						length = (length << 8) | (data[pos++] & 0xFF);
					}
				}
				if (length < 0 || pos + length > data.length) {
					throw new CryptException("ASN: element longer than its data");
				}
				byte[] content = new byte[length];
				System.arraycopy(data, pos, content, 0, length);
				pos += length;
				result.add(new ASNObj(tag, value(tag, content)));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CryptException("ASN: truncated data");
		}
		return result.toArray(new ASNObj[result.size()]);
	}

	/**
	 * Encodes one element with the given tag byte. The value is the content bytes (byte[], taken as
	 * they are, e.g. for SEQUENCE, OCTET STRING or a BIT STRING that already holds its unused-bits
	 * byte), a BigInteger (INTEGER), a Boolean (BOOLEAN), an int[] (OBJECT IDENTIFIER) or null (no
	 * content, e.g. NULL).
	 */
	public static byte[] code(byte tag, Object value) throws CryptException {
		byte[] content;
		if (value == null) {
			content = new byte[0];
		} else if (value instanceof byte[]) {
			content = (byte[]) value;
		} else if (value instanceof BigInteger) {
			content = ((BigInteger) value).toByteArray();
		} else if (value instanceof Boolean) {
			content = new byte[] {((Boolean) value).booleanValue() ? (byte) 0xFF : 0};
		} else if (value instanceof int[]) {
			content = oid((int[]) value);
		} else {
			throw new CryptException("ASN: cannot encode " + value.getClass().getName());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
		out.write(tag);
		int length = content.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			int n = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write(length >>> (8 * i));
			}
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	private static Object value(int tag, byte[] content) throws CryptException {
		switch (tag) {
		case 0x01:
			return Boolean.valueOf(content.length > 0 && content[0] != 0);
		case 0x02:
		case 0x0A:
			return content.length == 0 ? BigInteger.ZERO : new BigInteger(content);
		case 0x03:
			if (content.length == 0) {
				return content;
			}
			byte[] bits = new byte[content.length - 1];
			System.arraycopy(content, 1, bits, 0, bits.length);
			return bits;
		case 0x05:
			return null;
		case 0x06:
			return oid(content);
		case 0x0C:
			return new String(content, Charset.forName("UTF-8"));
		case 0x12:
		case 0x13:
		case 0x14:
		case 0x16:
		case 0x1A:
			return new String(content, LATIN1);
		case 0x1C:
			return new String(content, Charset.forName("UTF-32BE"));
		case 0x1E:
			return new String(content, Charset.forName("UTF-16BE"));
		case 0x17:
			return time(new String(content, LATIN1), false);
		case 0x18:
			return time(new String(content, LATIN1), true);
		default:
			return content;
		}
	}

	private static int[] oid(byte[] content) throws CryptException {
		if (content.length == 0) {
			throw new CryptException("ASN: empty object identifier");
		}
		List<Integer> arcs = new ArrayList<Integer>();
		int value = 0;
		boolean first = true;
		for (int i = 0; i < content.length; i++) {
			value = (value << 7) | (content[i] & 0x7F);
			if ((content[i] & 0x80) == 0) {
				if (first) {
					int top = Math.min(value / 40, 2);
					arcs.add(Integer.valueOf(top));
					arcs.add(Integer.valueOf(value - 40 * top));
					first = false;
				} else {
					arcs.add(Integer.valueOf(value));
				}
				value = 0;
			}
		}
		int[] result = new int[arcs.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = arcs.get(i).intValue();
		}
		return result;
	}

	private static byte[] oid(int[] arcs) throws CryptException {
		if (arcs.length < 2) {
			throw new CryptException("ASN: object identifier needs two arcs");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		base128(out, 40 * arcs[0] + arcs[1]);
		for (int i = 2; i < arcs.length; i++) {
			base128(out, arcs[i]);
		}
		return out.toByteArray();
	}

	private static void base128(ByteArrayOutputStream out, int value) {
		int shift = 28;
		while (shift > 0 && (value >>> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(0x80 | ((value >>> shift) & 0x7F));
		}
		out.write(value & 0x7F);
	}

	/**
	 * Reads "YYMMDDhhmm[ss](Z|+hhmm|-hhmm)" (UTCTime, years 50..99 are 19xx) or
	 * "YYYYMMDDhhmm[ss[.f]](Z|+hhmm|-hhmm)" (GeneralizedTime).
	 */
	private static Calendar time(String text, boolean generalized) throws CryptException {
		try {
			int pos = 0;
			int year;
			if (generalized) {
				year = Integer.parseInt(text.substring(0, 4));
				pos = 4;
			} else {
				year = Integer.parseInt(text.substring(0, 2));
				year += year < 50 ? 2000 : 1900;
				pos = 2;
			}
			int month = Integer.parseInt(text.substring(pos, pos + 2));
			int day = Integer.parseInt(text.substring(pos + 2, pos + 4));
			int hour = Integer.parseInt(text.substring(pos + 4, pos + 6));
			int minute = Integer.parseInt(text.substring(pos + 6, pos + 8));
			pos += 8;
			int second = 0;
			if (pos + 1 < text.length() && Character.isDigit(text.charAt(pos))) {
				second = Integer.parseInt(text.substring(pos, pos + 2));
				pos += 2;
			}
			int millis = 0;
			if (pos < text.length() && (text.charAt(pos) == '.' || text.charAt(pos) == ',')) {
				int end = ++pos;
				while (end < text.length() && Character.isDigit(text.charAt(end))) {
					end++;
				}
				String fraction = (text.substring(pos, end) + "000").substring(0, 3);
				millis = Integer.parseInt(fraction);
				pos = end;
			}
			int offset = 0;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
				int minutes = Integer.parseInt(text.substring(pos + 1, pos + 3)) * 60
						+ Integer.parseInt(text.substring(pos + 3, pos + 5));
				offset = (text.charAt(pos) == '+' ? minutes : -minutes) * 60000;
			}
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.clear();
			calendar.set(year, month - 1, day, hour, minute, second);
			calendar.set(Calendar.MILLISECOND, millis);
			calendar.add(Calendar.MILLISECOND, -offset);
			return calendar;
		} catch (RuntimeException e) {
			throw new CryptException("ASN: bad time " + text);
		}
	}
}
