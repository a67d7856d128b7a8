/*
 * Converts values to and from a binary form on plain streams through PDataStream, and can rebuild
 * nested maps, collections and arrays, including multidimensional ones. The general path starts in
 * write_Value, which writes an int TYPE_* tag chosen by runtime type and then the payload;
 * read_Value reads the tag back and calls the matching reader. Map, list, set and collection
 * elements pass back through write_Value and read_Value, so nesting recurses. Separate formats
 * cover String maps, String-keyed metadata maps, String lists and sets, and DAPropertyArray
 * contents. No field is mutable and nothing in the stream marks where a value ends, so each reader
 * must be called in exactly the order its writer was.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.util.io.PDataStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class StorageUtility {

	/**
	 * LOG_* codes choose the message prefix in getLogPrefix, which switches on the literal numbers
	 * -1 and 3 to 7, so renumbering a constant also means editing that switch.
	 */
	public static final int LOG_NONE = -1;
	public static final int LOG_ADDING_PROPERTIES = 3;
	public static final int LOG_DCO_PROPERTY_METADATA = 4;
	public static final int LOG_DCO_OPERATION_METADATA = 5;
	public static final int LOG_DEVICE_CONFIG_PROPERTIES = 6;
	public static final int LOG_DC_MAPPING = 7;

	/**
	 * Subtags written before each value of a String-keyed metadata map by
	 * write_String_Object_NotNull and switched on by read_String_Object.
	 */
	private static final int METADATA_STRING = 1;
	private static final int METADATA_STRING_ARRAY = 2;
	private static final int METADATA_MAP = 3;

	// value types
	private static final int TYPE_NULL_OBJECT = -1;

	/**
	 * TYPE_* numbers are written into the stream before each value, so changing one makes data
	 * written earlier unreadable; read_Value hands any tag outside -1 and 1..35 to the custom type
	 * handler.
	 */
	private static final int TYPE_STRING = 1;

	private static final int TYPE_BOOLEAN = 2;
	private static final int TYPE_CHARACTER = 3;
	private static final int TYPE_BYTE = 4;
	private static final int TYPE_SHORT = 5;
	private static final int TYPE_INTEGER = 6;
	private static final int TYPE_LONG = 7;
	private static final int TYPE_FLOAT = 8;
	private static final int TYPE_DOUBLE = 9;

	// interfaces
	private static final int TYPE_MAP = 10;
	/**
	 * Sets are written in the same size-plus-elements form as any collection, and the tag alone
	 * tells the reader to build a HashSet.
	 */
	private static final int TYPE_LIST = 11;
	private static final int TYPE_SET = 12;
	// get all other types as collections without specifying the concrete type
	private static final int TYPE_COLLECTION = 13;

	// arrays of primitive wrappers
	private static final int TYPE_ARRAY_STRING = 14;

	/**
	 * Boxed arrays carry a presence flag per element, unlike the primitive arrays under tag 27
	 * onward.
	 */
	private static final int TYPE_ARRAY_BOOLEAN = 15;
	private static final int TYPE_ARRAY_CHARACTER = 16;
	private static final int TYPE_ARRAY_BYTE = 17;
	private static final int TYPE_ARRAY_SHORT = 18;
	private static final int TYPE_ARRAY_INTEGER = 19;
	private static final int TYPE_ARRAY_LONG = 20;
	private static final int TYPE_ARRAY_FLOAT = 21;
	private static final int TYPE_ARRAY_DOUBLE = 22;

	// arrays of collection types
	private static final int TYPE_ARRAY_MAP = 23;
	/**
	 * Arrays of maps and collections write a presence flag per slot and then the nested value in
	 * its own format.
	 */
	private static final int TYPE_ARRAY_LIST = 24;
	private static final int TYPE_ARRAY_SET = 25;
	// get all other types as collections without specifying the concrete type
	private static final int TYPE_ARRAY_COLLECTION = 26;

	// arrays of primitive types
	private static final int TYPE_ARRAY_PRIMITIVE_BOOLEAN = 27;
	/**
	 * Primitive arrays store the raw element values with no per-element flags, since they cannot
	 * hold null.
	 */
	private static final int TYPE_ARRAY_PRIMITIVE_CHARACTER = 28;
	private static final int TYPE_ARRAY_PRIMITIVE_BYTE = 29;
	private static final int TYPE_ARRAY_PRIMITIVE_SHORT = 30;
	private static final int TYPE_ARRAY_PRIMITIVE_INTEGER = 31;
	private static final int TYPE_ARRAY_PRIMITIVE_LONG = 32;
	private static final int TYPE_ARRAY_PRIMITIVE_FLOAT = 33;
	private static final int TYPE_ARRAY_PRIMITIVE_DOUBLE = 34;

	/**
	 * This tag is followed by the component class name, the outer length and each element as a
	 * full tagged value.
	 */
	private static final int TYPE_ARRAY_MULTIDIMENSIONAL = 35;

	/**
	 * Not meant to be instantiated.
	 */
	private StorageUtility() {
	}

	/**
	 * Writes the int length and then all bytes in one call; read_ArrayPrimitiveByte reads this
	 * format back.
	 */
	public static void write_ArrayPrimitiveByte(byte[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		os.write(arr);
	}

	// used for new Byte[]{...}
	public static void write_ArrayByte(Byte[] arr, OutputStream os) throws Exception {
		// Each element is preceded by a presence flag so nulls survive the round trip; {1, null}
		// writes length 2, true, byte 1, false.
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeByte(arr[i], os);
			}
		}
	}

	// returns byte[]
	public static byte[] read_ArrayPrimitiveByte(InputStream is) throws Exception {
		// InputStream.read may return fewer bytes than asked for, so the loop advances by n until
		// the array is full; with length 10 and a first read of 4, the next call asks for 6 at
		// offset 4, and -1 before the array is full becomes EOFException.
		byte[] arr = new byte[PDataStream.readInt(is)];
		for (int i = 0, n; i < arr.length; i += n) {
			n = is.read(arr, i, arr.length - i);
			if (n == -1) {
				throw new EOFException();
			}
		}
		return arr;
	}

	// returns Byte[]
	public static Byte[] read_ArrayByte(InputStream is) throws Exception {
		// Reads what write_ArrayByte wrote: a false flag leaves the slot null and a true flag is
		// followed by the byte.
		Byte[] arr = new Byte[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = new Byte(PDataStream.readByte(is));
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	// used for new char[]{...}
	public static void write_ArrayPrimitiveCharacter(char[] arr, OutputStream os) throws Exception {
		// Every char is written in order after the length; read_ArrayPrimitiveCharacter reads
		// exactly that many back.
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			PDataStream.writeChar(arr[i], os);
		}
	}

	// used for new Character[]{...}
	public static void write_ArrayCharacter(Character[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeChar(arr[i], os);
			}
		}
	}

	// returns char[]
	public static char[] read_ArrayPrimitiveCharacter(InputStream is) throws Exception {
		char[] arr = new char[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = PDataStream.readChar(is);
		}
		return arr;
	}

	// returns Character[]
	public static Character[] read_ArrayCharacter(InputStream is) throws Exception {
		// Mirrors write_ArrayCharacter, with one presence flag in front of each char.
		Character[] arr = new Character[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = new Character(PDataStream.readChar(is));
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	// used for new boolean[]{...}
	public static void write_ArrayPrimitiveBoolean(boolean[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			PDataStream.writeBoolean(arr[i], os);
		}
	}

	// used for new Boolean[]{...}
	public static void write_ArrayBoolean(Boolean[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeBoolean(arr[i], os);
			}
		}
	}

	// returns boolean[]
	public static boolean[] read_ArrayPrimitiveBoolean(InputStream is) throws Exception {
		boolean[] arr = new boolean[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = PDataStream.readBoolean(is);
		}
		return arr;
	}

	// returns Boolean[]
	public static Boolean[] read_ArrayBoolean(InputStream is) throws Exception {
		Boolean[] arr = new Boolean[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			if (PDataStream.readBoolean(is)) {
				// Reuses the shared Boolean constants rather than allocating a new wrapper for
				// each element.
				arr[i] = PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE;
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	// used for new int[]{...}
	public static void write_ArrayPrimitiveInteger(int[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			PDataStream.writeInt(arr[i], os);
		}
	}

	// used for new Integer[]{...}
	public static void write_ArrayInteger(Integer[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeInt(arr[i], os);
			}
		}
	}

	// returns int[]
	public static int[] read_ArrayPrimitiveInteger(InputStream is) throws Exception {
		int[] arr = new int[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = PDataStream.readInt(is);
		}
		return arr;
	}

	// returns Integer[]
	public static Integer[] read_ArrayInteger(InputStream is) throws Exception {
		// Same flag-then-value layout as write_ArrayInteger; an array of length 0 reads only the
		// length.
		Integer[] arr = new Integer[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = new Integer(PDataStream.readInt(is));
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	// used for new long[]{...}
	public static void write_ArrayPrimitiveLong(long[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			PDataStream.writeLong(arr[i], os);
		}
	}

	// used for new Long[]{...}
	public static void write_ArrayLong(Long[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeLong(arr[i], os);
			}
		}
	}

	// returns long[]
	public static long[] read_ArrayPrimitiveLong(InputStream is) throws Exception {
		long[] arr = new long[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = PDataStream.readLong(is);
		}
		return arr;
	}

	// returns Long[]
	public static Long[] read_ArrayLong(InputStream is) throws Exception {
		Long[] arr = new Long[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = new Long(PDataStream.readLong(is));
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	// used for new float[]{...}
	public static void write_ArrayPrimitiveFloat(float[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			PDataStream.writeFloat(arr[i], os);
		}
	}

	// used for new Float[]{...}
	public static void write_ArrayFloat(Float[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeFloat(arr[i], os);
			}
		}
	}

	// returns float[]
	public static float[] read_ArrayPrimitiveFloat(InputStream is) throws Exception {
		float[] arr = new float[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = PDataStream.readFloat(is);
		}
		return arr;
	}

	// returns Float[]
	public static Float[] read_ArrayFloat(InputStream is) throws Exception {
		Float[] arr = new Float[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = new Float(PDataStream.readFloat(is));
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	// used for new double[]{...}
	public static void write_ArrayPrimitiveDouble(double[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			PDataStream.writeDouble(arr[i], os);
		}
	}

	// used for new Double[]{...}
	public static void write_ArrayDouble(Double[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeDouble(arr[i], os);
			}
		}
	}

	// returns double[]
	public static double[] read_ArrayPrimitiveDouble(InputStream is) throws Exception {
		double[] arr = new double[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = PDataStream.readDouble(is);
		}
		return arr;
	}

	// returns Double[]
	public static Double[] read_ArrayDouble(InputStream is) throws Exception {
		Double[] arr = new Double[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = arr[i] = new Double(PDataStream.readDouble(is));
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	// used for new short[]{...}
	public static void write_ArrayPrimitiveShort(short[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			PDataStream.writeShort(arr[i], os);
		}
	}

	// used for new Short[]{...}
	public static void write_ArrayShort(Short[] arr, OutputStream os) throws Exception {
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeShort(arr[i], os);
			}
		}
	}

	// returns short[]
	public static short[] read_ArrayPrimitiveShort(InputStream is) throws Exception {
		short[] arr = new short[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = PDataStream.readShort(is);
		}
		return arr;
	}

	// returns Short[]
	public static Short[] read_ArrayShort(InputStream is) throws Exception {
		Short[] arr = new Short[PDataStream.readInt(is)];
		for (int i = 0; i < arr.length; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = new Short(PDataStream.readShort(is));
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	public static void write_ArrayString(String[] arr, OutputStream os) throws Exception {
		// Strings use writeUTF behind a presence flag so that null slots round-trip.
		PDataStream.writeInt(arr.length, os);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeUTF(arr[i], os);
			}
		}
	}

	public static String[] read_ArrayString(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		String[] arr = new String[size];
		for (int i = 0; i < size; i++) {
			if (PDataStream.readBoolean(is)) {
				// Strings read back are interned, so equal strings from many stored entries share
				// one instance.
				arr[i] = PDataStream.readUTF(is).intern();
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	public static void write_StringList(List<String> l, OutputStream os) throws Exception {
		// No presence flags are written here, and each element is fetched by index, so the list
		// should support fast get(i).
		int size = l.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF(l.get(i), os);
		}
	}

	public static ArrayList<String> read_StringList(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		// The result is always an ArrayList, whatever list type was written.
		ArrayList<String> l = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			l.add(PDataStream.readUTF(is).intern());
		}
		return l;
	}

	// arrays of non-primitive types -- add the object type to the write and read methods

	public static void write_Map(Map map, OutputStream os, CustomTypeHandler customTypeHandler) throws Exception {
		// Writes the entry count and then key and value alternately, each as a full tagged value,
		// so keys and values may be any supported type, including nested maps.
		int size = map.size();
		PDataStream.writeInt(size, os);
		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			write_Value(entry.getKey(), os, customTypeHandler);
			write_Value(entry.getValue(), os, customTypeHandler);
		}
	}

	public static void write_ArrayMap(Map[] arr, OutputStream os, CustomTypeHandler customTypeHandler) throws Exception {
		int len = arr.length;
		// Each slot gets a presence flag, and non-null maps follow in write_Map's format.
		PDataStream.writeInt(len, os);
		for (int i = 0; i < len; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				write_Map(arr[i], os, customTypeHandler);
			}
		}
	}

	public static HashMap<Object, Object> read_Map(InputStream is, DeviceClassLoader deviceClassLoader,
			CustomTypeHandler customTypeHandler) throws Exception {
		int size = PDataStream.readInt(is);
		// Capacity equals the entry count (1 when empty) with load factor 1, so filling the map
		// causes no rehash; if two keys read back equal, the later value wins.
		HashMap<Object, Object> ret = new HashMap<Object, Object>((size == 0) ? 1 : size, 1);
		for (int i = 0; i < size; i++) {
			Object key = read_Value(is, deviceClassLoader, customTypeHandler);
			Object value = read_Value(is, deviceClassLoader, customTypeHandler);
			ret.put(key, value);
		}
		return ret;
	}

	public static Map[] read_ArrayMap(InputStream is, DeviceClassLoader deviceClassLoader,
			CustomTypeHandler customTypeHandler) throws Exception {
		int len = PDataStream.readInt(is);
		Map[] arr = new Map[len];
		for (int i = 0; i < len; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = read_Map(is, deviceClassLoader, customTypeHandler);
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	public static void write_List(List list, OutputStream os, CustomTypeHandler customTypeHandler) throws Exception {
		// RandomAccess lists are walked by index; other lists go through write_Collection, which
		// writes the same size-then-elements layout, so read_List reads either one.
		if (list instanceof RandomAccess) {
			int size = list.size();
			PDataStream.writeInt(size, os);
			for (int i = 0; i < size; i++) {
				write_Value(list.get(i), os, customTypeHandler);
			}
		} else {
			write_Collection(list, os, customTypeHandler);
		}
	}

	public static void write_ArrayList(List[] arr, OutputStream os, CustomTypeHandler customTypeHandler) throws Exception {
		int len = arr.length;
		PDataStream.writeInt(len, os);
		for (int i = 0; i < len; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				write_List(arr[i], os, customTypeHandler);
			}
		}
	}

	public static List<Object> read_List(InputStream is, DeviceClassLoader deviceClassLoader,
			CustomTypeHandler customTypeHandler) throws Exception {
		int size = PDataStream.readInt(is);
		// Preallocated to the stored count; each element is read as a full tagged value.
		ArrayList<Object> l = new ArrayList<Object>(size);
		for (int i = 0; i < size; i++) {
			l.add(read_Value(is, deviceClassLoader, customTypeHandler));
		}
		return l;
	}

	public static List[] read_ArrayList(InputStream is, DeviceClassLoader deviceClassLoader,
			CustomTypeHandler customTypeHandler) throws Exception {
		int len = PDataStream.readInt(is);
		List[] arr = new List[len];
		for (int i = 0; i < len; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = read_List(is, deviceClassLoader, customTypeHandler);
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	public static void write_Collection(Collection collection, OutputStream os, CustomTypeHandler customTypeHandler)
			throws Exception {
		// The count is taken from size() before iterating, and the reader trusts it, so the
		// iterator must yield exactly that many elements.
		int size = collection.size();
		PDataStream.writeInt(size, os);
		for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
			write_Value(iterator.next(), os, customTypeHandler);
		}
	}

	public static void write_ArrayCollection(Collection[] arr, OutputStream os, CustomTypeHandler customTypeHandler)
			throws Exception {
		int len = arr.length;
		PDataStream.writeInt(len, os);
		for (int i = 0; i < len; i++) {
			if (arr[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				write_Collection(arr[i], os, customTypeHandler);
			}
		}
	}

	public static Set<Object> read_Set(InputStream is, DeviceClassLoader deviceClassLoader,
			CustomTypeHandler customTypeHandler) throws Exception {
		int size = PDataStream.readInt(is);
		// Elements that read back as equal collapse into one, so the set can end up smaller than
		// the stored count.
		Set<Object> set = new HashSet<Object>(size);
		for (int i = 0; i < size; i++) {
			set.add(read_Value(is, deviceClassLoader, customTypeHandler));
		}
		return set;
	}

	public static Set[] read_ArraySet(InputStream is, DeviceClassLoader deviceClassLoader,
			CustomTypeHandler customTypeHandler) throws Exception {
		int len = PDataStream.readInt(is);
		Set[] arr = new Set[len];
		for (int i = 0; i < len; i++) {
			if (PDataStream.readBoolean(is)) {
				arr[i] = read_Set(is, deviceClassLoader, customTypeHandler);
			} else {
				arr[i] = null;
			}
		}
		return arr;
	}

	public static void write_String_String(Map data, OutputStream os, int log, String uid, String dc, String dcOperation,
			String adapterName) throws Exception {
		// A null map is stored as count -1, which read_String_String turns back into null.
		if (data == null) {
			PDataStream.writeInt(-1, os);
			return;
		}

		write_String_String_NotNull(data, os, log, uid, dc, dcOperation, adapterName);
	}

	public static void write_String_String_NotNull(Map data, OutputStream os, int log, String uid, String dc,
			String dcOperation, String adapterName) throws Exception {
		// Non-String keys or values are stored as empty strings and logged with a prefix chosen by
		// log; two such keys both read back as "" and the later entry overwrites the earlier one.
		PDataStream.writeInt(data.size(), os);
		for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Object key = e.getKey();
			if (key instanceof String) {
				PDataStream.writeUTF((String) key, os);
			} else {
				PDataStream.writeUTF("", os);
				// dcProperty is passed as null because only the operation name appears in this
				// writer's messages.
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, null, dcOperation, adapterName)
						+ "There is key not instance of String: " + toLogString(key));
			}

			Object value = e.getValue();
			if (value instanceof String) {
				PDataStream.writeUTF((String) value, os);
			} else {
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, null, dcOperation, adapterName) + "The key '" + key
						+ "' has value not instance of String: " + toLogString(value));
			}
		}
	}

	public static HashMap<String, String> read_String_String(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		// -1 is the null marker written by write_String_String.
		if (size == -1) {
			return null;
		}

		// Sized like read_Map so that filling it with the stored count of entries causes no
		// rehash.
		HashMap<String, String> metadata = new HashMap<String, String>((size == 0) ? 1 : size, 1);
		for (int i = 0; i < size; i++) {
			metadata.put(PDataStream.readUTF(is).intern(), PDataStream.readUTF(is).intern());
		}

		return metadata;
	}

	public static void write_PropertyArray_String(DAPropertyArray<String> data, OutputStream os) throws IOException {
		// Writes each entry as its property name followed by its String value, for indexes 0 to
		// size-1.
		int size = data.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF(data.getProperty(i).propertyName, os);
			PDataStream.writeUTF(data.getValue(i), os);
		}
	}

	public static void write_PropertyArray_Object(DAPropertyArray<Object> data, OutputStream os) throws Exception {
		int size = data.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF(data.getProperty(i).propertyName, os);
			// No custom type handler is passed, so a value write_Value cannot tag itself makes it
			// throw IOException.
			write_Value(data.getValue(i), os, null);
		}
	}

	public static DAPropertyArray<String> read_PropertyArray_String(DAPropertyManager propertyManager, InputStream is)
			throws Exception {
		int size = PDataStream.readInt(is);
		// The array is created with capacity at least 1, and each name and value pair read is
		// passed to propertyManager.put together with the new array.
		DAPropertyArray<String> properties = new DAPropertyArray<String>((size == 0) ? 1 : size);
		for (int i = 0; i < size; i++) {
			propertyManager.put(properties, PDataStream.readUTF(is).intern(), PDataStream.readUTF(is).intern());
		}
		return properties;
	}

	public static DAPropertyArray<Object> read_PropertyArray_Object(DAPropertyManager propertyManager, InputStream is)
			throws Exception {
		int size = PDataStream.readInt(is);
		DAPropertyArray<Object> properties = new DAPropertyArray<Object>((size == 0) ? 1 : size);
		for (int i = 0; i < size; i++) {
			// Values are read with no class loader and no handler, so multidimensional arrays
			// resolve through Class.forName and unknown tags throw IOException.
			propertyManager.put(properties, PDataStream.readUTF(is).intern(), read_Value(is, null, null));
		}
		return properties;
	}

	public static void write_String_Object(Map data, OutputStream os, int log, String uid, String dc, String dcProperty,
			String adapterName) throws Exception {
		// Same null marker as write_String_String, which read_String_Object also recognises.
		if (data == null) {
			PDataStream.writeInt(-1, os);
			return;
		}

		write_String_Object_NotNull(data, os, log, uid, dc, dcProperty, adapterName);
	}

	public static void write_String_Object_NotNull(Map data, OutputStream os, int log, String uid, String dc,
			String dcProperty, String adapterName) throws Exception {
		PDataStream.writeInt(data.size(), os);
		for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Object key = e.getKey();
			if (key instanceof String) {
				PDataStream.writeUTF((String) key, os);
			} else {
				PDataStream.writeUTF("", os);
				// dcOperation is passed as null because this writer's messages name the property
				// instead.
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, dcProperty, null, adapterName)
						+ "There is key not instance of String: " + toLogString(key));
			}

			Object m = e.getValue();
			// Each value is prefixed by a METADATA_* subtag: a String, a String[] in
			// write_ArrayString form, or a nested map written by recursing with the same logging
			// context.
			if (m instanceof String) {
				PDataStream.writeInt(METADATA_STRING, os);
				PDataStream.writeUTF((String) m, os);
			} else if (m instanceof String[]) {
				PDataStream.writeInt(METADATA_STRING_ARRAY, os);
				write_ArrayString((String[]) m, os);
			} else if (m instanceof Map) {
				PDataStream.writeInt(METADATA_MAP, os);
				write_String_Object_NotNull((Map) m, os, log, uid, dc, dcProperty, adapterName);
			} else {
				// Any other value type is stored as an empty string under the String subtag and
				// logged, so it reads back as "".
				PDataStream.writeInt(METADATA_STRING, os);
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, dcProperty, null, adapterName) + "The key '" + key
						+ "' has value not instance of String, String[] or Map: " + toLogString(m));
			}
		}
	}

	public static HashMap<String, Object> read_String_Object(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		if (size == -1) {
			return null;
		}

		HashMap<String, Object> metadata = new HashMap<String, Object>((size == 0) ? 1 : size, 1);
		for (int i = 0; i < size; i++) {
			String key = PDataStream.readUTF(is).intern();
			// Nested maps come back through read_String_Object; they were written by the NotNull
			// variant, so their count is never the -1 marker.
			switch (PDataStream.readInt(is)) {
			case METADATA_STRING:
				metadata.put(key, PDataStream.readUTF(is).intern());
				break;
			case METADATA_STRING_ARRAY:
				metadata.put(key, read_ArrayString(is));
				break;
			case METADATA_MAP:
				metadata.put(key, read_String_Object(is));
				break;
			}
		}

		return metadata;
	}

	public static void write_String_Set_NotEmpty(Set<String> data, OutputStream os) throws Exception {
		// Writes the count and then each string in iteration order, with no presence flags.
		PDataStream.writeInt(data.size(), os);
		for (String value : data) {
			PDataStream.writeUTF(value, os);
		}
	}

	public static HashSet<String> read_String_Set_NotEmpty(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		// Capacity equals the count with load factor 1; a count of 0 gives an empty set.
		HashSet<String> data = new HashSet<String>(size, 1);
		for (int i = 0; i < size; i++) {
			String value = PDataStream.readUTF(is).intern();
			data.add(value);
		}
		return data;
	}

	public static Set<String> read_String_Set_NotEmpty_Unmodifiable(InputStream is) throws Exception {
		// Any add or remove on the returned view throws UnsupportedOperationException.
		return Collections.unmodifiableSet(read_String_Set_NotEmpty(is));
	}

	public static void write_Value(Object value, OutputStream os, CustomTypeHandler customTypeHandler) throws Exception {
		// The instanceof order decides the tag: Map is tested before the collection types and List
		// and Set before Collection, so an object that is both a List and a Set is tagged as a
		// list.
		if (value == null) {
			PDataStream.writeInt(TYPE_NULL_OBJECT, os);
		} else if (value instanceof String) {
			PDataStream.writeInt(TYPE_STRING, os);
			PDataStream.writeUTF((String) value, os);
		} else if (value instanceof Boolean) {
			PDataStream.writeInt(TYPE_BOOLEAN, os);
			PDataStream.writeBoolean(((Boolean) value).booleanValue(), os);
		} else if (value instanceof Character) {
			PDataStream.writeInt(TYPE_CHARACTER, os);
			PDataStream.writeChar(((Character) value).charValue(), os);
		} else if (value instanceof Byte) {
			PDataStream.writeInt(TYPE_BYTE, os);
			// Writes the single low byte directly to the stream after the tag.
			os.write(((Byte) value).byteValue() & 0xFF);
		} else if (value instanceof Short) {
			PDataStream.writeInt(TYPE_SHORT, os);
			PDataStream.writeShort(((Short) value).shortValue(), os);
		} else if (value instanceof Integer) {
			PDataStream.writeInt(TYPE_INTEGER, os);
			PDataStream.writeInt(((Integer) value).intValue(), os);
		} else if (value instanceof Long) {
			PDataStream.writeInt(TYPE_LONG, os);
			PDataStream.writeLong(((Long) value).longValue(), os);
		} else if (value instanceof Float) {
			PDataStream.writeInt(TYPE_FLOAT, os);
			PDataStream.writeFloat(((Float) value).floatValue(), os);
		} else if (value instanceof Double) {
			PDataStream.writeInt(TYPE_DOUBLE, os);
			PDataStream.writeDouble(((Double) value).doubleValue(), os);
		} else if (value instanceof Map) {
			PDataStream.writeInt(TYPE_MAP, os);
			write_Map((Map) value, os, customTypeHandler);
		} else if (value instanceof List) {
			PDataStream.writeInt(TYPE_LIST, os);
			write_List((List) value, os, customTypeHandler);
		} else if (value instanceof Set) {
			PDataStream.writeInt(TYPE_SET, os);
			// The set goes out in collection form, and its TYPE_SET tag makes read_Value rebuild
			// it as a HashSet.
			write_Collection((Collection) value, os, customTypeHandler); // saving interface can be Collection, no Set
		} else if (value instanceof Collection) {
			PDataStream.writeInt(TYPE_COLLECTION, os);
			// Collections that are neither List nor Set read back as ArrayList, because read_Value
			// sends TYPE_COLLECTION to read_List.
			write_Collection((Collection) value, os, customTypeHandler);

		} else if (value instanceof String[]) {
			PDataStream.writeInt(TYPE_ARRAY_STRING, os);
			write_ArrayString((String[]) value, os);

		} else if (value instanceof Boolean[]) {
			PDataStream.writeInt(TYPE_ARRAY_BOOLEAN, os);
			write_ArrayBoolean((Boolean[]) value, os);
		} else if (value instanceof Character[]) {
			PDataStream.writeInt(TYPE_ARRAY_CHARACTER, os);
			write_ArrayCharacter((Character[]) value, os);
		} else if (value instanceof Byte[]) {
			PDataStream.writeInt(TYPE_ARRAY_BYTE, os);
			write_ArrayByte((Byte[]) value, os);
		} else if (value instanceof Short[]) {
			PDataStream.writeInt(TYPE_ARRAY_SHORT, os);
			write_ArrayShort((Short[]) value, os);
		} else if (value instanceof Integer[]) {
			PDataStream.writeInt(TYPE_ARRAY_INTEGER, os);
			write_ArrayInteger((Integer[]) value, os);
		} else if (value instanceof Long[]) {
			PDataStream.writeInt(TYPE_ARRAY_LONG, os);
			write_ArrayLong((Long[]) value, os);
		} else if (value instanceof Float[]) {
			PDataStream.writeInt(TYPE_ARRAY_FLOAT, os);
			write_ArrayFloat((Float[]) value, os);
		} else if (value instanceof Double[]) {
			PDataStream.writeInt(TYPE_ARRAY_DOUBLE, os);
			write_ArrayDouble((Double[]) value, os);

		} else if (value instanceof Map[]) {
			// Array covariance matters here: Set[] has to be tested before Collection[], since
			// every Set[] is also a Collection[].
			PDataStream.writeInt(TYPE_ARRAY_MAP, os);
			write_ArrayMap((Map[]) value, os, customTypeHandler);
		} else if (value instanceof List[]) {
			PDataStream.writeInt(TYPE_ARRAY_LIST, os);
			write_ArrayList((List[]) value, os, customTypeHandler);
		} else if (value instanceof Set[]) {
			PDataStream.writeInt(TYPE_ARRAY_SET, os);
			// Written in collection form; the TYPE_ARRAY_SET tag makes read_ArraySet rebuild each
			// slot as a HashSet.
			write_ArrayCollection((Set[]) value, os, customTypeHandler);
		} else if (value instanceof Collection[]) {
			PDataStream.writeInt(TYPE_ARRAY_COLLECTION, os);
			write_ArrayCollection((Collection[]) value, os, customTypeHandler);

		} else if (value instanceof boolean[]) {
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_BOOLEAN, os);
			write_ArrayPrimitiveBoolean((boolean[]) value, os);
		} else if (value instanceof char[]) {
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_CHARACTER, os);
			write_ArrayPrimitiveCharacter((char[]) value, os);
		} else if (value instanceof byte[]) {
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_BYTE, os);
			write_ArrayPrimitiveByte((byte[]) value, os);
		} else if (value instanceof short[]) {
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_SHORT, os);
			write_ArrayPrimitiveShort((short[]) value, os);
		} else if (value instanceof int[]) {
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_INTEGER, os);
			write_ArrayPrimitiveInteger((int[]) value, os);
		} else if (value instanceof long[]) {
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_LONG, os);
			write_ArrayPrimitiveLong((long[]) value, os);
		} else if (value instanceof float[]) {
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_FLOAT, os);
			write_ArrayPrimitiveFloat((float[]) value, os);
		} else if (value instanceof double[]) {
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_DOUBLE, os);
			write_ArrayPrimitiveDouble((double[]) value, os);

		} else {
			// Arrays whose components are themselves arrays get tag 35; an int[][] writes class
			// name "[I", its row count and each row as a TYPE_ARRAY_PRIMITIVE_INTEGER value.
			Class valueClass = value.getClass();
			if (valueClass.isArray()) {
				Class componentType = valueClass.getComponentType();
				if (componentType.isArray()) {
					PDataStream.writeInt(TYPE_ARRAY_MULTIDIMENSIONAL, os);
					write_ArrayMultiDimensional(value, componentType, os, customTypeHandler);
				} else {
					// One-dimensional arrays of other component types go to the handler with no
					// tag written here, and so do non-array objects.
					write_CustomType(customTypeHandler, value, valueClass, os);
				}
			} else {
				// read_Value reads an int tag first and passes unknown ones to the handler, so the
				// handler's output must start with an int that is not one of the TYPE_* values.
				write_CustomType(customTypeHandler, value, valueClass, os);
			}
		}
	}

	private static void write_CustomType(CustomTypeHandler customTypeHandler, Object value, Class valueType,
			OutputStream os) throws Exception {
		// With no handler, a type that cannot be tagged ends the write with IOException naming the
		// class.
		if (customTypeHandler == null) {
			throw new IOException("Unsupported type: " + valueType.getName());
		}

		customTypeHandler.write_Value(value, os);
	}

	public static Object read_Value(InputStream is, DeviceClassLoader deviceClassLoader,
			CustomTypeHandler customTypeHandler) throws Exception {
		// The first int is the tag; the case it selects decides how many bytes follow and how they
		// are read.
		int type = PDataStream.readInt(is);
		switch (type) {
		case TYPE_NULL_OBJECT:
			return null;

		case TYPE_STRING:
			// Interned like every other string read in this class.
			return PDataStream.readUTF(is).intern();

		case TYPE_BOOLEAN:
			// Returns the shared Boolean constants instead of new objects.
			return (PDataStream.readBoolean(is)) ? Boolean.TRUE : Boolean.FALSE;
		case TYPE_CHARACTER:
			return new Character(PDataStream.readChar(is));
		case TYPE_BYTE:
			return new Byte(PDataStream.readByte(is));
		case TYPE_SHORT:
			return new Short(PDataStream.readShort(is));
		case TYPE_INTEGER:
			return new Integer(PDataStream.readInt(is));
		case TYPE_LONG:
			return new Long(PDataStream.readLong(is));
		case TYPE_FLOAT:
			return new Float(PDataStream.readFloat(is));
		case TYPE_DOUBLE:
			return new Double(PDataStream.readDouble(is));

		case TYPE_MAP:
			return read_Map(is, deviceClassLoader, customTypeHandler);
		case TYPE_LIST:
			return read_List(is, deviceClassLoader, customTypeHandler);
		case TYPE_SET:
			return read_Set(is, deviceClassLoader, customTypeHandler);
		case TYPE_COLLECTION:
			// Generic collections have no concrete type in the stream, so they come back as an
			// ArrayList.
			return read_List(is, deviceClassLoader, customTypeHandler);

		case TYPE_ARRAY_STRING:
			return read_ArrayString(is);

		// primitive wrappers
		case TYPE_ARRAY_BOOLEAN:
			return read_ArrayBoolean(is);
		case TYPE_ARRAY_CHARACTER:
			return read_ArrayCharacter(is);
		case TYPE_ARRAY_BYTE:
			return read_ArrayByte(is);
		case TYPE_ARRAY_SHORT:
			return read_ArrayShort(is);
		case TYPE_ARRAY_INTEGER:
			return read_ArrayInteger(is);
		case TYPE_ARRAY_LONG:
			return read_ArrayLong(is);
		case TYPE_ARRAY_FLOAT:
			return read_ArrayFloat(is);
		case TYPE_ARRAY_DOUBLE:
			return read_ArrayDouble(is);

		case TYPE_ARRAY_MAP:
			return read_ArrayMap(is, deviceClassLoader, customTypeHandler);
		case TYPE_ARRAY_LIST:
			return read_ArrayList(is, deviceClassLoader, customTypeHandler);
		case TYPE_ARRAY_SET:
			return read_ArraySet(is, deviceClassLoader, customTypeHandler);
		case TYPE_ARRAY_COLLECTION:
			// Collection[] is read with read_ArrayList, so it comes back as a List[] holding
			// ArrayLists.
			return read_ArrayList(is, deviceClassLoader, customTypeHandler);

		// primitive types
		case TYPE_ARRAY_PRIMITIVE_BOOLEAN:
			return read_ArrayPrimitiveBoolean(is);
		case TYPE_ARRAY_PRIMITIVE_CHARACTER:
			return read_ArrayPrimitiveCharacter(is);
		case TYPE_ARRAY_PRIMITIVE_BYTE:
			return read_ArrayPrimitiveByte(is);
		case TYPE_ARRAY_PRIMITIVE_SHORT:
			return read_ArrayPrimitiveShort(is);
		case TYPE_ARRAY_PRIMITIVE_INTEGER:
			return read_ArrayPrimitiveInteger(is);
		case TYPE_ARRAY_PRIMITIVE_LONG:
			return read_ArrayPrimitiveLong(is);
		case TYPE_ARRAY_PRIMITIVE_FLOAT:
			return read_ArrayPrimitiveFloat(is);
		case TYPE_ARRAY_PRIMITIVE_DOUBLE:
			return read_ArrayPrimitiveDouble(is);

		case TYPE_ARRAY_MULTIDIMENSIONAL:
			return read_ArrayMultiDimensional(is, deviceClassLoader, customTypeHandler);

		default:
			// Tags not listed above go to the custom type handler, together with the class loader.
			return read_CustomType(customTypeHandler, type, is, deviceClassLoader);
		}
	}

	private static Object read_CustomType(CustomTypeHandler customTypeHandler, int type, InputStream is,
			DeviceClassLoader deviceClassLoader) throws Exception {
		// When the handler is null this throws, so the call below runs only with a handler
		// present.
		if (customTypeHandler == null) {
			throwIOExceptionForUnsupportedType(type);
		}

		return customTypeHandler.read_Value(type, is, deviceClassLoader);
	}

	private static void write_ArrayMultiDimensional(Object value, Class componentType, OutputStream os,
			CustomTypeHandler customTypeHandler) throws Exception {
		// The component class name (for example "[I" when writing an int[][]) is what lets the
		// reader build the outer array.
		String className = componentType.getName();
		PDataStream.writeUTF(className, os);
		int len = Array.getLength(value);
		PDataStream.writeInt(len, os);
		for (int i = 0; i < len; i++) {
			Object elem = Array.get(value, i);
			// Each element is a full tagged value, so null rows are written as TYPE_NULL_OBJECT
			// and deeper arrays recurse back through this method.
			write_Value(elem, os, customTypeHandler);
		}
	}

	/**
	 * When createArray returns null because the class cannot be loaded, the elements are still
	 * read and discarded, so the stream is left positioned after this value.
	 */
	private static Object read_ArrayMultiDimensional(InputStream is, DeviceClassLoader deviceClassLoader,
			CustomTypeHandler customTypeHandler) throws Exception {
		// The class name and length must be read in the same order write_ArrayMultiDimensional
		// wrote them.
		String className = PDataStream.readUTF(is).intern();
		int len = PDataStream.readInt(is);
		Object array = createArray(className, len, deviceClassLoader);
		for (int i = 0; i < len; i++) {
			Object elem = read_Value(is, deviceClassLoader, customTypeHandler);
			// Elements are still consumed when array is null, so that the stream stays aligned for
			// whatever follows.
			if (array != null) {
				Array.set(array, i, elem);
			}
		}
		return array;
	}

	public static Object createArray(String className, int len, DeviceClassLoader deviceClassLoader) {
		Class componentType;
		try {
			// Every Throwable from loading is caught and logged, and null is returned, so a class
			// that cannot be resolved never aborts the surrounding read.
			componentType = loadClass(className, deviceClassLoader);
		} catch (Throwable t) {
			LogInternal.errorStorage("Unable to load array components class '" + className + "'.", t);
			return null;
		}
		// Builds an array of len slots with the loaded component type, so for component "[I" the
		// result is an int[][] whose rows are filled in by the caller.
		return Array.newInstance(componentType, len);
	}

	public static Class loadClass(String name, DeviceClassLoader deviceClassLoader) throws ClassNotFoundException {
		// With no device loader, Class.forName resolves the name through the loader that defined
		// this class.
		if (deviceClassLoader == null) {
			return Class.forName(name);
		} else {
			return deviceClassLoader.loadClass(name);
		}
	}

	private static String getLogPrefix(int log, String uid, String dc, String dcProperty, String dcOperation,
			String adapterName) {
		// The cases are the literal values of the LOG_* constants; LOG_NONE and any unknown code
		// give an empty prefix.
		switch (log) {
		case 3:
			return "The HomeDeviceSpi '" + uid + "' of adapter '" + adapterName
					+ "' is added or updated with incorrect device property. ";
		case 4:
			return "The HomeDeviceSpi '" + uid + "' of adapter '" + adapterName + "' has device class object property '"
					+ dc + '.' + dcProperty + "' with incorrect metadata. ";
		case 5:
			return "The HomeDeviceSpi '" + uid + "' of adapter '" + adapterName
					+ "' has device class object operation '" + dc + '.' + dcOperation + "' with incorrect metadata. ";
		case 6:
			return "Device configuration for adapter '" + adapterName + "' has incorrect properties. ";
		case 7:
			return "Device class mapping configuration is invalid. ";

		case -1:
		default:
			return "";
		}
	}

	public static String toLogString(Object data) {
		// Includes the runtime class so that wrongly typed values can be told apart in logs; an
		// Integer 5 becomes "java.lang.Integer, 5".
		return (data == null) ? "null" : (data.getClass().getName() + ", " + data);
	}

	public static void throwIOExceptionForUnsupportedType(int type) throws IOException {
		// Reached from read_CustomType when a tag is not built in and no handler was supplied.
		throw new IOException("Unsupported value type: " + type);
	}
}
