/*
 * Serializes values to and from byte streams in a tagged binary format built on PDataStream
 * primitives. write_Value writes an int type tag and then the value's payload, choosing the tag
 * through a fixed chain of instanceof checks. read_Value reads the tag and calls the matching
 * reader, so each writer must pair with the reader that its tag selects. Maps, lists, sets,
 * collections and their arrays recurse through write_Value and read_Value, and both sides hand
 * types outside the built-in tags to an optional CustomTypeHandler17. Separate untagged formats
 * cover string-to-string maps, metadata maps, property arrays and string sets, where a size of -1
 * marks a null map and invalid entries are written as empty strings and logged with a prefix
 * chosen by a LOG_ code.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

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
 * Utility class used for reading/writing objects from/to streams.
 */
public class StorageUtility17 {
	/**
	 * Log code, no log messages.
	 */
	public static final int	LOG_NONE											= -1;
	/**
	 * Log code for warnings about incorrect device properties of an added or updated device.
	 */
	public static final int	LOG_ADDING_PROPERTIES	= 3;
	/**
	 * Log code for warnings about incorrect metadata of a DC object property.
	 */
	public static final int	LOG_DCO_PROPERTY_METADATA	= 4;
	/**
	 * Log code for warnings about incorrect metadata of a DC object operation.
	 */
	public static final int	LOG_DCO_OPERATION_METADATA	= 5;
	/**
	 * Log code for warnings about incorrect properties of a device configuration.
	 */
	public static final int	LOG_DEVICE_CONFIG_PROPERTIES	= 6;
	/**
	 * Log code for warnings about an invalid device class mapping configuration.
	 */
	public static final int	LOG_DC_MAPPING	= 7;

	/**
	 * Tags written before each value of a metadata map by write_String_Object_NotNull and matched
	 * by read_String_Object. They belong to a format separate from the TYPE_ tags, so their
	 * numbers may overlap TYPE_STRING and others as long as each stream is read by the method
	 * family that wrote it.
	 */
	private static final int	METADATA_STRING									= 1;
	private static final int	METADATA_STRING_ARRAY						= 2;
	private static final int	METADATA_MAP										= 3;

	/**
	 * Type tags that write_Value puts before every payload and read_Value switches on. They are
	 * stored with the data, so changing any number makes previously written streams decode as
	 * another type. A custom type handler must use tags outside -1 and 1..35, or read_Value sends
	 * its data to a built-in reader instead of the handler.
	 */
	private static final int	TYPE_NULL_OBJECT								= -1;
	private static final int	TYPE_STRING											= 1;
	private static final int	TYPE_BOOLEAN										= 2;
	private static final int	TYPE_CHARACTER									= 3;
	private static final int	TYPE_BYTE												= 4;
	private static final int	TYPE_SHORT											= 5;
	private static final int	TYPE_INTEGER										= 6;
	private static final int	TYPE_LONG												= 7;
	private static final int	TYPE_FLOAT											= 8;
	private static final int	TYPE_DOUBLE											= 9;
	private static final int	TYPE_MAP												= 10;
	private static final int	TYPE_LIST												= 11;
	private static final int	TYPE_SET												= 12;
	private static final int	TYPE_COLLECTION									= 13;
	private static final int	TYPE_ARRAY_STRING								= 14;
	private static final int	TYPE_ARRAY_BOOLEAN							= 15;
	private static final int	TYPE_ARRAY_CHARACTER						= 16;
	private static final int	TYPE_ARRAY_BYTE									= 17;
	private static final int	TYPE_ARRAY_SHORT								= 18;
	private static final int	TYPE_ARRAY_INTEGER							= 19;
	private static final int	TYPE_ARRAY_LONG									= 20;
	private static final int	TYPE_ARRAY_FLOAT								= 21;
	private static final int	TYPE_ARRAY_DOUBLE								= 22;
	private static final int	TYPE_ARRAY_MAP									= 23;
	private static final int	TYPE_ARRAY_LIST									= 24;
	private static final int	TYPE_ARRAY_SET									= 25;
	private static final int	TYPE_ARRAY_COLLECTION						= 26;
	private static final int	TYPE_ARRAY_PRIMITIVE_BOOLEAN		= 27;
	private static final int	TYPE_ARRAY_PRIMITIVE_CHARACTER	= 28;
	private static final int	TYPE_ARRAY_PRIMITIVE_BYTE				= 29;
	private static final int	TYPE_ARRAY_PRIMITIVE_SHORT			= 30;
	private static final int	TYPE_ARRAY_PRIMITIVE_INTEGER		= 31;
	private static final int	TYPE_ARRAY_PRIMITIVE_LONG				= 32;
	private static final int	TYPE_ARRAY_PRIMITIVE_FLOAT			= 33;
	private static final int	TYPE_ARRAY_PRIMITIVE_DOUBLE			= 34;
	private static final int	TYPE_ARRAY_MULTIDIMENSIONAL			= 35;



	/**
	 * Writes the length and then the raw bytes in one call, with no per-element flags because a
	 * primitive array cannot hold nulls.
	 */
	public static void write_ArrayPrimitiveByte(byte[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		os.write(array);
	}

	/**
	 * Boxed arrays may hold nulls, so each element is preceded by a presence flag. For example {5,
	 * null} is written as length 2, true, 5, false. Every boxed and String array writer below uses
	 * this same layout.
	 */
	public static void write_ArrayByte(Byte[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
				continue;
			}
			PDataStream.writeBoolean(true, os);			
			PDataStream.writeByte(array[i].byteValue(), os);
		}
	}	

	/**
	 * The length prefix sizes the array, and the loop keeps reading because InputStream.read may
	 * return fewer bytes than asked. With 10 bytes expected and a first read of 4, the next call
	 * asks for 6 at offset 4. A -1 before the array is full means the stream ended early and
	 * raises EOFException. A zero length skips the loop and returns an empty array.
	 */
	public static byte[] read_ArrayPrimitiveByte(InputStream is) throws Exception {
		byte[] array = new byte[PDataStream.readInt(is)];
		int count = 0;
		int read = 0;
		while (count < array.length){
			read = is.read(array, count, array.length - count);
			if(read == -1){
				throw new EOFException();
			}
			count += read;
		}
		return array;
	}
	
	/**
	 * Mirror of write_ArrayByte. A false flag leaves the slot null and consumes no payload, so the
	 * flags must be read in the same order they were written.
	 */
	public static Byte[] read_ArrayByte(InputStream is) throws Exception {
		Byte[] array = new Byte[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = new Byte(PDataStream.readByte(is));
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * The primitive writers write the length and then each element with no presence flags. Their
	 * readers trust that length to size the array, so the stream must hold exactly that many
	 * elements.
	 */
	public static void write_ArrayPrimitiveCharacter(char[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeChar(array[i], os);
		}
	}

	public static void write_ArrayCharacter(Character[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				PDataStream.writeChar(array[i].charValue(), os);
			}
		}
	}

	public static char[] read_ArrayPrimitiveCharacter(InputStream is) throws Exception {
		char[] array = new char[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readChar(is);
		}
		return array;
	}

	/**
	 * A false flag consumes nothing more; a true flag is followed by one char.
	 */
	public static Character[] read_ArrayCharacter(InputStream is) throws Exception {
		Character[] array = new Character[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = new Character(PDataStream.readChar(is));
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	public static void write_ArrayPrimitiveBoolean(boolean[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeBoolean(array[i], os);
		}
	}

	public static void write_ArrayBoolean(Boolean[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				PDataStream.writeBoolean(array[i].booleanValue(), os);
			}
		}
	}

	public static boolean[] read_ArrayPrimitiveBoolean(InputStream is) throws Exception {
		boolean[] array = new boolean[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readBoolean(is);
		}
		return array;
	}

	/**
	 * Maps the decoded flag to the shared Boolean.TRUE or Boolean.FALSE constants instead of
	 * creating new objects.
	 */
	public static Boolean[] read_ArrayBoolean(InputStream is) throws Exception {
		Boolean[] array = new Boolean[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE;
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Pairs with read_ArrayPrimitiveInteger, which reads back exactly the number of ints given by
	 * this length.
	 */
	public static void write_ArrayPrimitiveInteger(int[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeInt(array[i], os);
		}
	}

	public static void write_ArrayInteger(Integer[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				PDataStream.writeInt(array[i].intValue(), os);
			}
		}
	}

	public static int[] read_ArrayPrimitiveInteger(InputStream is) throws Exception {
		int[] array = new int[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readInt(is);
		}
		return array;
	}

	/**
	 * Null slots come back as null, and present ones as new Integer objects built from the stored
	 * int.
	 */
	public static Integer[] read_ArrayInteger(InputStream is) throws Exception {
		Integer[] array = new Integer[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = new Integer(PDataStream.readInt(is));
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	public static void write_ArrayPrimitiveLong(long[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeLong(array[i], os);
		}
	}

	public static void write_ArrayLong(Long[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				PDataStream.writeLong(array[i].longValue(), os);
			}
		}
	}

	public static long[] read_ArrayPrimitiveLong(InputStream is) throws Exception {
		long[] array = new long[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readLong(is);
		}
		return array;
	}

	/**
	 * Uses the same flag-then-value layout as read_ArrayInteger, with a long payload for each
	 * present element.
	 */
	public static Long[] read_ArrayLong(InputStream is) throws Exception {
		Long[] array = new Long[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = new Long(PDataStream.readLong(is));
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	public static void write_ArrayPrimitiveFloat(float[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeFloat(array[i], os);
		}
	}

	public static void write_ArrayFloat(Float[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				PDataStream.writeFloat(array[i].floatValue(), os);
			}
		}
	}

	public static float[] read_ArrayPrimitiveFloat(InputStream is) throws Exception {
		float[] array = new float[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readFloat(is);
		}
		return array;
	}

	public static Float[] read_ArrayFloat(InputStream is) throws Exception {
		Float[] array = new Float[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = new Float(PDataStream.readFloat(is));
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	public static void write_ArrayPrimitiveDouble(double[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeDouble(array[i], os);
		}
	}

	public static void write_ArrayDouble(Double[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				PDataStream.writeDouble(array[i].doubleValue(), os);
			}
		}
	}

	/**
	 * Reads back exactly the number of doubles given by the length prefix, matching
	 * write_ArrayPrimitiveDouble.
	 */
	public static double[] read_ArrayPrimitiveDouble(InputStream is) throws Exception {
		double[] array = new double[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readDouble(is);
		}
		return array;
	}

	public static Double[] read_ArrayDouble(InputStream is) throws Exception {
		Double[] array = new Double[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = array[i] = new Double(PDataStream.readDouble(is));
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	public static void write_ArrayPrimitiveShort(short[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeShort(array[i], os);
		}
	}

	public static void write_ArrayShort(Short[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				PDataStream.writeShort(array[i].shortValue(), os);
			}
		}
	}

	public static short[] read_ArrayPrimitiveShort(InputStream is) throws Exception {
		short[] array = new short[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readShort(is);
		}
		return array;
	}

	/**
	 * A false flag leaves a null slot; a true flag is followed by one short.
	 */
	public static Short[] read_ArrayShort(InputStream is) throws Exception {
		Short[] array = new Short[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = new Short(PDataStream.readShort(is));
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Uses the same presence-flag layout as the boxed arrays, so null entries survive the round
	 * trip, unlike write_StringList, which writes no flags.
	 */
	public static void write_ArrayString(String[] array, OutputStream os) throws Exception {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				PDataStream.writeUTF(array[i], os);
			}
		}
	}

	/**
	 * Strings are interned, so equal values read from many records share one instance.
	 */
	public static String[] read_ArrayString(InputStream is) throws Exception {
		String[] array = new String[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = PDataStream.readUTF(is).intern();
			} else{
				array[i] = null;
			}
		}
		return array;
	}
	
	/**
	 * Writes the size and then each string with no null flags, passing each element straight to
	 * writeUTF.
	 */
	public static void write_StringList(List<String> array, OutputStream os) throws Exception {
		int size = array.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF(array.get(i), os);
		}
	}

	/**
	 * Returns an ArrayList sized to the stored count, with each element interned.
	 */
	public static ArrayList<String> read_StringList(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		ArrayList<String> array = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			array.add(PDataStream.readUTF(is).intern());
		}
		return array;
	}

	/**
	 * Keys and values each go through write_Value, so each carries its own type tag and nested
	 * maps or collections recurse. Entries are written in the map's iteration order.
	 */
	public static void write_Map(Map map, OutputStream os, CustomTypeHandler17 customTypeHandler) throws Exception {
		int size = map.size();
		PDataStream.writeInt(size, os);
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			write_Value(entry.getKey(), os, customTypeHandler);
			write_Value(entry.getValue(), os, customTypeHandler);
		}
	}

	/**
	 * Each slot gets a presence flag followed by the untagged map body from write_Map. No tag is
	 * written per element because TYPE_ARRAY_MAP already fixes the type.
	 */
	public static void write_ArrayMap(Map[] array, OutputStream os, CustomTypeHandler17 customTypeHandler) throws Exception {
		int len = array.length;
		PDataStream.writeInt(len, os);
		for (int i = 0; i < len; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				write_Map(array[i], os, customTypeHandler);
			}
		}
	}

	/**
	 * Always returns a HashMap, whatever map type was written. Capacity equals the stored size
	 * with load factor 1.0, so every entry fits without resizing, and a size of 0 is raised to a
	 * capacity of 1. If the stream holds duplicate keys, the last value wins.
	 */
	public static HashMap<Object, Object> read_Map(InputStream is, DeviceClassLoader deviceClassLoader, CustomTypeHandler17 customTypeHandler) throws Exception {
		int size = PDataStream.readInt(is);
		HashMap<Object, Object> map = new HashMap<Object, Object>(size == 0 ? 1 : size, 1.0f);
		for (int i = 0; i < size; i++) {
			Object key = read_Value(is, deviceClassLoader, customTypeHandler);
			Object value = read_Value(is, deviceClassLoader, customTypeHandler);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * A false flag yields a null slot. A true flag is followed by a map body that read_Map reads.
	 */
	public static Map[] read_ArrayMap(InputStream is, DeviceClassLoader deviceClassLoader, CustomTypeHandler17 customTypeHandler) throws Exception {
		int len = PDataStream.readInt(is);
		Map[] array = new Map[len];
		for (int i = 0; i < len; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = read_Map(is, deviceClassLoader, customTypeHandler);
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Lists that are not RandomAccess are written through their iterator by write_Collection. Both
	 * branches produce the same size-then-tagged-values layout, so read_List reads either one.
	 */
	public static void write_List(List list, OutputStream os, CustomTypeHandler17 customTypeHandler) throws Exception {
		if(!(list instanceof RandomAccess)){
			write_Collection(list, os, customTypeHandler);
			return;
		}
		
		int size = list.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++) {
			write_Value(list.get(i), os, customTypeHandler);
		}
	}

	/**
	 * Each slot gets a presence flag and then a list body from write_List. read_ArrayList reads
	 * this back.
	 */
	public static void write_ArrayList(List[] array, OutputStream os, CustomTypeHandler17 customTypeHandler) throws Exception {
		int len = array.length;
		PDataStream.writeInt(len, os);
		for (int i = 0; i < len; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				write_List(array[i], os, customTypeHandler);
			}
		}
	}

	/**
	 * Always rebuilds an ArrayList, whatever list type was written. It also serves TYPE_COLLECTION
	 * and, through read_ArrayList, TYPE_ARRAY_COLLECTION.
	 */
	public static List<Object> read_List(InputStream is, DeviceClassLoader deviceClassLoader, CustomTypeHandler17 customTypeHandler) throws Exception {
		int size = PDataStream.readInt(is);
		ArrayList<Object> list = new ArrayList<Object>(size);
		for (int i = 0; i < size; i++) {
			list.add(read_Value(is, deviceClassLoader, customTypeHandler));
		}
		return list;
	}

	public static List[] read_ArrayList(InputStream is, DeviceClassLoader deviceClassLoader, CustomTypeHandler17 customTypeHandler) throws Exception {
		int len = PDataStream.readInt(is);
		List[] array = new List[len];
		for (int i = 0; i < len; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = read_List(is, deviceClassLoader, customTypeHandler);
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes the size taken before iterating and then each element tagged by write_Value. The
	 * readers loop exactly that many times, so the count must match the number of elements the
	 * iterator yields.
	 */
	public static void write_Collection(Collection collection, OutputStream os, CustomTypeHandler17 customTypeHandler) throws Exception {
		int size = collection.size();
		PDataStream.writeInt(size, os);
		Iterator it = collection.iterator();
		while (it.hasNext()) {
			Object value = it.next();
			write_Value(value, os, customTypeHandler);
		}
	}

	/**
	 * Serves both Set[] and Collection[]; only the tag that write_Value wrote before this call
	 * tells the reader which one to rebuild.
	 */
	public static void write_ArrayCollection(Collection[] array, OutputStream os, CustomTypeHandler17 customTypeHandler) throws Exception {
		int len = array.length;
		PDataStream.writeInt(len, os);
		for (int i = 0; i < len; i++) {
			if(array[i] == null){
				PDataStream.writeBoolean(false, os);
			} else{
				PDataStream.writeBoolean(true, os);
				write_Collection(array[i], os, customTypeHandler);
			}
		}
	}

	/**
	 * Rebuilds a HashSet. If two stored elements turn out equal after reading, the set ends up
	 * smaller than the stored size, but every element is still consumed from the stream.
	 */
	public static Set<Object> read_Set(InputStream is, DeviceClassLoader deviceClassLoader, CustomTypeHandler17 customTypeHandler) throws Exception {
		int size = PDataStream.readInt(is);
		Set<Object> set = new HashSet<Object>(size);
		for (int i = 0; i < size; i++) {
			set.add(read_Value(is, deviceClassLoader, customTypeHandler));
		}
		return set;
	}

	/**
	 * Used for TYPE_ARRAY_SET. Each present slot is a set body written by write_Collection.
	 */
	public static Set[] read_ArraySet(InputStream is, DeviceClassLoader deviceClassLoader, CustomTypeHandler17 customTypeHandler) throws Exception {
		int len = PDataStream.readInt(is);
		Set[] array = new Set[len];
		for (int i = 0; i < len; i++) {
			if(PDataStream.readBoolean(is)){
				array[i] = read_Set(is, deviceClassLoader, customTypeHandler);
			} else{
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes map data from a map in a database storage. A <code>null</code> map is written as size -1.
	 * 
	 * 
	 * @param data
	 *          the map to write. All elements are assumed instances of String
	 * @param os
	 *          output stream for writing
	 * @param log
	 *          log code selecting the prefix of warnings about invalid entries
	 * @throws Exception
	 */
	public static void write_String_String(Map data, OutputStream os, int log, String uid, String dc, String dcOperation, String adapterName) throws Exception {
		// A size of -1 is the null marker that read_String_String turns back into null. An empty
		// map writes 0 and reads back as an empty map.
		if(data == null){
			PDataStream.writeInt(-1, os);
			return;
		}

		write_String_String_NotNull(data, os, log, uid, dc, dcOperation, adapterName);
	}

	/**
	 * Writes pairs as plain UTF strings with no type tags. A key or value that is not a String,
	 * including null, is replaced by an empty string and logged, so the number of pairs still
	 * matches the size written. Two non-String keys both become "" and read back as one entry
	 * holding the later value.
	 */
	public static void write_String_String_NotNull(Map data, OutputStream os, int log, String uid, String dc, String dcOperation, String adapterName) throws Exception {
		PDataStream.writeInt(data.size(), os);
		Iterator it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();

			Object key = entry.getKey();
			if(key instanceof String){
				PDataStream.writeUTF((String) key, os);
			} else{
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, null, dcOperation, adapterName) + "There is key not instance of String: " + toLogString(key));
			}

			Object value = entry.getValue();
			if(value instanceof String){
				PDataStream.writeUTF((String) value, os);
			} else{
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, null, dcOperation, adapterName) + "The key '" + key + "' has value not instance of String: " + toLogString(value));
			}
		}
	}

	/**
	 * Reads map data from a database storage.
	 * 
	 * 
	 * @param is
	 *          input stream for reading
	 * @return the read map, or <code>null</code> if a <code>null</code> map was written
	 * @throws Exception
	 */
	public static HashMap<String, String> read_String_String(InputStream is) throws Exception {
		// Size -1 returns null, matching the marker from write_String_String; otherwise keys and
		// values are read in pairs and interned.
		int size = PDataStream.readInt(is);
		if(size == -1){
			return null;
		}
		HashMap<String, String> metadata = new HashMap<String, String>(size == 0 ? 1 : size, 1.0f);
		for (int i = 0; i < size; i++) {
			// Java evaluates arguments left to right, so the key is read before the value,
			// matching the writer's order. This line depends on that order.
			metadata.put(PDataStream.readUTF(is).intern(), PDataStream.readUTF(is).intern());
		}

		return metadata;
	}

	/**
	 * Writes each property as its propertyName followed by its value. read_PropertyArray_String
	 * passes these names to DAPropertyManager.put to rebuild the array.
	 */
	public static void write_PropertyArray_String(DAPropertyArray<String> data, OutputStream os) throws IOException {
		int size = data.size();
		PDataStream.writeInt(size, os);

		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF(data.getProperty(i).propertyName, os);
			PDataStream.writeUTF(data.getValue(i), os);
		}
	}

	/**
	 * Values go through write_Value with no custom type handler. Any value outside the built-in
	 * tags therefore makes write_CustomType throw an IOException naming its class.
	 */
	public static void write_PropertyArray_Object(DAPropertyArray<Object> data, OutputStream os) throws Exception {
		int size = data.size();
		PDataStream.writeInt(size, os);

		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF(data.getProperty(i).propertyName, os);
			write_Value(data.getValue(i), os, null);
		}
	}

	/**
	 * Both names and values are read name first, relying on left-to-right argument evaluation. A
	 * size of 0 still creates an array with capacity 1.
	 */
	public static DAPropertyArray<String> read_PropertyArray_String(DAPropertyManager propertyManager, InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		DAPropertyArray<String> properties = new DAPropertyArray<String>(size == 0 ? 1 : size);
		for (int i = 0; i < size; i++) {
			propertyManager.put(properties, PDataStream.readUTF(is).intern(), PDataStream.readUTF(is).intern());
		}
		return properties;
	}

	public static DAPropertyArray<Object> read_PropertyArray_Object(DAPropertyManager propertyManager, InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		DAPropertyArray<Object> properties = new DAPropertyArray<Object>(size == 0 ? 1 : size);
		for (int i = 0; i < size; i++) {
			// read_Value gets no class loader and no handler, so multidimensional arrays load
			// their component class with Class.forName, and any non-built-in tag ends in an
			// IOException.
			propertyManager.put(properties, PDataStream.readUTF(is).intern(), read_Value(is, null, null));
		}
		return properties;
	}

	public static void write_String_Object(Map data, OutputStream os, int log, String uid, String dc, String dcProperty, String adapterName) throws Exception {
		// The same -1 null marker is recognised by read_String_Object.
		if(data == null){
			PDataStream.writeInt(-1, os);
			return;
		}

		write_String_Object_NotNull(data, os, log, uid, dc, dcProperty, adapterName);
	}

	/**
	 * Each value is preceded by a METADATA_ tag. The value is a String, a String[] written with
	 * per-element null flags, or a nested Map written recursively with the same log context. A
	 * nested map gets no -1 marker, so it is never read back as null. Any other value, including
	 * null, is stored as an empty string and logged.
	 */
	public static void write_String_Object_NotNull(Map data, OutputStream os, int log, String uid, String dc, String dcProperty, String adapterName) throws Exception {
		PDataStream.writeInt(data.size(), os);
		Iterator it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();

			Object key = entry.getKey();
			if(key instanceof String){
				PDataStream.writeUTF((String) key, os);
			} else{
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, dcProperty, null, adapterName) + "There is key not instance of String: " + toLogString(key));
			}

			Object value = entry.getValue();
			if(value instanceof String){
				PDataStream.writeInt(METADATA_STRING, os);
				PDataStream.writeUTF((String) value, os);
			} else if(value instanceof String[]){
				PDataStream.writeInt(METADATA_STRING_ARRAY, os);
				write_ArrayString((String[]) value, os);
			} else if(value instanceof Map){
				PDataStream.writeInt(METADATA_MAP, os);
				write_String_Object_NotNull((Map) value, os, log, uid, dc, dcProperty, adapterName);
			} else{
				PDataStream.writeInt(METADATA_STRING, os);
				PDataStream.writeUTF("", os);
				LogInternal.warningStorage(getLogPrefix(log, uid, dc, dcProperty, null, adapterName) + "The key '" + key + "' has value not instance of String, String[] or Map: " + toLogString(value));
			}
		}
	}

	/**
	 * Dispatches on the METADATA_ tag. Only the three tags that write_String_Object_NotNull
	 * produces are mapped; any other tag leaves that key out of the returned map.
	 */
	public static HashMap<String, Object> read_String_Object(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		if(size == -1){
			return null;
		}
		HashMap<String, Object> metadata = new HashMap<String, Object>(size == 0 ? 1 : size, 1.0f);
		for (int i = 0; i < size; i++) {
			String key = PDataStream.readUTF(is).intern();
			int data = PDataStream.readInt(is);
			Object value;
			switch(data){
				case METADATA_STRING :
					value = PDataStream.readUTF(is).intern();
					break;
				case METADATA_STRING_ARRAY :
					value = read_ArrayString(is);
					break;
				case METADATA_MAP :
					// The recursion mirrors the nested write. A nested size written by
					// write_String_Object_NotNull is never -1, so this returns a map.
					value = read_String_Object(is);
					break;
				default :
					continue;
			}
			metadata.put(key, value);
		}
		return metadata;
	}

	/**
	 * Writes the count and then each element as plain UTF with no null flags.
	 */
	public static void write_String_Set_NotEmpty(Set<String> data, OutputStream os) throws Exception {
		PDataStream.writeInt(data.size(), os);
		for (String element : data) {
			PDataStream.writeUTF(element, os);
		}
	}

	/**
	 * Capacity equals the count with load factor 1.0, so the set is filled without rehashing.
	 * Elements are interned.
	 */
	public static HashSet<String> read_String_Set_NotEmpty(InputStream is) throws Exception {
		int size = PDataStream.readInt(is);
		HashSet<String> data = new HashSet<String>(size, 1.0f);
		for (int i = 0; i < size; i++) {
			String value = PDataStream.readUTF(is).intern();
			data.add(value);
		}
		return data;
	}
	
	/**
	 * Wraps the freshly built set so callers cannot modify it; this method keeps no other
	 * reference to the underlying set.
	 */
	public static Set<String> read_String_Set_NotEmpty_Unmodifiable(InputStream is) throws Exception {
		return Collections.unmodifiableSet(read_String_Set_NotEmpty(is));
	}
	

	/**
	 * Picks the tag through a fixed order of instanceof checks and returns after the first match.
	 * That order decides ambiguous cases: an object that is both a List and a Set is written as
	 * TYPE_LIST, and a Set[] is tagged TYPE_ARRAY_SET before the Collection[] check. Example:
	 * Integer 42 becomes tag TYPE_INTEGER followed by writeInt(42).
	 */
	public static void write_Value(Object value, OutputStream os, CustomTypeHandler17 customTypeHandler) throws Exception {
		// Null
		if(value == null){
			PDataStream.writeInt(TYPE_NULL_OBJECT, os);
			return;
		}
		// Base types
		if(value instanceof String){
			PDataStream.writeInt(TYPE_STRING, os);
			PDataStream.writeUTF((String) value, os);
			return;
		}
		if(value instanceof Boolean){
			PDataStream.writeInt(TYPE_BOOLEAN, os);
			PDataStream.writeBoolean(((Boolean) value).booleanValue(), os);
			return;
		}
		if(value instanceof Character){
			PDataStream.writeInt(TYPE_CHARACTER, os);
			PDataStream.writeChar(((Character) value).charValue(), os);
			return;
		}
		if(value instanceof Byte){
			PDataStream.writeInt(TYPE_BYTE, os);
			// The & 0xff turns a negative byte into the range 0..255, for example -1 into 255, and
			// OutputStream.write emits that low byte.
			os.write(((Byte) value).byteValue() & 0xff);
			return;
		}
		if(value instanceof Short){
			PDataStream.writeInt(TYPE_SHORT, os);
			PDataStream.writeShort(((Short) value).shortValue(), os);
			return;
		}
		if(value instanceof Integer){
			PDataStream.writeInt(TYPE_INTEGER, os);
			PDataStream.writeInt(((Integer) value).intValue(), os);
			return;
		}
		if(value instanceof Long){
			PDataStream.writeInt(TYPE_LONG, os);
			PDataStream.writeLong(((Long) value).longValue(), os);
			return;
		}
		if(value instanceof Float){
			PDataStream.writeInt(TYPE_FLOAT, os);
			PDataStream.writeFloat(((Float) value).floatValue(), os);
			return;
		}
		if(value instanceof Double){
			PDataStream.writeInt(TYPE_DOUBLE, os);
			PDataStream.writeDouble(((Double) value).doubleValue(), os);
			return;
		}

		// Map, List, Set and Collection
		if(value instanceof Map){
			PDataStream.writeInt(TYPE_MAP, os);
			write_Map((Map) value, os, customTypeHandler);
			return;
		}
		if(value instanceof List){
			PDataStream.writeInt(TYPE_LIST, os);
			write_List((List) value, os, customTypeHandler);
			return;
		}
		// Sets are written as plain collections. The TYPE_SET tag alone tells read_Value to
		// rebuild a HashSet instead of a list.
		if(value instanceof Set){
			PDataStream.writeInt(TYPE_SET, os);
			write_Collection((Collection) value, os, customTypeHandler);
			return;
		}
		// Any other Collection is read back by read_Value as an ArrayList, so its original class
		// is not kept.
		if(value instanceof Collection){
			PDataStream.writeInt(TYPE_COLLECTION, os);
			write_Collection((Collection) value, os, customTypeHandler);
			return;
		}

		// Object[] of base types, Collection types or multidimensional array
		if(value instanceof String[]){
			PDataStream.writeInt(TYPE_ARRAY_STRING, os);
			write_ArrayString((String[]) value, os);
			return;
		}
		if(value instanceof Boolean[]){
			PDataStream.writeInt(TYPE_ARRAY_BOOLEAN, os);
			write_ArrayBoolean((Boolean[]) value, os);
			return;
		}
		if(value instanceof Character[]){
			PDataStream.writeInt(TYPE_ARRAY_CHARACTER, os);
			write_ArrayCharacter((Character[]) value, os);
			return;
		}
		if(value instanceof Byte[]){
			PDataStream.writeInt(TYPE_ARRAY_BYTE, os);
			write_ArrayByte((Byte[]) value, os);
			return;
		}
		if(value instanceof Short[]){
			PDataStream.writeInt(TYPE_ARRAY_SHORT, os);
			write_ArrayShort((Short[]) value, os);
			return;
		}
		if(value instanceof Integer[]){
			PDataStream.writeInt(TYPE_ARRAY_INTEGER, os);
			write_ArrayInteger((Integer[]) value, os);
			return;
		}
		if(value instanceof Long[]){
			PDataStream.writeInt(TYPE_ARRAY_LONG, os);
			write_ArrayLong((Long[]) value, os);
			return;
		}
		if(value instanceof Float[]){
			PDataStream.writeInt(TYPE_ARRAY_FLOAT, os);
			write_ArrayFloat((Float[]) value, os);
			return;
		}
		if(value instanceof Double[]){
			PDataStream.writeInt(TYPE_ARRAY_DOUBLE, os);
			write_ArrayDouble((Double[]) value, os);
			return;
		}
		// Map[], List[], Set[] and Collection[] elements each carry a presence flag and an
		// untagged body. Their contents recurse through write_Value with the same handler.
		if(value instanceof Map[]){
			PDataStream.writeInt(TYPE_ARRAY_MAP, os);
			write_ArrayMap((Map[]) value, os, customTypeHandler);
			return;
		}
		if(value instanceof List[]){
			PDataStream.writeInt(TYPE_ARRAY_LIST, os);
			write_ArrayList((List[]) value, os, customTypeHandler);
			return;
		}
		if(value instanceof Set[]){
			PDataStream.writeInt(TYPE_ARRAY_SET, os);
			write_ArrayCollection((Collection[]) value, os, customTypeHandler);
			return;
		}
		if(value instanceof Collection[]){
			PDataStream.writeInt(TYPE_ARRAY_COLLECTION, os);
			write_ArrayCollection((Collection[]) value, os, customTypeHandler);
			return;
		}

		// Primitive array of base types
		if(value instanceof boolean[]){
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_BOOLEAN, os);
			write_ArrayPrimitiveBoolean((boolean[]) value, os);
			return;
		}
		if(value instanceof char[]){
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_CHARACTER, os);
			write_ArrayPrimitiveCharacter((char[]) value, os);
			return;
		}
		if(value instanceof byte[]){
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_BYTE, os);
			write_ArrayPrimitiveByte((byte[]) value, os);
			return;
		}
		if(value instanceof short[]){
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_SHORT, os);
			write_ArrayPrimitiveShort((short[]) value, os);
			return;
		}
		if(value instanceof int[]){
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_INTEGER, os);
			write_ArrayPrimitiveInteger((int[]) value, os);
			return;
		}
		if(value instanceof long[]){
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_LONG, os);
			write_ArrayPrimitiveLong((long[]) value, os);
			return;
		}
		if(value instanceof float[]){
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_FLOAT, os);
			write_ArrayPrimitiveFloat((float[]) value, os);
			return;
		}
		if(value instanceof double[]){
			PDataStream.writeInt(TYPE_ARRAY_PRIMITIVE_DOUBLE, os);
			write_ArrayPrimitiveDouble((double[]) value, os);
			return;
		}

		// For the remaining arrays, a component that is itself an array, such as int[][] or
		// String[][], is written as TYPE_ARRAY_MULTIDIMENSIONAL. One-dimensional arrays of other
		// element types, such as Object[], and all other objects go to the custom handler.
		Class valueType = value.getClass();
		if(valueType.isArray()){
			Class componentType = valueType.getComponentType();
			if(componentType.isArray()){
				PDataStream.writeInt(TYPE_ARRAY_MULTIDIMENSIONAL, os);
				write_ArrayMultiDimensional(value, componentType, os, customTypeHandler);
			} else{
				write_CustomType(customTypeHandler, value, valueType, os);
			}
		} else{
			write_CustomType(customTypeHandler, value, valueType, os);
		}
	}

	/**
	 * Without a handler the type cannot be written, so the IOException names the class. The
	 * handler must write the whole encoding, including its own tag, because write_Value has
	 * written nothing yet for this value.
	 */
	private static void write_CustomType(CustomTypeHandler17 customTypeHandler, Object value, Class valueType, OutputStream os) throws Exception {
		if(customTypeHandler == null){
			throw new IOException("Unsupported type: " + valueType.getName());
		}

		customTypeHandler.write_Value(value, os);
	}

	/**
	 * Reads value from a <code>InputStream</code>.
	 * 
	 * @param is
	 *          input stream for reading
	 * @param deviceClassLoader
	 *          class loader for loading classes of value's objects
	 * @param customTypeHandler
	 *          handler for types not supported here, may be <code>null</code>
	 * @return the read value
	 * @throws Exception
	 *           in case of error
	 */
	public static Object read_Value(InputStream is, DeviceClassLoader deviceClassLoader, CustomTypeHandler17 customTypeHandler) throws Exception {
		// The tag read first selects the reader. Each case must consume exactly what the matching
		// writer produced, or every later value in the stream is misread.
		int type = PDataStream.readInt(is);
		switch(type){
		// Null object
			case TYPE_NULL_OBJECT :
				return null;
			// Base types
			case TYPE_STRING :
				return PDataStream.readUTF(is).intern();
			case TYPE_BOOLEAN :
				return PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE;
			case TYPE_CHARACTER :
				return new Character(PDataStream.readChar(is));
			case TYPE_BYTE :
				return new Byte(PDataStream.readByte(is));
			case TYPE_SHORT :
				return new Short(PDataStream.readShort(is));
			case TYPE_INTEGER :
				return new Integer(PDataStream.readInt(is));
			case TYPE_LONG :
				return new Long(PDataStream.readLong(is));
			case TYPE_FLOAT :
				return new Float(PDataStream.readFloat(is));
			case TYPE_DOUBLE :
				return new Double(PDataStream.readDouble(is));

			// Map, List, Set and Collection
			case TYPE_MAP :
				return read_Map(is, deviceClassLoader, customTypeHandler);
			case TYPE_LIST :
				return read_List(is, deviceClassLoader, customTypeHandler);
			case TYPE_SET :
				return read_Set(is, deviceClassLoader, customTypeHandler);
			// Generic collections come back as ArrayList. TYPE_ARRAY_COLLECTION likewise returns a
			// List[] built by read_ArrayList.
			case TYPE_COLLECTION :
				return read_List(is, deviceClassLoader, customTypeHandler);

			// Object[] of base types, Collection types or multidimensional array
			case TYPE_ARRAY_STRING :
				return read_ArrayString(is);
			case TYPE_ARRAY_BOOLEAN :
				return read_ArrayBoolean(is);
			case TYPE_ARRAY_CHARACTER :
				return read_ArrayCharacter(is);
			case TYPE_ARRAY_BYTE :
				return read_ArrayByte(is);
			case TYPE_ARRAY_SHORT :
				return read_ArrayShort(is);
			case TYPE_ARRAY_INTEGER :
				return read_ArrayInteger(is);
			case TYPE_ARRAY_LONG :
				return read_ArrayLong(is);
			case TYPE_ARRAY_FLOAT :
				return read_ArrayFloat(is);
			case TYPE_ARRAY_DOUBLE :
				return read_ArrayDouble(is);
			case TYPE_ARRAY_MAP :
				return read_ArrayMap(is, deviceClassLoader, customTypeHandler);
			case TYPE_ARRAY_LIST :
				return read_ArrayList(is, deviceClassLoader, customTypeHandler);
			case TYPE_ARRAY_SET :
				return read_ArraySet(is, deviceClassLoader, customTypeHandler);
			case TYPE_ARRAY_COLLECTION :
				return read_ArrayList(is, deviceClassLoader, customTypeHandler);

			// Primitive array of base types
			case TYPE_ARRAY_PRIMITIVE_BOOLEAN :
				return read_ArrayPrimitiveBoolean(is);
			case TYPE_ARRAY_PRIMITIVE_CHARACTER :
				return read_ArrayPrimitiveCharacter(is);
			case TYPE_ARRAY_PRIMITIVE_BYTE :
				return read_ArrayPrimitiveByte(is);
			case TYPE_ARRAY_PRIMITIVE_SHORT :
				return read_ArrayPrimitiveShort(is);
			case TYPE_ARRAY_PRIMITIVE_INTEGER :
				return read_ArrayPrimitiveInteger(is);
			case TYPE_ARRAY_PRIMITIVE_LONG :
				return read_ArrayPrimitiveLong(is);
			case TYPE_ARRAY_PRIMITIVE_FLOAT :
				return read_ArrayPrimitiveFloat(is);
			case TYPE_ARRAY_PRIMITIVE_DOUBLE :
				return read_ArrayPrimitiveDouble(is);
			case TYPE_ARRAY_MULTIDIMENSIONAL :
				return read_ArrayMultiDimensional(is, deviceClassLoader, customTypeHandler);

			// Any tag outside the built-in set goes to the handler, with the tag already consumed
			// and passed along as type.
			default :
				return read_CustomType(customTypeHandler, type, is, deviceClassLoader);
		}
	}

	/**
	 * throwIOExceptionForUnsupportedType always throws, so with no handler the return below is
	 * never reached.
	 */
	private static Object read_CustomType(CustomTypeHandler17 customTypeHandler, int type, InputStream is, DeviceClassLoader deviceClassLoader) throws Exception {
		if(customTypeHandler == null){
			throwIOExceptionForUnsupportedType(type);
		}

		return customTypeHandler.read_Value(type, is, deviceClassLoader);
	}

	/**
	 * Writes the component class name, then the length, then each element tagged by write_Value.
	 * For an int[][] of length 2, the name is "[I" and each row is written as
	 * TYPE_ARRAY_PRIMITIVE_INTEGER, while a null row is written as TYPE_NULL_OBJECT.
	 */
	private static void write_ArrayMultiDimensional(Object value, Class componentType, OutputStream os, CustomTypeHandler17 customTypeHandler) throws Exception {
		String className = componentType.getName();
		PDataStream.writeUTF(className, os);
		int len = Array.getLength(value);
		PDataStream.writeInt(len, os);
		for (int i = 0; i < len; i++) {
			Object elem = Array.get(value, i);
			write_Value(elem, os, customTypeHandler);
		}
	}

	/**
	 * When the component class cannot be loaded, createArray returns null and the elements are still
	 * read and discarded, so the stream is left positioned after this value.
	 */
	private static Object read_ArrayMultiDimensional(InputStream is, DeviceClassLoader deviceClassLoader, CustomTypeHandler17 customTypeHandler) throws Exception {
		// The class name comes before any element so that createArray can build an array of the
		// right component type, for example an int[][] from the component "[I".
		String className = PDataStream.readUTF(is).intern();
		int len = PDataStream.readInt(is);
		Object array = createArray(className, len, deviceClassLoader);
		for (int i = 0; i < len; i++) {
			Object elem = read_Value(is, deviceClassLoader, customTypeHandler);
			if (array != null) {
				Array.set(array, i, elem);
			}
		}
		return array;
	}

	/**
	 * Catches any Throwable from class loading, logs it and returns null, so callers must accept a
	 * null array. A negative len still makes Array.newInstance throw NegativeArraySizeException.
	 */
	public static Object createArray(String className, int len, DeviceClassLoader deviceClassLoader) {
		Class componentType;
		try{
			componentType = loadClass(className, deviceClassLoader);
		} catch (Throwable t){
			LogInternal.errorStorage("Unable to load array components class '" + className + "'.", t);
			return null;
		}
		return Array.newInstance(componentType, len);
	}

	/**
	 * With no device class loader, the name is resolved by Class.forName using the loader that
	 * defined this class; otherwise the device loader decides.
	 */
	public static Class loadClass(String name, DeviceClassLoader deviceClassLoader) throws ClassNotFoundException {
		if(deviceClassLoader == null){
			return Class.forName(name);
		}
		
		return deviceClassLoader.loadClass(name);
	}

	/**
	 * Builds the warning prefix for a log code and uses only the parts relevant to that code.
	 * Callers pass null for the rest: write_String_String passes no dcProperty and
	 * write_String_Object no dcOperation. LOG_NONE and unknown codes give an empty prefix, leaving
	 * only the message.
	 */
	private static String getLogPrefix(int log, String uid, String dc, String dcProperty, String dcOperation, String adapterName) {
		switch(log){
			case LOG_ADDING_PROPERTIES :
				return "The HomeDeviceSpi '" + uid + "' of adapter '" + adapterName + "' is added or updated with incorrect device property. ";
			case LOG_DCO_PROPERTY_METADATA :
				return "The HomeDeviceSpi '" + uid + "' of adapter '" + adapterName + "' has device class object property '" + dc + "." + dcProperty + "' with incorrect metadata. ";
			case LOG_DCO_OPERATION_METADATA :
				return "The HomeDeviceSpi '" + uid + "' of adapter '" + adapterName + "' has device class object operation '" + dc + "." + dcOperation + "' with incorrect metadata. ";
			case LOG_DEVICE_CONFIG_PROPERTIES :
				return "Device configuration for adapter '" + adapterName + "' has incorrect properties. ";
			case LOG_DC_MAPPING :
				return "Device class mapping configuration is invalid. ";
			case LOG_NONE :
			default :
				return "";
		}
	}
	
	/**
	 * Puts the class name beside the value so a warning shows why it was rejected; for example, an
	 * Integer 5 logs as "java.lang.Integer, 5".
	 */
	public static String toLogString(Object data) {
	  return data == null ? "null" : (data.getClass().getName() + ", " + data);
  }
	
	/**
	 * Always throws an IOException that includes the numeric tag. read_CustomType relies on this
	 * to stop before it uses a null handler.
	 */
	public static void throwIOExceptionForUnsupportedType(int type) throws IOException {
	  throw new IOException("Unsupported value type: " + type);
  }
}
