/*
 * Encodes single values as a one-byte type tag followed by a body in PDataStream form, and decodes
 * them back. writeValue and readValue call themselves for array elements, collection elements and
 * map entries, so nested structures are written and read depth first in the same order. writeMap
 * and writeDictionary write an int count followed by key and value pairs; readMap reads that
 * layout into a map the caller supplies. Externalizable values are recreated by class name through
 * the given loader, or this class's loader when it is null, and then read their own data from the
 * same stream.
 */
package com.zalnoren.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Writes and reads the keys and values of {@link ExternalizableDictionary} and
 * {@link ExternalizableMap}: a one-byte type tag followed by the value in {@link PDataStream} form.
 * Handled are null, String, the primitive wrappers, BigInteger, BigDecimal, arrays (of primitives
 * or objects), Vector and other collections, maps and dictionaries, and {@link Externalizable}
 * objects (class name, then the object's own data).
 */
final class Values {

	/**
	 * The tag numbers are the stream format itself: renumbering or reusing one makes streams
	 * written with the old numbers decode as the wrong type.
	 */
	private static final byte NULL = 0;
	private static final byte STRING = 1;
	private static final byte INTEGER = 2;
	private static final byte LONG = 3;
	private static final byte SHORT = 4;
	private static final byte BYTE = 5;
	private static final byte CHARACTER = 6;
	private static final byte BOOLEAN = 7;
	private static final byte FLOAT = 8;
	private static final byte DOUBLE = 9;
	private static final byte BIG_INTEGER = 10;
	private static final byte BIG_DECIMAL = 11;
	private static final byte ARRAY = 12;
	private static final byte VECTOR = 13;
	private static final byte LIST = 14;
	private static final byte HASHTABLE = 15;
	private static final byte MAP = 16;
	private static final byte EXTERNALIZABLE = 17;

	private Values() {
	}

	/**
	 * The order of the tests matters: a Hashtable is both a Map and a Dictionary and takes the Map
	 * branch, and arrays are tested by class before Collection. Example: Integer 5 is written as
	 * tag 2 and then 00 00 00 05, five bytes in all.
	 */
	static void writeValue(Object value, OutputStream os) throws Exception {
		if (value == null) {
			PDataStream.writeByte(NULL, os);
		} else if (value instanceof String) {
			PDataStream.writeByte(STRING, os);
			// writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes, and by
			// then the tag byte is already in the stream.
			PDataStream.writeUTF((String) value, os);
		} else if (value instanceof Integer) {
			PDataStream.writeByte(INTEGER, os);
			PDataStream.writeInt(((Integer) value).intValue(), os);
		} else if (value instanceof Long) {
			PDataStream.writeByte(LONG, os);
			PDataStream.writeLong(((Long) value).longValue(), os);
		} else if (value instanceof Short) {
			PDataStream.writeByte(SHORT, os);
			PDataStream.writeShort(((Short) value).shortValue(), os);
		} else if (value instanceof Byte) {
			PDataStream.writeByte(BYTE, os);
			PDataStream.writeByte(((Byte) value).byteValue(), os);
		} else if (value instanceof Character) {
			PDataStream.writeByte(CHARACTER, os);
			PDataStream.writeChar(((Character) value).charValue(), os);
		} else if (value instanceof Boolean) {
			PDataStream.writeByte(BOOLEAN, os);
			PDataStream.writeBoolean(((Boolean) value).booleanValue(), os);
		} else if (value instanceof Float) {
			PDataStream.writeByte(FLOAT, os);
			PDataStream.writeFloat(((Float) value).floatValue(), os);
		} else if (value instanceof Double) {
			PDataStream.writeByte(DOUBLE, os);
			PDataStream.writeDouble(((Double) value).doubleValue(), os);
		} else if (value instanceof BigInteger) {
			PDataStream.writeByte(BIG_INTEGER, os);
			// BigInteger and BigDecimal travel as their toString text and are rebuilt by the
			// string constructors in readValue.
			PDataStream.writeUTF(value.toString(), os);
		} else if (value instanceof BigDecimal) {
			PDataStream.writeByte(BIG_DECIMAL, os);
			PDataStream.writeUTF(value.toString(), os);
		} else if (value.getClass().isArray()) {
			PDataStream.writeByte(ARRAY, os);
			// For a primitive array the component name is a keyword such as "int", which loadType
			// maps back. Each element still carries its own tag: int[]{1, 2} is tag 12, UTF "int",
			// count 2, then two five-byte INTEGER values.
			PDataStream.writeUTF(value.getClass().getComponentType().getName(), os);
			int length = Array.getLength(value);
			PDataStream.writeInt(length, os);
			for (int i = 0; i < length; i++) {
				writeValue(Array.get(value, i), os);
			}
		} else if (value instanceof Collection) {
			Collection collection = (Collection) value;
			// Only a Vector keeps its class. Every other collection, sets included, is tagged LIST
			// and comes back as an ArrayList.
			PDataStream.writeByte(value instanceof Vector ? VECTOR : LIST, os);
			PDataStream.writeInt(collection.size(), os);
			for (Iterator it = collection.iterator(); it.hasNext();) {
				writeValue(it.next(), os);
			}
		} else if (value instanceof Map) {
			// A map that is not a Hashtable comes back as a plain HashMap, and a Hashtable
			// subclass as a plain Hashtable.
			PDataStream.writeByte(value instanceof Hashtable ? HASHTABLE : MAP, os);
			writeMap((Map) value, os);
		} else if (value instanceof Dictionary) {
			PDataStream.writeByte(HASHTABLE, os);
			writeDictionary((Dictionary) value, os);
		} else if (value instanceof Externalizable) {
			PDataStream.writeByte(EXTERNALIZABLE, os);
			PDataStream.writeUTF(value.getClass().getName(), os);
			((Externalizable) value).writeObject(os);
		} else {
			throw new IOException("Unsupported value type: " + value.getClass().getName());
		}
	}

	static Object readValue(InputStream is, ClassLoader loader) throws Exception {
		// Any tag without a case here reaches the default branch, which throws.
		byte tag = PDataStream.readByte(is);
		switch (tag) {
			case NULL:
				return null;
			case STRING:
				return PDataStream.readUTF(is);
			case INTEGER:
				return Integer.valueOf(PDataStream.readInt(is));
			case LONG:
				return Long.valueOf(PDataStream.readLong(is));
			case SHORT:
				return Short.valueOf(PDataStream.readShort(is));
			case BYTE:
				return Byte.valueOf(PDataStream.readByte(is));
			case CHARACTER:
				return Character.valueOf(PDataStream.readChar(is));
			case BOOLEAN:
				return Boolean.valueOf(PDataStream.readBoolean(is));
			case FLOAT:
				return Float.valueOf(PDataStream.readFloat(is));
			case DOUBLE:
				return Double.valueOf(PDataStream.readDouble(is));
			case BIG_INTEGER:
				return new BigInteger(PDataStream.readUTF(is));
			case BIG_DECIMAL:
				return new BigDecimal(PDataStream.readUTF(is));
			case ARRAY: {
				Class componentType = loadType(PDataStream.readUTF(is), loader);
				int length = PDataStream.readInt(is);
				// For a primitive component type, Array.set unwraps each boxed element. An element
				// whose tag does not match, such as a STRING inside an int array, makes Array.set
				// throw IllegalArgumentException.
				Object array = Array.newInstance(componentType, length);
				for (int i = 0; i < length; i++) {
					Array.set(array, i, readValue(is, loader));
				}
				return array;
			}
			case VECTOR:
			case LIST: {
				int size = PDataStream.readInt(is);
				List list = tag == VECTOR ? (List) new Vector(size) : new ArrayList(size);
				for (int i = 0; i < size; i++) {
					list.add(readValue(is, loader));
				}
				return list;
			}
			case HASHTABLE: {
				// A Hashtable rejects null keys and values, so a NULL-tagged entry under this tag
				// makes put throw NullPointerException.
				Hashtable table = new Hashtable();
				readMap(table, is, loader);
				return table;
			}
			case MAP: {
				HashMap map = new HashMap();
				readMap(map, is, loader);
				return map;
			}
			case EXTERNALIZABLE: {
				Class type = loadType(PDataStream.readUTF(is), loader);
				// newInstance needs an accessible no-argument constructor. readObject must consume
				// exactly the bytes that writeObject produced, or every value after it is read out
				// of step.
				Externalizable ext = (Externalizable) type.newInstance();
				ext.readObject(is);
				return ext;
			}
			default:
				throw new IOException("Unknown value type tag: " + tag);
		}
	}

	/** Writes the entry count, then key and value of each entry. */
	static void writeMap(Map map, OutputStream os) throws Exception {
		// Example: {"a"=1} is written as count 1, then tag 1 with UTF "a" (length 00 01 and one
		// byte), then tag 2 with four bytes.
		PDataStream.writeInt(map.size(), os);
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			writeValue(entry.getKey(), os);
			writeValue(entry.getValue(), os);
		}
	}

	/** Same layout as {@link #writeMap}. */
	static void writeDictionary(Dictionary dictionary, OutputStream os) throws Exception {
		PDataStream.writeInt(dictionary.size(), os);
		// Walking keys() and calling get() lets any Dictionary be written, not only those that are
		// also Maps.
		for (Enumeration keys = dictionary.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			writeValue(key, os);
			writeValue(dictionary.get(key), os);
		}
	}

	/** Reads entries written by {@link #writeMap} into the given map. */
	static void readMap(Map map, InputStream is, ClassLoader loader) throws Exception {
		// Entries are added to what the map already holds; a key read twice keeps the last value
		// read.
		int size = PDataStream.readInt(is);
		for (int i = 0; i < size; i++) {
			Object key = readValue(is, loader);
			map.put(key, readValue(is, loader));
		}
	}

	/**
	 * Class.forName cannot resolve the primitive keywords, so the eight primitive types are
	 * matched here. Any other name is loaded and initialized through the given loader, or through
	 * this class's loader when none is given.
	 */
	private static Class loadType(String name, ClassLoader loader) throws ClassNotFoundException {
		if ("int".equals(name)) return int.class;
		if ("long".equals(name)) return long.class;
		if ("short".equals(name)) return short.class;
		if ("byte".equals(name)) return byte.class;
		if ("char".equals(name)) return char.class;
		if ("boolean".equals(name)) return boolean.class;
		if ("float".equals(name)) return float.class;
		if ("double".equals(name)) return double.class;
		return Class.forName(name, true, loader != null ? loader : Values.class.getClassLoader());
	}
}
