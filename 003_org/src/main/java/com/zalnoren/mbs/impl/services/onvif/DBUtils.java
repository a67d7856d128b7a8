/*
 * Encodes and decodes values in a tagged binary format over PDataStream. writeObject writes an int
 * type tag followed by the payload, recursing into collections and maps. readObject reads the tag
 * back and dispatches to the matching PDataStream read, readList or readMap. The two methods must
 * stay in step, reading each tag's payload in the order it was written. For example, a list
 * holding "a" and null is written as TYPE_LIST, size 2, TYPE_STRING, "a", TYPE_NULL.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.data.Service;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DBUtils {
	// Types
	private static final int TYPE_BOOLEAN = 1;
	/**
	 * Tag values are part of the stored format, so changing one makes previously written data
	 * unreadable or misread.
	 */
	private static final int TYPE_INTEGER = 2;
	private static final int TYPE_FLOAT = 3;
	private static final int TYPE_STRING = 4;
	private static final int TYPE_DOUBLE = 5;
	private static final int TYPE_LONG = 6;
	private static final int TYPE_BYTE = 7;
	private static final int TYPE_LIST = 10;
	private static final int TYPE_MAP = 11;
	private static final int TYPE_NULL = 12;
	private static final int CUSTOM_OBJECT_TYPE_SERVICE = 13;

	/**
	 * The class holds only static helpers; the constructor throws so that no instance can be
	 * created, even through reflection.
	 */
	private DBUtils() {
		throw new IllegalStateException("DBUtils Utility class");
	}

	public static Object readObject(InputStream iStream) throws IOException {
		// Every encoded value starts with this int tag; an unknown tag raises IOException because
		// the payload length cannot be known.
		int type = PDataStream.readInt(iStream);

		switch (type) {
		case TYPE_BOOLEAN:
			return PDataStream.readBoolean(iStream);
		case TYPE_INTEGER:
			return PDataStream.readInt(iStream);
		case TYPE_FLOAT:
			return PDataStream.readFloat(iStream);
		case TYPE_STRING:
			return PDataStream.readUTF(iStream);
		case TYPE_DOUBLE:
			return PDataStream.readDouble(iStream);
		case TYPE_LONG:
			return PDataStream.readLong(iStream);
		case TYPE_BYTE:
			return PDataStream.readByte(iStream);
		case TYPE_LIST:
			return readList(iStream);
		case TYPE_MAP:
			return readMap(iStream);
		case TYPE_NULL:
			return null;
		case CUSTOM_OBJECT_TYPE_SERVICE:
			// Java evaluates constructor arguments left to right, so the three strings are taken
			// in the namespace, xAddr, version order that writeObject uses.
			return new Service(PDataStream.readUTF(iStream), PDataStream.readUTF(iStream), PDataStream.readUTF(iStream));
		default:
			throw new IOException("Type not supported.");
		}
	}

	private static Object readMap(InputStream iStream) throws IOException {
		int sizeOfMap = PDataStream.readInt(iStream);
		// LinkedHashMap keeps entries in stream order, which is the iteration order of the map
		// that was written.
		Map<String, Object> map = new LinkedHashMap<String, Object>(sizeOfMap);
		for (int i = 0; i < sizeOfMap; i++) {
			String key = PDataStream.readUTF(iStream);
			Object value = readObject(iStream);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Reads the element count and then that many tagged values; any Collection that was written,
	 * including a Set, comes back as an ArrayList.
	 */
	private static List<Object> readList(InputStream iStream) throws IOException {
		int size = PDataStream.readInt(iStream);
		List<Object> listValues = new ArrayList<Object>(size);
		for (int i = 0; i < size; i++) {
			listValues.add(readObject(iStream));
		}
		return listValues;
	}

	@SuppressWarnings("unchecked")
	public static void writeObject(Object value, OutputStream oStream) throws IOException {
		if (value instanceof String) {
			PDataStream.writeInt(TYPE_STRING, oStream);
			PDataStream.writeUTF((String) value, oStream);
		}
		else if (value instanceof Integer) {
			PDataStream.writeInt(TYPE_INTEGER, oStream);
			PDataStream.writeInt((Integer) value, oStream);
		}
		else if (value instanceof Boolean) {
			PDataStream.writeInt(TYPE_BOOLEAN, oStream);
			PDataStream.writeBoolean((Boolean) value, oStream);
		}
		else if (value instanceof Float) {
			PDataStream.writeInt(TYPE_FLOAT, oStream);
			PDataStream.writeFloat((Float) value, oStream);
		}
		else if (value instanceof Double) {
			PDataStream.writeInt(TYPE_DOUBLE, oStream);
			PDataStream.writeDouble((Double) value, oStream);
		}
		else if (value instanceof Long) {
			PDataStream.writeInt(TYPE_LONG, oStream);
			PDataStream.writeLong((Long) value, oStream);
		}
		else if (value instanceof Byte) {
			PDataStream.writeInt(TYPE_BYTE, oStream);
			PDataStream.writeByte((Byte) value, oStream);
		}
		else if (value instanceof Collection) {
			Collection<Object> collection = (Collection<Object>) value;
			PDataStream.writeInt(TYPE_LIST, oStream);
			PDataStream.writeInt(collection.size(), oStream);
			if (collection.size() > 0) {
				Iterator<Object> iterator = collection.iterator();
				while (iterator.hasNext()) {
					Object collectionValue = iterator.next();
					writeObject(collectionValue, oStream);
				}
			}
		}
		else if (value instanceof Map) {
			PDataStream.writeInt(TYPE_MAP, oStream);
			Map<Object, Object> map = (Map<Object, Object>) value;
			PDataStream.writeInt(map.size(), oStream);
			Set<Entry<Object, Object>> entrySet = map.entrySet();
			for (Entry<Object, Object> entry : entrySet) {
				// Keys are written as bare UTF strings without a tag, so every key must be a
				// String; any other key type fails the cast with ClassCastException.
				PDataStream.writeUTF((String) entry.getKey(), oStream);
				writeObject(entry.getValue(), oStream);
			}
		}
		else if (value == null) {
			// A null value writes only its tag, with no payload.
			PDataStream.writeInt(TYPE_NULL, oStream);
		} else if (value instanceof Service) {
			Service service = (Service) value;
			PDataStream.writeInt(CUSTOM_OBJECT_TYPE_SERVICE, oStream);
			// Service fields are written in the same order in which readObject passes them to the
			// Service constructor.
			PDataStream.writeUTF(service.getNamespace(), oStream);
			PDataStream.writeUTF(service.getxAddr(), oStream);
			PDataStream.writeUTF(service.getVersion(), oStream);
		} else {
			throw new IOException("Unknown type " + value);
		}
	}

}
