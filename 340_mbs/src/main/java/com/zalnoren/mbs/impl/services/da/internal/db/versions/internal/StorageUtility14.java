/*
 * Converts Data Access metadata and configuration values to and from byte streams, using
 * PDataStream for the primitive reads and writes. Arrays are stored as an int count followed by
 * their elements; object arrays add a presence flag before each element so that nulls survive.
 * Metadata maps go through the String_String and String_Object pairs, where an int -1 in place of
 * the size marks a null map. Configuration values go through write_ConfigTreeValue and
 * read_ConfigTreeValue: each value is preceded by an int tag, and maps, multi-dimensional arrays
 * and beans recurse back into these two methods. Every reader must consume exactly what its
 * matching writer produced, in the same order, or all later values are read out of step. Beans and
 * arrays are rebuilt by reflection, with classes loaded through the optional DeviceClassLoader.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

import com.zalnoren.mbs.impl.services.da.common.hdm.convert.HDMConvert;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.util.io.PDataStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class containing serialization and deserialization methods for the Data Access metadata.
 * They are part of the implementation of the persistent storage of Data Access metadata.
 */
public class StorageUtility14
{
  // error types
  /** User additional properties of home device */
  public static final int LOG_USER_PROPERTIES = 1;
  /** Specific properties of home device */
  public static final int LOG_SPI_PROPERTIES = 2;
  /** Values of home device properties */
  public static final int LOG_ADDING_PROPERTIES = 3;
  /** Metadata of device class object properties */
  public static final int LOG_DCO_PROPERTY_METADATA = 4;
  /** Metadata of device class object operations */
  public static final int LOG_DCO_OPERATION_METADATA = 5;
  /** Device configuration properties */
  public static final int LOG_DEVICE_CONFIG_PROPERTIES = 6;

  // constants for storing metadata
  private static final int METADATA_STRING = 1;
  /**
   * Type tags written before each value by write_String_Object_NotNull and checked by
   * read_String_Object. Unsupported values are also written under METADATA_STRING, as an empty
   * string.
   */
  private static final int METADATA_STRING_ARRAY = 2;
  private static final int METADATA_MAP = 3;

  // constants for storing structured data (config tree nodes)
  // The values are part of the stored format and must not be changed.
  private static final int CONFIG_TREE_NULL_OBJECT = -1;
  /**
   * write_ConfigTreeValue writes one of these tags as an int before each value, and
   * read_ConfigTreeValue switches on it, so each tag needs a branch in both methods.
   * CONFIG_TREE_NULL_OBJECT has no payload after it.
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
  /**
   * A map is stored as an entry count followed by alternating keys and values, each a complete
   * tagged value, so keys and values can themselves be maps, arrays or beans.
   */
  private static final int CONFIG_TREE_MAP_PROP = 17;
  private static final int CONFIG_TREE_CHAR_PROP = 18;
  private static final int CONFIG_TREE_SHORT = 19;
  private static final int CONFIG_TREE_BOOLEAN_OBJECT_ARRAY = 20;
  private static final int CONFIG_TREE_BYTE_OBJECT_ARRAY = 21;
  private static final int CONFIG_TREE_CHARACTER_ARRAY = 22;
  private static final int CONFIG_TREE_INTEGER_ARRAY = 23;
  private static final int CONFIG_TREE_SHORT_OBJECT_ARRAY = 24;
  private static final int CONFIG_TREE_DOUBLE_OBJECT_ARRAY = 25;
  private static final int CONFIG_TREE_FLOAT_OBJECT_ARRAY = 26;
  private static final int CONFIG_TREE_LONG_OBJECT_ARRAY = 27;
  private static final int CONFIG_TREE_MAP_ARRAY = 28;
  /**
   * Any object that matches no other tag is stored as a bean: its class name plus a map of its
   * getter values, which read_Bean applies through setters.
   */
  private static final int CONFIG_TREE_BEAN = 29;
  private static final int CONFIG_TREE_BEAN_ARRAY = 30;
  /**
   * Used for arrays whose component type is itself an array, e.g. int[][]; the component class
   * name, the length and each element as a tagged value follow the tag.
   */
  private static final int CONFIG_TREE_MULTI_ARRAY = 31;

  // use Byte object instead of primitive byte to distinguish it from other numbers like Integer
  // use 'this' special value to prevent long recursion problems during loading bean a with property reference to bean b with property reference to bean a ...
  private static final Byte CONFIG_TREE_THIS_OBJECT = new Byte( (byte) -101);

  // ------- arrays -------

  public static void write_ByteArray(byte[] array, OutputStream os)
    throws Exception
  {
    // Layout is the int length followed by the raw bytes with no per-element flag, which is the
    // form read_ByteArray expects.
    PDataStream.writeInt(array.length,os);
    os.write(array);
  }

  /**
   * Writes an array of Byte objects to the output stream. Supports null values.
   */
  public static void write_ByteArray(Byte[] array, OutputStream os)
    throws Exception
  {
    // This layout is shared by every object-array writer here: an int count, then for each element
    // a boolean presence flag, followed by the value only when the flag is true. For example, {5,
    // null} is stored as count 2, true, 5, false.
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        PDataStream.writeByte(array[ i ], os);
      }
    }
  }

  public static byte[] read_ByteArray(InputStream is)
    throws Exception
  {
    // The stored count sizes the array directly; a negative count makes the allocation throw
    // NegativeArraySizeException.
    byte[] array = new byte[PDataStream.readInt(is)];
    int n = 0;
    while (n < array.length)
    {
      // InputStream.read may return fewer bytes than requested, so the loop reads again into the
      // unfilled tail. For a length of 10, a first read of 6 leaves n = 6 and the next call asks
      // for 4.
      int count = is.read(array, n, array.length - n);
      // A -1 before the array is full means the stream ended early, and this is raised as
      // EOFException instead of returning a partly filled array.
      if (count == -1) throw new EOFException();
      n += count;
    }
    return array;
  }

  /**
   * Reads an array of Byte objects from the input stream. Supports null values.
   */
  public static Byte[] read_ByteObjectArray(InputStream is)
    throws Exception
  {
    Byte[] array = new Byte[ PDataStream.readInt(is) ];

    for ( int i = 0; i < array.length; i++ )
    {
      // The flag written by write_ByteArray(Byte[]) decides whether a byte follows; when it is
      // false nothing else is read and the slot stays null.
      if ( PDataStream.readBoolean(is) )
      {
        array[ i ] = new Byte( PDataStream.readByte(is) );
      }
      else
      {
        array[ i ] = null;
      }
    }

    return array;
  }

  public static void write_CharArray(char[] array, OutputStream os)
    throws Exception
  {
    // Unlike write_CharacterArray, there is no presence flag here: just the count and one char per
    // element.
    PDataStream.writeInt(array.length, os);

    for (int i = 0; i < array.length; i++)
    {
      PDataStream.writeChar(array[i], os);
    }
  }

  /**
   * Writes an array of Character objects to the output stream. Supports null values.
   */
  public static void write_CharacterArray(Character[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        PDataStream.writeChar(array[ i ], os);
      }
    }
  }

  public static char[] read_CharArray(InputStream is)
    throws Exception
  {
    char[] array = new char[PDataStream.readInt(is)];

    for (int i = 0; i < array.length; i++)
    {
      // Reads exactly as many chars as the leading count, matching write_CharArray.
      array[i] = PDataStream.readChar(is);
    }

    return array;
  }

  /**
   * Reads an array of Character objects from the input stream. Supports null values.
   */
  public static Character[] read_CharacterArray(InputStream is)
    throws Exception
  {
    Character[] array = new Character[ PDataStream.readInt(is) ];

    for ( int i = 0; i < array.length; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        array[ i ] = new Character( PDataStream.readChar(is) );
      }
      else
      {
        array[ i ] = null;
      }
    }

    return array;
  }

  public static void write_BooleanArray(boolean[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for (int i = 0; i < array.length; i++)
    {
      PDataStream.writeBoolean(array[i], os);
    }
  }

  /**
   * Writes an array of Boolean objects to the output stream. Supports null values.
   */
  public static void write_BooleanArray(Boolean[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        // The flag and the value are both booleans, so each non-null element takes two boolean
        // writes.
        PDataStream.writeBoolean(array[ i ], os);
      }
    }
  }

  public static boolean[] read_BooleanArray(InputStream is)
    throws Exception
  {
    boolean[] array = new boolean[PDataStream.readInt(is)];

    for (int i = 0; i < array.length; i++)
    {
      array[i] = PDataStream.readBoolean(is);
    }

    return array;
  }

  /**
   * Reads an array of Boolean objects from the input stream. Supports null values.
   */
  public static Boolean[] read_BooleanObjectArray(InputStream is)
    throws Exception
  {
    Boolean[] array = new Boolean[ PDataStream.readInt(is) ];

    for ( int i = 0; i < array.length; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        // Uses the shared Boolean constants instead of allocating new Boolean objects.
        array[ i ] = ( PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE );
      }
      else
      {
        array[ i ] = null;
      }
    }

    return array;
  }

  public static void write_IntArray(int[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length,os);

    for (int i = 0; i < array.length; i++)
    {
      // Each element goes through PDataStream.writeInt, the same call that writes the count, and
      // read_IntArray reads them back in the same order.
      PDataStream.writeInt(array[i], os);
    }
  }

  /**
   * Writes an array of Integer objects to the output stream. Supports null values.
   */
  public static void write_IntegerArray(Integer[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        PDataStream.writeInt(array[ i ], os);
      }
    }
  }

  public static int[] read_IntArray(InputStream is)
    throws Exception
  {
    int[] array = new int[PDataStream.readInt(is)];

    for (int i = 0; i < array.length; i++)
    {
      array[i] = PDataStream.readInt(is);
    }

    return array;
  }

  /**
   * Reads an array of Integer objects from the input stream. Supports null values.
   */
  public static Integer[] read_IntegerArray(InputStream is)
    throws Exception
  {
    Integer[] array = new Integer[ PDataStream.readInt(is) ];

    for ( int i = 0; i < array.length; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        // A true flag is followed by an int; a false flag leaves the slot null and reads nothing
        // more.
        array[ i ] = new Integer( PDataStream.readInt(is) );
      }
      else
      {
        array[ i ] = null;
      }
    }

    return array;
  }

  public static void write_LongArray(long[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length,os);

    for (int i = 0; i < array.length; i++)
    {
      PDataStream.writeLong(array[i], os);
    }
  }

  /**
   * Writes an array of Long objects to the output stream. Supports null values.
   */
  public static void write_LongArray(Long[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        PDataStream.writeLong(array[ i ], os);
      }
    }
  }

  public static long[] read_LongArray(InputStream is)
    throws Exception
  {
    // The count is read first, then that many longs, mirroring write_LongArray.
    long[] array = new long[PDataStream.readInt(is)];
    for (int i = 0; i < array.length; i++)
    {
      array[i] = PDataStream.readLong(is);
    }
    return array;
  }

  /**
   * Reads an array of Long objects from the input stream. Supports null values.
   */
  public static Long[] read_LongObjectArray(InputStream is)
    throws Exception
  {
    Long[] array = new Long[ PDataStream.readInt(is) ];

    for ( int i = 0; i < array.length; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        array[ i ] = new Long( PDataStream.readLong(is) );
      }
      else
      {
        array[ i ] = null;
      }
    }

    return array;
  }

  public static void write_FloatArray(float[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length,os);

    for (int i = 0; i < array.length; i++)
    {
      PDataStream.writeFloat(array[i], os);
    }
  }

  /**
   * Writes an array of Float objects to the output stream. Supports null values.
   */
  public static void write_FloatArray(Float[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        PDataStream.writeFloat(array[ i ], os);
      }
    }
  }

  public static float[] read_FloatArray(InputStream is)
    throws Exception
  {
    // Same layout as the other primitive arrays: count, then one float per element with no null
    // flags.
    float[] array = new float[PDataStream.readInt(is)];

    for (int i = 0; i < array.length; i++)
    {
      array[i] = PDataStream.readFloat(is);
    }

    return array;
  }

  /**
   * Reads an array of Float objects from the input stream. Supports null values.
   */
  public static Float[] read_FloatObjectArray(InputStream is)
    throws Exception
  {
    Float[] array = new Float[ PDataStream.readInt(is) ];

    for ( int i = 0; i < array.length; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        array[ i ] = new Float( PDataStream.readFloat(is) );
      }
      else
      {
        array[ i ] = null;
      }
    }

    return array;
  }

  public static void write_DoubleArray(double[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length,os);

    for (int i = 0; i < array.length; i++)
    {
      PDataStream.writeDouble(array[i], os);
    }
  }

  /**
   * Writes an array of Double objects to the output stream. Supports null values.
   */
  public static void write_DoubleArray(Double[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        PDataStream.writeDouble(array[ i ], os);
      }
    }
  }

  public static double[] read_DoubleArray(InputStream is)
    throws Exception
  {
    // Reads back exactly what write_DoubleArray(double[]) wrote: the count, then the doubles in
    // order.
    double[] array = new double[PDataStream.readInt(is)];

    for (int i = 0; i < array.length; i++)
    {
      array[i] = PDataStream.readDouble(is);
    }

    return array;
  }

  /**
   * Reads an array of Double objects from the input stream. Supports null values.
   */
  public static Double[] read_DoubleObjectArray(InputStream is)
    throws Exception
  {
    Double[] array = new Double[ PDataStream.readInt(is) ];

    for ( int i = 0; i < array.length; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        array[ i ] = array[ i ] = new Double( PDataStream.readDouble(is) );
      }
      else
      {
        array[ i ] = null;
      }
    }

    return array;
  }

  public static void write_ShortArray(short[] array, OutputStream os) throws Exception {
    PDataStream.writeInt(array.length,os);

    for(int i = 0; i < array.length; i++){
      // Each short is written through PDataStream.writeShort and read back by read_ShortArray.
      PDataStream.writeShort(array[i], os);
    }
  }

  /**
   * Writes an array of Short objects to the output stream. Supports null values.
   */
  public static void write_ShortArray(Short[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        PDataStream.writeShort(array[ i ], os);
      }
    }
  }

  public static short[] read_ShortArray(InputStream is)
    throws Exception
  {
    short[] array = new short[PDataStream.readInt(is)];

    for (int i = 0; i < array.length; i++)
    {
      array[i] = PDataStream.readShort(is);
    }
    
    return array;
  }

  /**
   * Reads an array of Short objects from the input stream. Supports null values.
   */
  public static Short[] read_ShortObjectArray(InputStream is)
    throws Exception
  {
    Short[] array = new Short[ PDataStream.readInt(is) ];

    for ( int i = 0; i < array.length; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        // The flag read first decides whether a short value follows.
        array[ i ] = new Short( PDataStream.readShort(is) );
      }
      else
      {
        array[ i ] = null;
      }
    }

    return array;
  }

  /**
   * Writes a string array using UTF serialization. Supports null values.
   */
  public static void write_StringArray(String[] array, OutputStream os)
    throws Exception
  {
    PDataStream.writeInt(array.length, os);

    for ( int i = 0; i < array.length; i++ )
    {
      if ( array[ i ] == null )
      {
        // A null element is written as a single false flag and read_StringArray restores it as
        // null; a non-null string follows a true flag as UTF.
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        PDataStream.writeUTF(array[ i ], os);
      }
    }
  }

  public static String[] read_StringArray(InputStream is)
    throws Exception
  {
    int size = PDataStream.readInt(is);
    String[] array = new String[ size ];
    for ( int i = 0; i < size; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        // intern() makes equal strings read from storage share one instance; strings read
        // elsewhere in this class are interned the same way.
        array[ i ] = PDataStream.readUTF(is).intern();
      }
      else
      {
        array[ i ] = null;
      }
    }
    return array;
  }

  /**
   * Writes a list of strings using UTF serialization.
   */
  public static void write_StringList(ArrayList array, OutputStream os)
    throws Exception
  {
    int size = array.size();
    PDataStream.writeInt(size, os);

    for ( int i = 0; i < size; i++ )
    {
      // Each element is cast to String, so a non-String element throws ClassCastException after
      // the count and the earlier elements have already been written.
      PDataStream.writeUTF((String) array.get(i), os);
    }
  }

  public static ArrayList read_StringList(InputStream is)
    throws Exception
  {
    int size = PDataStream.readInt(is);
    // Pre-sized to the stored count; unlike read_StringArray, there are no presence flags to read.
    ArrayList array = new ArrayList(size);
    for ( int i = 0; i < size; i++ )
    {
      array.add(PDataStream.readUTF(is).intern());
    }
    return array;
  }

  public static void write_Map(Map map, OutputStream os)
    throws Exception
  {
    int size = map.size();
    // The size goes first so that read_Map knows how many key and value pairs to read.
    PDataStream.writeInt( size, os );

    for ( Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) iter.next();
      // Keys and values both go through write_ConfigTreeValue, so each carries its own tag, and a
      // nested map, array or bean recurses back here. The stored order is the map's iteration
      // order.
      write_ConfigTreeValue(entry.getKey(), os );
      write_ConfigTreeValue(entry.getValue(), os );
    }
  }

  /**
   * Writes array of map objects to the output stream. Supports null values.
   */
  public static void write_MapArray(Map[] maps, OutputStream os)
    throws Exception
  {
    int len = maps.length;
    PDataStream.writeInt(len, os);

    for ( int i = 0; i < len; i++ )
    {
      // Null maps are flagged in the same way as the null elements of other object arrays, so
      // read_MapArray can restore them as null.
      if ( maps[ i ] == null )
      {
        PDataStream.writeBoolean(false, os);
      }
      else
      {
        PDataStream.writeBoolean(true, os);
        write_Map(maps[ i ], os);
      }
    }
  }

  public static HashMap read_Map(InputStream is, DeviceClassLoader loader)
    throws Exception
  {
    int size = PDataStream.readInt(is);
    // The capacity is the stored count with load factor 1, and a count of 0 is raised to 1. For 3
    // entries HashMap rounds the capacity up to 4 with a threshold of 4, so all three fit without
    // a resize.
    HashMap map = new HashMap( size == 0 ? 1 : size, 1 );

    for ( int i = 0; i < size; i++ )
    {
      // The key is read before the value, matching write_Map; if the same key appears twice in the
      // stream, the later value replaces the earlier one.
      Object key = read_ConfigTreeValue(is, loader);
      Object value = read_ConfigTreeValue(is, loader);
      map.put(key, value);
    }

    return map;
  }

  /**
   * Reads array of map objects from the input stream. Supports null values.
   */
  public static Map[] read_MapArray(InputStream is, DeviceClassLoader loader)
    throws Exception
  {
    int len = PDataStream.readInt(is);
    Map[] maps = new Map[ len ];

    for ( int i = 0; i < len; i++ )
    {
      if ( PDataStream.readBoolean(is) )
      {
        // read_Map returns a HashMap, so each restored element is a HashMap whatever Map type was
        // written.
        maps[ i ] = (Map) read_Map(is, loader);
      }
      else
      {
        maps[ i ] = null;
      }
    }

    return maps;
  }

  // ------- metadata information -------

  public static void write_String_String(Map data, OutputStream os, int log, String uid, String dc, String dcOperation)
    throws Exception
  {
    // -1 marks null data
    if(data == null) {
      // An int -1 in place of the size marks a null map, and read_String_String and
      // read_String_Object return null for it; a real map size is never negative, so the two
      // cannot be confused.
      PDataStream.writeInt(-1, os);
      return;
    }

    // adapterName is passed as null here, so only direct callers of write_String_String_NotNull
    // can supply it for the LOG_DEVICE_CONFIG_PROPERTIES prefix.
    write_String_String_NotNull(data, os, log, uid, dc, dcOperation, null);
  }

  public static void write_String_String_NotNull(Map data, OutputStream os, int log, String uid, String dc, String dcOperation, String adapterName)
    throws Exception
  {
    // The full map size is written and every entry is written, even when its key or value is not a
    // String, so the count the reader sees always equals the number of pairs that follow.
    PDataStream.writeInt(data.size(), os);

    for ( Iterator it = data.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) it.next();

      Object key = entry.getKey();
      if ( key instanceof String )
      {
        PDataStream.writeUTF((String) key, os);
      }
      else
      {
        // A non-String key is stored as an empty string and a warning is logged. Several such keys
        // all read back as the same empty key, so read_String_String keeps only the last of them.
        PDataStream.writeUTF("", os);
        LogInternal.warningStorage(getLogPrefix(log, uid, dc, null, dcOperation, adapterName)
          + "There is key not instance of String: " + toLogString(key));
      }

      Object value = entry.getValue();
      if ( value instanceof String )
      {
        PDataStream.writeUTF((String) value, os);
      }
      else
      {
        // A value that is not a String, null included, is stored as an empty string, and the
        // warning uses the prefix selected by log.
        PDataStream.writeUTF("", os);
        LogInternal.warningStorage(getLogPrefix(log, uid, dc, null, dcOperation, adapterName)
          + "The key '" + key + "' has value not instance of String: " + toLogString(value));
      }
    }
  }

  public static void write_HomeDevicePropertyArray(HDMPropertyArray9 data, OutputStream os)
    throws IOException
  {
    // Stores the property name and value string of each index in order, with no -1 null marker,
    // unlike write_String_String.
    int size = data.size();
    PDataStream.writeInt(size, os);

    for ( int i = 0; i < size; i++ )
    {
      PDataStream.writeUTF(data.getProperty(i).propertyName, os);
      PDataStream.writeUTF(data.getValue(i), os);
    }
  }
  
  public static HashMap read_String_String(InputStream is)
    throws Exception
  {
    // -1 marks null data
    int size = PDataStream.readInt(is);
    if(size == -1) return null;

    // A count of 0 is raised to 1 and the load factor is 1, so the map is sized to the stored
    // entries.
    HashMap metadata = new HashMap( size == 0 ? 1 : size, 1 );
    for ( int i = 0; i < size; i++ )
    {
      String key = PDataStream.readUTF(is).intern();
      String value = PDataStream.readUTF(is).intern();
      metadata.put(key, value);
    }
    return metadata;
  }

  public static HDMPropertyArray9 read_HomeDevicePropertyArray(HDMPropertyManager9 propertyManager, InputStream is)
    throws Exception
  {
    int size = PDataStream.readInt(is);

    // Sized to the stored count, with 0 raised to 1. Each name and value pair is handed to
    // propertyManager.put, which decides how it is placed in the array.
    HDMPropertyArray9 properties = new HDMPropertyArray9( size == 0 ? 1 : size);
    for ( int i = 0; i < size; i++ )
    {
      String key = PDataStream.readUTF(is).intern();
      String value = PDataStream.readUTF(is).intern();
      propertyManager.put(properties, key, value);
    }

    return properties;
  }
  

  public static void write_String_Object(Map data, OutputStream os, int log, String uid, String dc, String dcProperty)
    throws Exception
  {
    // -1 marks null data
    if(data == null) {
      PDataStream.writeInt(-1, os);
      return;
    }

    // Once the null case is handled, the nested writer is called only with a non-null map.
    write_String_Object_NotNull(data, os, log, uid, dc, dcProperty);
  }

  // used to save metadata
  public static void write_String_Object_NotNull(Map data, OutputStream os, int log, String uid, String dc, String dcProperty)
    throws Exception
  {
    // Each value is written as a METADATA tag followed by its payload, so the reader knows which
    // of the three forms comes next.
    PDataStream.writeInt(data.size(), os);

    for ( Iterator it = data.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) it.next();

      Object key = entry.getKey();
      if ( key instanceof String )
      {
        PDataStream.writeUTF((String) key, os);
      }
      else
      {
        PDataStream.writeUTF("", os);
        LogInternal.warningStorage(getLogPrefix(log, uid, dc, dcProperty, null, null)
          + "There is key not instance of String: " + toLogString(key));
      }

      // fill value
      Object value = entry.getValue();
      if ( value instanceof String )
      {
        PDataStream.writeInt(METADATA_STRING, os);
        PDataStream.writeUTF((String) value, os);
      }
      else if ( value instanceof String[] )
      {
        PDataStream.writeInt(METADATA_STRING_ARRAY, os);
        write_StringArray((String[]) value, os);
      }
      else if ( value instanceof Map )
      {
        PDataStream.writeInt(METADATA_MAP, os);
        // The nested map is written without the -1 check because instanceof Map already rules out
        // null; the same log context is passed so that warnings name the same device and property.
        write_String_Object_NotNull((Map) value, os, log, uid, dc, dcProperty);
      }
      else
      {
        // Unsupported values, null among them, are written as METADATA_STRING with an empty
        // string, so the stream stays readable and the reader gets "" for that key.
        PDataStream.writeInt(METADATA_STRING, os);
        PDataStream.writeUTF("", os);
        LogInternal.warningStorage(getLogPrefix(log, uid, dc, dcProperty, null, null)
          + "The key '" + key + "' has value not instance of String, String[] or Map: " + toLogString(value));
      }
    }
  }

  // used to read metadata
  public static HashMap read_String_Object(InputStream is)
    throws Exception
  {
    int size = PDataStream.readInt(is);
    // Only a top-level map can be null; nested maps written by write_String_Object_NotNull never
    // begin with -1.
    if(size == -1) return null;

    HashMap metadata = new HashMap( size == 0 ? 1 : size, 1 );

    for ( int i = 0; i < size; i++ )
    {
      String key = PDataStream.readUTF(is).intern();

      Object value;
      int data = PDataStream.readInt(is);
      switch(data)
      {
        case METADATA_STRING :
          value = PDataStream.readUTF(is).intern();
          break;
        case METADATA_STRING_ARRAY :
          value = read_StringArray(is);
          break;
        case METADATA_MAP :
          // Nested maps are read through this same method, which means a nested size of -1 would
          // also yield null.
          value = read_String_Object(is);
          break;
        default:
          // unknown type - skip the entry
          continue;
      }
      metadata.put(key, value);
    }
    return metadata;
  }

  // ------- configuration (supports Object) -------

  /**
   * Writes a configuration tree value, preceded by its type identifier.
   * @param value configuration tree value
   */
  public static void write_ConfigTreeValue(Object value, OutputStream os)
   throws Exception
  {
    if(value == null)
    {
      // Null gets only its tag, which is why read_ConfigTreeValue can return null without reading
      // any payload.
      PDataStream.writeInt(CONFIG_TREE_NULL_OBJECT, os);
    }
    else if(value instanceof String)
    {
      PDataStream.writeInt(CONFIG_TREE_STRING, os);
      PDataStream.writeUTF((String)value, os);
    }
    else if(value instanceof Integer)
    {
      PDataStream.writeInt(CONFIG_TREE_INTEGER, os);
      PDataStream.writeInt(((Integer)value).intValue(), os);
    }
    else if(value instanceof Byte)
    {
      PDataStream.writeInt(CONFIG_TREE_BYTE, os);
      // OutputStream.write(int) keeps only the low 8 bits; masking with 0xFF maps e.g. -1 to 255,
      // so a single byte 0xFF is written.
      os.write(((Byte)value).byteValue() & 0x000000FF);
    }
    else if(value instanceof Boolean)
    {
      PDataStream.writeInt(CONFIG_TREE_BOOLEAN, os);
      PDataStream.writeBoolean(((Boolean)value).booleanValue(), os);
    }
    else if(value instanceof Long)
    {
      PDataStream.writeInt(CONFIG_TREE_LONG, os);
      PDataStream.writeLong(((Long)value).longValue(), os);
    }
    else if(value instanceof Double)
    {
      PDataStream.writeInt(CONFIG_TREE_DOUBLE, os);
      PDataStream.writeDouble(((Double)value).doubleValue(), os);
    }
    else if(value instanceof Short)
    {
      PDataStream.writeInt(CONFIG_TREE_SHORT, os);
      PDataStream.writeShort(((Short)value).shortValue(), os);
    }
    else if(value instanceof Float)
    {
      PDataStream.writeInt(CONFIG_TREE_FLOAT, os);
      PDataStream.writeFloat(((Float)value).floatValue(), os);
    }
    else if(value instanceof byte[])
    {
      PDataStream.writeInt(CONFIG_TREE_BYTE_ARRAY , os);
      write_ByteArray((byte[]) value, os);
    }
    else if(value instanceof String[])
    {
      PDataStream.writeInt(CONFIG_TREE_STRING_ARRAY , os);
      write_StringArray((String[]) value, os);
    }
    else if(value instanceof char[])
    {
      PDataStream.writeInt(CONFIG_TREE_CHAR_ARRAY , os);
      write_CharArray((char[]) value, os);
    }
    else if(value instanceof int[])
    {
      PDataStream.writeInt(CONFIG_TREE_INT_ARRAY , os);
      write_IntArray((int[]) value, os);
    }
    else if(value instanceof boolean[])
    {
      PDataStream.writeInt(CONFIG_TREE_BOOLEAN_ARRAY , os);
      write_BooleanArray((boolean[]) value, os);
    }
    else if(value instanceof double[])
    {
      PDataStream.writeInt(CONFIG_TREE_DOUBLE_ARRAY , os);
      write_DoubleArray((double[]) value, os);
    }
    else if(value instanceof short[])
    {
      PDataStream.writeInt(CONFIG_TREE_SHORT_ARRAY , os);
      write_ShortArray((short[]) value, os);
    }
    else if(value instanceof float[])
    {
      PDataStream.writeInt(CONFIG_TREE_FLOAT_ARRAY , os);
      write_FloatArray((float[]) value, os);
    }
    else if(value instanceof long[])
    {
      PDataStream.writeInt(CONFIG_TREE_LONG_ARRAY , os);
      write_LongArray((long[]) value, os);
    }
    else if(value instanceof Map)
    {
      // The test is by interface, so any Map implementation is stored here, and it is read back as
      // a HashMap.
      PDataStream.writeInt(CONFIG_TREE_MAP_PROP, os);
      write_Map((Map) value, os);
    }
    else if(value instanceof Character)
    {
      PDataStream.writeInt(CONFIG_TREE_CHAR_PROP, os);
      PDataStream.writeChar(((Character)value).charValue(), os);
    }
    else if(value instanceof Boolean[])
    {
      PDataStream.writeInt(CONFIG_TREE_BOOLEAN_OBJECT_ARRAY , os);
      write_BooleanArray((Boolean[])value, os);
    }
    else if(value instanceof Byte[])
    {
      PDataStream.writeInt(CONFIG_TREE_BYTE_OBJECT_ARRAY, os);
      write_ByteArray((Byte[]) value, os);
    }
    else if(value instanceof Character[])
    {
      PDataStream.writeInt(CONFIG_TREE_CHARACTER_ARRAY, os);
      write_CharacterArray((Character[]) value, os);
    }
    else if(value instanceof Integer[])
    {
      PDataStream.writeInt(CONFIG_TREE_INTEGER_ARRAY , os);
      write_IntegerArray((Integer[])value, os);
    }
    else if(value instanceof Short[])
    {
      PDataStream.writeInt(CONFIG_TREE_SHORT_OBJECT_ARRAY, os);
      write_ShortArray((Short[])value, os);
    }
    else if(value instanceof Double[])
    {
      PDataStream.writeInt(CONFIG_TREE_DOUBLE_OBJECT_ARRAY , os);
      write_DoubleArray((Double[])value, os);
    }
    else if(value instanceof Float[])
    {
      PDataStream.writeInt(CONFIG_TREE_FLOAT_OBJECT_ARRAY , os);
      write_FloatArray((Float[])value, os);
    }
    else if(value instanceof Long[])
    {
      PDataStream.writeInt(CONFIG_TREE_LONG_OBJECT_ARRAY , os);
      write_LongArray((Long[])value, os);
    }
    else if(value instanceof Map[])
    {
      PDataStream.writeInt(CONFIG_TREE_MAP_ARRAY, os);
      write_MapArray((Map[]) value, os);
    }
    else
    {
      // This point is reached only when no concrete type matched. All eight primitive array types
      // were handled above, so any array left over has a reference component type.
      Class valueClass = value.getClass();
      if(valueClass.isArray())
      {
        Class componentType = valueClass.getComponentType();
        // e.g. for an int[][] the component int[] is itself an array, so it goes to
        // write_MultiDimensionalArray; an array of some other object type goes to write_BeanArray.
        if(componentType.isArray())
        {
          PDataStream.writeInt(CONFIG_TREE_MULTI_ARRAY, os);
          write_MultiDimensionalArray(value, componentType, os);
        }
        else
        {
          PDataStream.writeInt(CONFIG_TREE_BEAN_ARRAY, os);
          // Casting to Object[] is valid here because every array with a primitive component was
          // matched earlier.
          write_BeanArray((Object[])value, os);
        }
      }
      else
      {
        PDataStream.writeInt(CONFIG_TREE_BEAN, os);
        write_Bean(value, os);
      }
    }
  }

  public static Object read_ConfigTreeValue(InputStream is, DeviceClassLoader loader)
    throws Exception
  {
    // Reads the tag, then exactly the payload its writer branch produced. loader is passed on to
    // every nested reader, so bean and array classes at any depth are resolved the same way.
    int type = PDataStream.readInt(is);
    switch(type)
    {
      case CONFIG_TREE_NULL_OBJECT:
        return null;
      case CONFIG_TREE_STRING:
        return PDataStream.readUTF(is).intern();
      case CONFIG_TREE_INTEGER:
        // New wrapper objects are created for numeric values, while booleans use the shared
        // constants.
        return new Integer(PDataStream.readInt(is));
      case CONFIG_TREE_BYTE:
        return new Byte(PDataStream.readByte(is));
      case CONFIG_TREE_BOOLEAN:
        return (PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE );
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
        return read_Map(is, loader);
      case CONFIG_TREE_CHAR_PROP:
        return new Character(PDataStream.readChar(is));
      case CONFIG_TREE_BOOLEAN_OBJECT_ARRAY:
        return read_BooleanObjectArray(is);
      case CONFIG_TREE_BYTE_OBJECT_ARRAY:
        return read_ByteObjectArray(is);
      case CONFIG_TREE_CHARACTER_ARRAY:
        return read_CharacterArray(is);
      case CONFIG_TREE_INTEGER_ARRAY:
        return read_IntegerArray(is);
      case CONFIG_TREE_SHORT:
        return new Short(PDataStream.readShort(is));
      case CONFIG_TREE_SHORT_OBJECT_ARRAY:
        return read_ShortObjectArray(is);
      case CONFIG_TREE_DOUBLE_OBJECT_ARRAY:
        return read_DoubleObjectArray(is);
      case CONFIG_TREE_FLOAT_OBJECT_ARRAY:
        return read_FloatObjectArray(is);
      case CONFIG_TREE_LONG_OBJECT_ARRAY:
        return read_LongObjectArray(is);
      case CONFIG_TREE_MAP_ARRAY:
        return read_MapArray(is, loader);
      case CONFIG_TREE_BEAN:
        return read_Bean(is, loader);
      case CONFIG_TREE_BEAN_ARRAY:
        return read_BeanArray(is, loader);
      case CONFIG_TREE_MULTI_ARRAY:
        return read_MultiDimensionalArray(is, loader);
    }

    // An unknown tag means the stream is out of step with the writer, and there is no payload
    // length to skip it by, so reading stops with IOException.
    throw new IOException("Unsupported value type: " + type);
  }

  // ----- private -----

  private static void write_BeanArray(Object[] beans, OutputStream os)
    throws Exception
  {
    int len = beans.length;
    PDataStream.writeInt(len, os);
    // The component class name is stored so that the reader can allocate an array of the same
    // element type, even when every element is null.
    PDataStream.writeUTF(beans.getClass().getComponentType().getName(), os);

    for ( int i = 0; i < len; i++ )
    {
      // A null element is written as a single false; a non-null one is written as the bean's class
      // name and property map, with no flag in front.
      if(beans[i] == null)
        PDataStream.writeBoolean(false, os);
      else
        write_Bean(beans[i], os);
    }
  }

  /**
   * Layout: element count, component class name, then one bean per element. If the component class
   * cannot be loaded, null is returned after the elements are read and discarded.
   */
  public static Object read_BeanArray(InputStream is, DeviceClassLoader loader)
    throws Exception
  {
    int len = PDataStream.readInt(is);
    String className = PDataStream.readUTF(is).intern();

    // createArray returns null when the component class cannot be loaded. The loop still reads
    // every element, so the stream ends up positioned after the array and null is returned.
    Object array = createArray(className, len, loader);
    for ( int i = 0; i < len; i++ )
    {
      Object elem = read_Bean(is, loader);
      if(array != null)
        Array.set(array, i, elem);
    }

    return array;
  }

  private static void write_Bean(Object bean, OutputStream os)
    throws Exception
  {
    // Property values are collected from the bean's public getters and written with write_Map, so
    // each value becomes a tagged config tree value and nested beans recurse.
    Map beanProps = new HashMap( 5, 1 );

    Method methods[] = bean.getClass().getMethods();
    for ( int i = 0; i < methods.length; i++ )
    {
      String name = methods[i].getName();
      Class[] params = methods[i].getParameterTypes();
      Class result = methods[i].getReturnType();

      // Only public instance methods with no parameters count as getters; getClass is excluded so
      // that the runtime class is not stored as a property.
      if ((methods[i].getModifiers() & Modifier.STATIC) != 0 ||
          params.length != 0 || result == Class.class && name.equals("getClass"))
      {
          // we handle only getXXX and isXXX methods
          continue;
      }

      // The property name comes from the accessor name: getName becomes name, and isEnabled
      // returning boolean or Boolean becomes enabled. get, getX, is and isX are too short to pass
      // the length checks and are skipped.
      if (name.startsWith("get") && name.length() > 4)
        name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
      else if (name.startsWith("is") && name.length() > 3 && (result == boolean.class || result == Boolean.class))
        name = Character.toLowerCase(name.charAt(2)) + name.substring(3);
      else
          continue;

      // The getter is called with no arguments; if it throws, the exception propagates out of this
      // method and the bean is not written.
      Object value = methods[i].invoke(bean, null);
      // A getter that returns the bean itself (by equals) is stored as CONFIG_TREE_THIS_OBJECT
      // rather than recursing into the same bean. Because the marker is a Byte, write_Map stores
      // it under CONFIG_TREE_BYTE, and getSetMethodAndValue replaces it with the new bean on read.
      if(value == null)
        beanProps.put(name, null);
      else if(value.equals(bean)) // prevent long recursion problems during load
        beanProps.put(name, CONFIG_TREE_THIS_OBJECT);
      else
        beanProps.put(name, value);
    }

    // The class name is written before the property map so that read_Bean can load the class
    // before it reads any properties.
    PDataStream.writeString(bean.getClass().getName(), os);
    write_Map(beanProps, os);
  }

  /**
   * Returns null when the stored name is null or the class cannot be loaded; in the second case
   * the property map that follows is read and discarded.
   */
  private static Object read_Bean(InputStream is, DeviceClassLoader loader)
    throws Exception
  {
    String beanClassName = PDataStream.readString(is);
    // A null class name yields null right away, without reading a property map.
    if(beanClassName == null) return null;
    beanClassName = beanClassName.intern();
    Class beanClass = null;
    try
    {
      beanClass = loadClass(beanClassName, loader);
    }
    catch(Throwable t)
    {
      LogInternal.errorStorage("Unable to load bean class '" + beanClassName + "'.", t);
      // The property map is still read and then dropped, so the next value in the stream starts at
      // the right place.
      read_Map(is, loader);
      return null;
    }

    // The instance is created from the loaded class before any setter runs; the property values
    // are then applied to it one by one.
    Object object = HDMConvert.createBean(null, beanClass);

    Map beanProps = read_Map(is, loader);
    for ( Iterator iter = beanProps.entrySet().iterator(); iter.hasNext(); )
    {
      Map.Entry prop = (Map.Entry) iter.next();
      try
      {
        // Each property is applied on its own: a missing setter, a failed conversion or a setter
        // that throws is logged, the remaining properties are still set, and the bean may come
        // back partly filled.
        Object obj[] = getSetMethodAndValue(object, beanClass, beanClassName, (String) prop.getKey(), prop.getValue());
        if(obj != null)
        {
          ((Method)obj[0]).invoke(object, (Object[])obj[1]);
        }
      }
      catch(Throwable t)
      {
        LogInternal.errorStorage("Unable to invoke set property '" + prop.getKey() + "' operation with stored value '"
          + toLogString(prop.getValue()) + "' for class '" + beanClassName + "'.", t);
      }
    }

    return object;
  }

  private static void write_MultiDimensionalArray(Object value, Class componentType, OutputStream os)
    throws Exception
  {
    String className = componentType.getName();
    // The component class name comes from Class.getName, e.g. "[I" for an int[][]. Each element is
    // then written as a full tagged value, so rows can be null or have different lengths.
    PDataStream.writeUTF(className, os);
    int len = Array.getLength(value);
    PDataStream.writeInt(len, os);
    for(int i = 0; i < len; i++)
    {
      Object elem = Array.get(value, i);
      write_ConfigTreeValue(elem, os);
    }
  }

  /**
   * When the component class cannot be loaded, null is returned after the elements are read and
   * discarded.
   */
  private static Object read_MultiDimensionalArray(InputStream is, DeviceClassLoader loader)
    throws Exception
  {
    String className = PDataStream.readUTF(is).intern();
    int len = PDataStream.readInt(is);
    // As in read_BeanArray, a failed class load gives null, but all len elements are still read so
    // that later values stay aligned.
    Object array = createArray(className, len, loader);
    for(int i = 0; i < len; i++)
    {
      Object elem = read_ConfigTreeValue(is, loader);
      if(array != null)
        Array.set(array, i, elem);
    }

    return array;
  }

  // ----- public protected -----

  /**
   * Gets bean set method and correctly converted stored value for it.
   * @param bean a given object instance used to resolve correct stored value
   * @return array with length 2: first element is a set method for the given bean and the property with given name;
   * second element is array of arguments containing single element which is correct value for the set method
   * @throws IOException if there is no such set method
   */
  public static Object[] getSetMethodAndValue(Object bean, Class beanClass, String beanClassName, String property, Object value)
      throws IOException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException
  {
    Method methods[] = beanClass.getMethods();
    // The setter name is built by upper-casing the first letter of the property: "name" gives
    // setName. An empty property throws StringIndexOutOfBoundsException at charAt(0).
    String methodName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);

    for(int i = 0; i < methods.length; i++)
    {
      // The first public method with this name that takes one parameter is used; Class.getMethods
      // returns methods in no defined order, so with overloaded setters the choice is not fixed.
      if(methods[i].getName().equals(methodName))
      {
        Class types[] = methods[i].getParameterTypes();
        if(types != null && types.length == 1)
        {
          // The self marker is turned back into the bean only when the setter's parameter type is
          // exactly the bean's class; otherwise the stored Byte is passed on to the conversion
          // below.
          if(beanClass.equals(types[0]) && CONFIG_TREE_THIS_OBJECT.equals(value))
            value = bean;

          Object data[] = new Object[1];
          // HDMConvert.getCorrectValue adapts the stored value to the setter's single parameter
          // type, and the result is returned wrapped in an argument array ready for Method.invoke.
          data[0] = HDMConvert.getCorrectValue(bean, types[0], value, false);

          return new Object[]{methods[i], data};
        }
      }
    }

    // Thrown when no public one-argument method matches the name; read_Bean catches it, logs it
    // and moves on to the next property.
    throw new IOException("The bean class " + beanClassName + " has no setter method for property " + property);
  }

  private static Object createArray(String className, int len, DeviceClassLoader loader)
  {
    Class componentType;
    try
    {
      // Failures of any kind, not only ClassNotFoundException, are logged and turned into a null
      // result instead of stopping the read.
      componentType = loadClass(className, loader);
    }
    catch(Throwable t)
    {
      LogInternal.errorStorage("Unable to load array components class '" + className + "'.", t);
      return null;
    }

    // Array.newInstance gives an array of len elements of the loaded type, holding nulls or zeros
    // until the caller fills it.
    return Array.newInstance(componentType, len);
  }

  private static Class loadClass(String name, DeviceClassLoader loader)
    throws ClassNotFoundException
  {
    // With no DeviceClassLoader, Class.forName resolves the name through the class loader of this
    // class.
    if(loader == null)
      return Class.forName(name);
    else
      return loader.loadClass(name);
  }

  private static String getLogPrefix(int log, String uid, String dc, String dcProperty, String dcOperation, String adapterName)
  {
    // Chooses the warning text from the LOG_ constant passed in by the metadata writers; an
    // unknown code yields an empty prefix, so the message begins with the detail itself.
    switch(log)
    {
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
    }
    return "";
  }

  private static String toLogString(Object data)
  {
    // Shows the class name along with the value, e.g. "java.lang.Integer, 5" for an Integer 5, so
    // the log records which type was rejected.
    return (data == null ? "null" : data.getClass().getName() + ", " + data);
  }
}
