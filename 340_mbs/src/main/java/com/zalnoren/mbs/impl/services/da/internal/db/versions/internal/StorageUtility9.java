/*
 * Encodes values into byte streams and decodes them back, building every record from PDataStream
 * primitives and UTF strings. Each write_ method has a read_ counterpart that must consume the
 * same fields in the same order, so the two sides of a pair have to change together. Collections
 * carry an int count before their elements, and typed values carry an int tag before their
 * payload. The string-keyed map writers use a count of -1 to mean a null map, and they swap keys
 * or values of the wrong type for empty strings while logging a warning through LogInternal.
 * Readers intern every decoded string.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.util.io.PDataStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class StorageUtility9 {
	/**
	 * These codes only choose the warning prefix built in getLogPrefix; a code outside 1 to 6
	 * gives an empty prefix, so the warning is still logged but without device context.
	 */
	public static final int LOG_USER_PROPERTIES = 1;
	public static final int LOG_SPI_PROPERTIES = 2;
	public static final int LOG_ADDING_PROPERTIES = 3;
	public static final int LOG_DCO_PROPERTY_METADATA = 4;
	public static final int LOG_DCO_OPERATION_METADATA = 5;
	public static final int LOG_DEVICE_CONFIG_PROPERTIES = 6;
	
	/**
	 * Tags written before each value by write_String_Object_NotNull and matched by
	 * read_String_Object; they are part of the stored format, so renumbering them would make
	 * streams written earlier decode as the wrong type.
	 */
	private static final int METADATA_STRING = 1;
	private static final int METADATA_STRING_ARRAY = 2;
	private static final int METADATA_MAP = 3;
	
	
	/**
	 * Tags written by write_ConfigTreeValue and switched on in read_ConfigTreeValue; each number
	 * must keep the same meaning on both sides and in data already stored.
	 */
	private static final int CONFIG_TREE_STRING = 1;
	private static final int CONFIG_TREE_INTEGER = 2;
	private static final int CONFIG_TREE_BYTE = 3;
	private static final int CONFIG_TREE_BOOLEAN = 4;
	private static final int CONFIG_TREE_LONG = 5;
	private static final int CONFIG_TREE_DOUBLE = 6;
	private static final int CONFIG_TREE_FLOAT = 7;
	private static final int CONFIG_TREE_BYTE_ARRAY = 8;
	private static final int CONFIG_TREE_STRING_ARRAY = 9;
	private static final int CONFIG_TREE_CHAR_ARRAY = 10;
	private static final int CONFIG_TREE_INT_ARRAY = 11;
	private static final int CONFIG_TREE_BOOLEAN_ARRAY = 12;
	private static final int CONFIG_TREE_LONG_ARRAY = 13;
	private static final int CONFIG_TREE_SHORT_ARRAY = 14;
	private static final int CONFIG_TREE_DOUBLE_ARRAY = 15;
	private static final int CONFIG_TREE_FLOAT_ARRAY = 16;
	private static final int CONFIG_TREE_MAP_PROP = 17;
	private static final int CONFIG_TREE_CHAR_PROP = 18;
	
	/**
	 * Writes the element count first so read_ByteArray can size its buffer before reading the raw
	 * bytes that follow.
	 */
	public static void write_ByteArray(byte[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		os.write(array);
	}
	
	/**
	 * The count read here fixes the array size, so the loop below must fill exactly that many
	 * bytes or fail.
	 */
	public static byte[] read_ByteArray(InputStream is) throws Exception {
		byte[] array = new byte[PDataStream.readInt(is)];
		// read until the array is full, a single read may return fewer bytes
		for (int i = 0, n; i < array.length; i += n) {
			n = is.read(array, i, array.length - i);
			// A return of -1 means the stream ended before the declared length was reached, e.g. a
			// length of 10 with only 6 bytes left fails here rather than returning a partly zeroed
			// array.
			if (n == -1) {
				throw new EOFException();
			}
		}
		return array;
	}
	
	/**
	 * The same layout holds for every primitive array pair below: an int count, then each element
	 * written one at a time with the matching PDataStream call.
	 */
	public static void write_CharArray(char[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeChar(array[i], os);
		}
	}
	
	/**
	 * Reads the count first and then exactly that many chars, mirroring write_CharArray.
	 */
	public static char[] read_CharArray(InputStream is) throws Exception {
		char[] array = new char[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readChar(is);
		}
		return array;
	}
	
	public static void write_BooleanArray(boolean[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeBoolean(array[i], os);
		}
	}
	
	/**
	 * An empty array round-trips as a count of 0 with no elements after it.
	 */
	public static boolean[] read_BooleanArray(InputStream is) throws Exception {
		boolean[] array = new boolean[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readBoolean(is);
		}
		return array;
	}
	
	public static void write_IntArray(int[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeInt(array[i], os);
		}
	}
	
	public static int[] read_IntArray(InputStream is) throws Exception {
		int[] array = new int[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readInt(is);
		}
		return array;
	}
	
	/**
	 * Each long goes through PDataStream.writeLong, so read_LongArray must use readLong for the
	 * same count.
	 */
	public static void write_LongArray(long[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeLong(array[i], os);
		}
	}
	
	public static long[] read_LongArray(InputStream is) throws Exception {
		long[] array = new long[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readLong(is);
		}
		return array;
	}
	
	public static void write_FloatArray(float[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeFloat(array[i], os);
		}
	}
	
	public static float[] read_FloatArray(InputStream is) throws Exception {
		float[] array = new float[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readFloat(is);
		}
		return array;
	}
	
	public static void write_DoubleArray(double[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeDouble(array[i], os);
		}
	}
	
	public static double[] read_DoubleArray(InputStream is) throws Exception {
		double[] array = new double[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readDouble(is);
		}
		return array;
	}
	
	/**
	 * Shorts use writeShort; read_ShortArray must read them with readShort, not readInt, or every
	 * following field shifts.
	 */
	public static void write_ShortArray(short[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeShort(array[i], os);
		}
	}
	
	public static short[] read_ShortArray(InputStream is) throws Exception {
		short[] array = new short[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readShort(is);
		}
		return array;
	}
	
	public static void write_StringArray(String[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeUTF(array[i], os);
		}
	}
	
	/**
	 * Each string is interned, so equal keys decoded from many records share a single String
	 * instance.
	 */
	public static String[] read_StringArray(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		String[] array = new String[size];
		for (int i = 0; i < size; i++) {
			array[i] = PDataStream.readUTF(is).intern();
		}
		return array;
	}
	
	/**
	 * The list is raw, and each element is cast to String; an element of any other type throws
	 * ClassCastException partway through, after the count has already been written.
	 */
	public static void write_StringList(ArrayList array, OutputStream os) throws Exception {
		int size = array.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF((String) array.get(i), os);
		}
	}
	
	/**
	 * Capacity is preset to the stored count, so adding the elements never grows the list.
	 */
	public static ArrayList read_StringList(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		ArrayList array = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			array.add(PDataStream.readUTF(is).intern());
		}
		return array;
	}

	/**
	 * Keys and values are both written as tagged config-tree values, so a nested Map recurses back
	 * here through write_ConfigTreeValue; entries appear in the map's own iteration order.
	 */
	public static void write_Map(Map map, OutputStream os) throws Exception{
		int size = map.size();
		PDataStream.writeInt(size, os);
		
		Iterator iterator = map.entrySet().iterator();
		while(iterator.hasNext()){
			Entry entry = (Entry) iterator.next();
			Object key = entry.getKey();
			write_ConfigTreeValue(key, os);
			Object value = entry.getValue();
			write_ConfigTreeValue(value, os);
		}
	}
	
	public static HashMap read_Map(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		// With load factor 1 the resize threshold equals the table capacity, which HashMap rounds
		// up to a power of two, e.g. 5 entries get a table of 8 and are inserted without
		// rehashing; a count of 0 is given capacity 1.
		HashMap map = new HashMap(size == 0 ? 1 : size, 1);
		for (int i = 0; i < size; i++) {
			Object key = read_ConfigTreeValue(is);
			Object value = read_ConfigTreeValue(is);
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * A null map is stored as a count of -1, which read_String_String turns back into null; any
	 * other map goes to the NotNull writer with no adapter name.
	 */
	public static void write_String_String(Map data, OutputStream os, int log, String uid, String dc, String dcOperation) throws Exception {
		if (data == null) {
			PDataStream.writeInt(-1, os);
			return;
		}
		
		write_String_String_NotNull(data, os, log, uid, dc, dcOperation, null);
	}
	
	/**
	 * The caller must pass a non-null map. Each key and value that is not a String is written as
	 * an empty string, so two bad keys both decode as the same key "" and the later entry replaces
	 * the earlier one in the map built by read_String_String.
	 */
	public static void write_String_String_NotNull(Map data, OutputStream os, int log, String uid, String dc, String dcOperation, String adapterName) throws Exception {
		PDataStream.writeInt(data.size(), os);
		Iterator it = data.entrySet().iterator();
		Entry entry;
		while (it.hasNext()) {
			entry = (Entry) it.next();
			
			Object key = entry.getKey();
			if (key instanceof String) {
				PDataStream.writeUTF((String) key, os);
			}
			else {
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, null, dcOperation, adapterName) + "There is key not instance of String: " + toLogString(key));
			}
			
			Object value = entry.getValue();
			if (value instanceof String) {
				PDataStream.writeUTF((String) value, os);
			}
			else {
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, null, dcOperation, adapterName) + "The key '" + key + "' has value not instance of String: " + toLogString(value));
			}
		}
	}
	
	/**
	 * Writes name and value pairs with no null marker, so read_HomeDevicePropertyArray always gets
	 * a count of 0 or more.
	 */
	public static void write_HomeDevicePropertyArray(HDMPropertyArray9 data, OutputStream os) throws IOException {
		int size = data.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF(data.getProperty(i).propertyName, os);
			PDataStream.writeUTF(data.getValue(i), os);
		}
	}
	
	public static HashMap read_String_String(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		if (size == -1) {
			return null;
		}
		
		HashMap metadata = new HashMap(size == 0 ? 1 : size, 1);
		for (int i = 0; i < size; i++) {
			// Java evaluates arguments left to right, so the key string is read from the stream
			// before its value, matching the write order.
			metadata.put(PDataStream.readUTF(is).intern(), PDataStream.readUTF(is).intern());
		}
		
		return metadata;
	}
	
	/**
	 * Each name and value pair is passed to propertyManager.put together with the array being
	 * filled; the array is created with the stored count, or 1 when the count is 0.
	 */
	public static HDMPropertyArray9 read_HomeDevicePropertyArray(HDMPropertyManager9 propertyManager, InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		HDMPropertyArray9 properties = new HDMPropertyArray9(size == 0 ? 1 : size);
		for (int i = 0; i < size; i++) {
			propertyManager.put(properties, PDataStream.readUTF(is).intern(), PDataStream.readUTF(is).intern());
		}
		return properties;
	}
	
	/**
	 * Same null convention as write_String_String: -1 for a null map, otherwise the full encoding.
	 */
	public static void write_String_Object(Map data, OutputStream os, int log, String uid, String dc, String dcProperty) throws Exception {
		if (data == null) {
			PDataStream.writeInt(-1, os);
			return;
		}
		
		write_String_Object_NotNull(data, os, log, uid, dc, dcProperty);
	}
	
	/**
	 * Each value is preceded by a METADATA tag so the reader knows how to decode it; nested maps
	 * recurse with the same log context. A value of an unsupported type is stored as the STRING
	 * tag with an empty string, so it reads back as "".
	 */
	public static void write_String_Object_NotNull(Map data, OutputStream os, int log, String uid, String dc, String dcProperty) throws Exception {
		PDataStream.writeInt(data.size(), os);
		Iterator it = data.entrySet().iterator();
		Entry entry;
		while (it.hasNext()) {
			entry = (Entry) it.next();
			
			Object key = entry.getKey();
			if (key instanceof String) {
				PDataStream.writeUTF((String) key, os);
			}
			else {
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, dcProperty, null, null) + "There is key not instance of String: " + toLogString(key));
			}
			
			Object value = entry.getValue();
			if (value instanceof String) {
				PDataStream.writeInt(METADATA_STRING, os);
				PDataStream.writeUTF((String) value, os);
			}
			else if (value instanceof String[]) {
				PDataStream.writeInt(METADATA_STRING_ARRAY, os);
				write_StringArray((String[]) value, os);
			}
			else if (value instanceof Map) {
				PDataStream.writeInt(METADATA_MAP, os);
				write_String_Object_NotNull((Map) value, os, log, uid, dc, dcProperty);
			}
			else {
				PDataStream.writeInt(METADATA_STRING, os);
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, dcProperty, null, null) + "The key '" + key + "' has value not instance of String, String[] or Map: " + toLogString(value));
			}
		}
	}
	
	/**
	 * A count of -1 returns null; nested maps written by write_String_Object_NotNull never carry
	 * -1, so the recursive call below always sees a real count.
	 */
	public static HashMap read_String_Object(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		if (size == -1) {
			return null;
		}
		
		HashMap metadata = new HashMap(size == 0 ? 1 : size, 1);
		for (int i = 0; i < size; i++) {
			String key = PDataStream.readUTF(is).intern();
			int data = PDataStream.readInt(is);
			Object value;
			// The tag read just above selects how the value payload is decoded.
			switch (data) {
			case METADATA_STRING:
				value = PDataStream.readUTF(is).intern();
				break;
			case METADATA_STRING_ARRAY:
				value = read_StringArray(is);
				break;
			case METADATA_MAP:
				value = read_String_Object(is);
				break;
			// An unknown tag adds no entry for that key.
			default:
				continue;
			}
			metadata.put(key, value);
		}
		
		return metadata;
	}
	
	
	
	/**
	 * Writes a type tag followed by the payload; the first matching instanceof branch wins, and
	 * null matches none of them.
	 */
	public static void write_ConfigTreeValue(Object value, OutputStream os) throws Exception {
		if (value instanceof String) {
			PDataStream.writeInt(CONFIG_TREE_STRING, os);
			PDataStream.writeUTF((String) value, os);
		}
		else  if (value instanceof Integer) {
			PDataStream.writeInt(CONFIG_TREE_INTEGER, os);
			PDataStream.writeInt(((Integer) value).intValue(), os);
		}
		else  if (value instanceof Byte) {
			PDataStream.writeInt(CONFIG_TREE_BYTE, os);
			// os.write keeps only the low 8 bits, and the mask holds the value in 0 to 255, e.g.
			// the byte -1 is written as 255.
			os.write(((Byte) value).byteValue() & 0xff);
		}
		else  if (value instanceof Boolean) {
			PDataStream.writeInt(CONFIG_TREE_BOOLEAN, os);
			PDataStream.writeBoolean(((Boolean) value).booleanValue(), os);
		}
		else  if (value instanceof Long) {
			PDataStream.writeInt(CONFIG_TREE_LONG, os);
			PDataStream.writeLong(((Long) value).longValue(), os);
		}
		else  if (value instanceof Double) {
			PDataStream.writeInt(CONFIG_TREE_DOUBLE, os);
			PDataStream.writeDouble(((Double) value).doubleValue(), os);
		}
		else  if (value instanceof Float) {
			PDataStream.writeInt(CONFIG_TREE_FLOAT, os);
			PDataStream.writeFloat(((Float) value).floatValue(), os);
		}
		else  if (value instanceof byte[]) {
			PDataStream.writeInt(CONFIG_TREE_BYTE_ARRAY, os);
			write_ByteArray((byte[]) value, os);
		}
		else  if (value instanceof String[]) {
			PDataStream.writeInt(CONFIG_TREE_STRING_ARRAY, os);
			write_StringArray((String[]) value, os);
		}
		else  if (value instanceof char[]) {
			PDataStream.writeInt(CONFIG_TREE_CHAR_ARRAY, os);
			write_CharArray((char[]) value, os);
		}
		else  if (value instanceof int[]) {
			PDataStream.writeInt(CONFIG_TREE_INT_ARRAY, os);
			write_IntArray((int[]) value, os);
		}
		else  if (value instanceof boolean[]) {
			PDataStream.writeInt(CONFIG_TREE_BOOLEAN_ARRAY, os);
			write_BooleanArray((boolean[]) value, os);
		}
		else  if (value instanceof double[]) {
			PDataStream.writeInt(CONFIG_TREE_DOUBLE_ARRAY, os);
			write_DoubleArray((double[]) value, os);
		}
		else  if (value instanceof short[]) {
			PDataStream.writeInt(CONFIG_TREE_SHORT_ARRAY, os);
			write_ShortArray((short[]) value, os);
		}
		else  if (value instanceof float[]) {
			PDataStream.writeInt(CONFIG_TREE_FLOAT_ARRAY, os);
			write_FloatArray((float[]) value, os);
		}
		else  if (value instanceof long[]) {
			PDataStream.writeInt(CONFIG_TREE_LONG_ARRAY, os);
			write_LongArray((long[]) value, os);
		}
		else  if (value instanceof Map) {
			PDataStream.writeInt(CONFIG_TREE_MAP_PROP, os);
			write_Map((Map) value, os);
		}
		else  if (value instanceof Character) {
			PDataStream.writeInt(CONFIG_TREE_CHAR_PROP, os);
			PDataStream.writeChar(((Character) value).charValue(), os);
		}
		else {
			PDataStream.writeInt(CONFIG_TREE_STRING, os);
			PDataStream.writeUTF("", os);
			LogInternal.warningStorage("Unsupported config tree value stored as empty string: " + toLogString(value));
		}
	}

	/**
	 * Reads the tag first and then decodes the payload with the reader paired to it; an unknown
	 * tag throws IOException, so decoding cannot continue past it.
	 */
	public static Object read_ConfigTreeValue(InputStream is) throws Exception {
		int type = PDataStream.readInt(is);
		switch (type) {
		case CONFIG_TREE_STRING:
			return PDataStream.readUTF(is).intern();
		case CONFIG_TREE_INTEGER:
			return new Integer(PDataStream.readInt(is));
		case CONFIG_TREE_BYTE:
			return new Byte(PDataStream.readByte(is));
		case CONFIG_TREE_BOOLEAN:
			// Returns the shared Boolean constants instead of allocating new objects.
			return PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE;
		case CONFIG_TREE_LONG:
			return new Long(PDataStream.readLong(is));
		case CONFIG_TREE_DOUBLE:
			return new Double(PDataStream.readDouble(is));
		case CONFIG_TREE_FLOAT:
			return new Float(PDataStream.readFloat(is));
		case CONFIG_TREE_BYTE_ARRAY:
			return read_ByteArray(is);
		case CONFIG_TREE_STRING_ARRAY:
			return read_StringArray(is);
		case CONFIG_TREE_CHAR_ARRAY:
			return read_CharArray(is);
		case CONFIG_TREE_INT_ARRAY:
			return read_IntArray(is);
		case CONFIG_TREE_BOOLEAN_ARRAY:
			return read_BooleanArray(is);
		case CONFIG_TREE_LONG_ARRAY:
			return read_LongArray(is);
		case CONFIG_TREE_SHORT_ARRAY:
			return read_ShortArray(is);
		case CONFIG_TREE_DOUBLE_ARRAY:
			return read_DoubleArray(is);
		case CONFIG_TREE_FLOAT_ARRAY:
			return read_FloatArray(is);
		case CONFIG_TREE_MAP_PROP:
			return read_Map(is);
		case CONFIG_TREE_CHAR_PROP:
			return new Character(PDataStream.readChar(is));
		default:
			throw new IOException("Unsupported value type: " + type);
		}
	}
	
	/**
	 * Builds the context text that starts each warning. dcProperty is used only for code 4,
	 * dcOperation only for code 5 and adapterName only for code 6; every other argument is ignored
	 * for those codes.
	 */
	private static String getLogPrefix(int log, String uid, String dc, String dcProperty, String dcOperation, String adapterName) {
		switch (log) {
		case LOG_USER_PROPERTIES:
			return "The home device '" + uid + "' has incorrect user additional property. ";
		case LOG_SPI_PROPERTIES:
			return "The home device '" + uid + "' has incorrect HomeDeviceSpi property. ";
		case LOG_ADDING_PROPERTIES:
			return "The home device '" + uid + "' is added or updated with incorrect device property. ";
		case LOG_DCO_PROPERTY_METADATA:
			return "The home device '" + uid + "' has device class object property '" + dc + '.' + dcProperty + "' with incorrect metadata. ";
		case LOG_DCO_OPERATION_METADATA:
			return "The home device '" + uid + "' has device class object operation '" + dc + '.' + dcOperation + "' with incorrect metadata. ";
		case LOG_DEVICE_CONFIG_PROPERTIES:
			return "Device configuration for adapter '" + adapterName + "' has incorrect properties. ";
		default:
			return "";
		}
	}
	
	/**
	 * Logs the class name together with toString so the warning shows which type was rejected;
	 * null is logged as "null".
	 */
	private static String toLogString(Object data) {
		return data == null ? "null" : data.getClass().getName() + ", " + data;
	}
}
