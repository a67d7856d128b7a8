package com.zalnoren.mbs.impl.services.fim.db;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker;
import com.zalnoren.mbs.impl.services.fim.metadata.GenericTypeUtil;
import com.zalnoren.mbs.impl.services.fim.util.FunctionalItemHelperImpl;
import com.zalnoren.mbs.impl.services.fim.util.TypeCreationWrapper;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.io.PDataStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides utility methods for reading and writing property values to
 * the persistent storage.
 *
 */
public final class StorageUtility
{

    //<editor-fold desc="Constants">
    /**
     * Map which contains mapping of primitive types and their classes.
     */
    private static final Map/*<String, Class>*/ PRIMITIVE_TYPES;

    /**
     * Constant which when found as type for element from bitmap metadata denotes
     * Strings.
     */
    private static final int METADATA_STRING = 1;

    /**
     * Constant which when found as type for element from bitmap metadata denotes
     * Strings array.
     */
    private static final int METADATA_STRING_ARRAY = 2;

    /**
     * Constant which when found as type for element from bitmap metadata denotes
     * Map.
     */
    private static final int METADATA_MAP = 3;

    //</editor-fold>

    static
    {
        // Initializes PRIMITIVE_TYPES
        Map/*<String, Class>*/ prims = new HashMap/*<String, Class>*/(8, 1.0F);
        // Keys are the primitive names, such as "int", looked up by loadClass for names without a
        // package.
        prims.put(byte.class.getName(), byte.class);
        prims.put(short.class.getName(), short.class);
        prims.put(int.class.getName(), int.class);
        prims.put(long.class.getName(), long.class);
        prims.put(float.class.getName(), float.class);
        prims.put(double.class.getName(), double.class);
        prims.put(char.class.getName(), char.class);
        prims.put(boolean.class.getName(), boolean.class);
        // The map is read-only after class initialisation, so lookups need no locking.
        PRIMITIVE_TYPES = Collections.unmodifiableMap(prims);
    }

    /**
     * Private empty constructor, used to prevent instantiation of this class
     */
    private StorageUtility()
    {
    }

    /**
     * Writes byte array to stream
     *
     * @param array byte array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeByteArray(byte[] array, OutputStream os) throws IOException
    {
        // The length is written first so that readByteArray can allocate the exact size before
        // reading.
        PDataStream.writeInt(array.length, os);
        //write the array
        os.write(array);
    }

    /**
     * Writes Byte array to stream
     *
     * @param array Byte array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeByteArray(Byte[] array, OutputStream os) throws IOException
    {
        // Each element is preceded by a presence flag. A null costs one boolean and has no
        // payload.
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            //if array[i] == null write false (exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //if array[i] != null write true (there isn't null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the byte
                PDataStream.writeByte(array[i].byteValue(), os);
            }
        }
    }

    /**
     * Reads array of bytes from stream
     *
     * @param is input stream to read
     * @return byte array
     * @throws IOException if an error occurs during reading
     */
    public static byte[] readByteArray(InputStream is) throws IOException
    {
        int i = 0;
        /* Let's read data from input stream. */
        byte[] array = new byte[PDataStream.readInt(is)];
        while (i < array.length)
        {
            // A single read may return fewer bytes than requested, so the loop continues until the
            // array is full.
            int n = is.read(array, i, array.length - i);
            // A stream that ends before the stated length is an error, not a short array.
            if (n == -1)
            {
                throw new EOFException();
            }
            i += n;
        }
        return array;
    }

    /**
     * Reads Byte class objects array from stream
     *
     * @param is input stream to read
     * @return Byte class object array
     * @throws IOException if an error occurs during reading
     */
    public static Byte[] readByteObjectArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        Byte[] array = new Byte[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            // The flag written by the matching writer shows whether a value follows. false leaves
            // the slot null.
            if (PDataStream.readBoolean(is))
            {
                array[i] = PDataStream.readByte(is);
            }
            else
            {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Writes char array to stream
     *
     * @param array char array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeCharArray(char[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        //write the char array
        for (int i = 0; i < array.length; i++)
        {
            PDataStream.writeChar(array[i], os);
        }
    }

    /**
     * Writes Character array to stream
     *
     * @param array Character array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeCharacterArray(Character[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            //if array[i] == null write false (exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //if array[i] != null write true (there isn't null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the char
                PDataStream.writeChar(array[i].charValue(), os);
            }
        }
    }

    /**
     * Reads char array from stream
     *
     * @param is input stream to read
     * @return char array
     * @throws IOException if an error occurs during reading
     */
    public static char[] readCharArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream.  */
        char[] array = new char[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = PDataStream.readChar(is);
        }
        return array;
    }

    /**
     * Reads Character objects array from stream
     *
     * @param is input stream to read
     * @return Character objects array
     * @throws IOException if an error occurs during reading
     */
    public static Character[] readCharacterArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream.  */
        Character[] array = new Character[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                array[i] = new Character(PDataStream.readChar(is));
            }
            else
            {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Writes boolean array to stream
     *
     * @param array boolean array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeBooleanArray(boolean[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        //write the array
        for (int i = 0; i < array.length; i++)
        {
            PDataStream.writeBoolean(array[i], os);
        }
    }

    /**
     * Writes Boolean array to stream
     *
     * @param array Boolean array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeBooleanArray(Boolean[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            //if array[i] == null write false (exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //if array[i] != null write true (there isn't null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the boolean value
                PDataStream.writeBoolean(array[i].booleanValue(), os);
            }
        }
    }

    /**
     * Reads array of booleans from stream
     *
     * @param is input stream to read
     * @return booleand array
     * @throws IOException if an error occurs during reading
     */
    public static boolean[] readBooleanArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        boolean[] array = new boolean[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = PDataStream.readBoolean(is);
        }
        return array;
    }

    /**
     * Reads Boolean objects array from stream
     *
     * @param is input stream to read
     * @return Boolean objects array
     * @throws IOException if an error occurs during reading
     */
    public static Boolean[] readBooleanObjectArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        Boolean[] array = new Boolean[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                array[i] = PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Writes int array to stream
     *
     * @param array int array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeIntArray(int[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        //write the array
        for (int i = 0; i < array.length; i++)
        {
            PDataStream.writeInt(array[i], os);
        }
    }

    /**
     * Writes Integer array to stream
     *
     * @param array Integer array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeIntegerArray(Integer[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            //if array[i] == null write false (exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //if array[i] != null write true (there isn't null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the int value
                PDataStream.writeInt(array[i].intValue(), os);
            }
        }
    }

    /**
     * Reads array of ints from stream
     *
     * @param is input stream from which to read
     * @return int array
     * @throws IOException if an error occurs during reading
     */
    public static int[] readIntArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        int[] array = new int[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = PDataStream.readInt(is);
        }
        return array;
    }

    /**
     * Reads Integer objects array from stream
     *
     * @param is input stream to read
     * @return Integer objects array
     * @throws IOException if an error occurs during reading
     */
    public static Integer[] readIntegerArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        Integer[] array = new Integer[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                array[i] = new Integer(PDataStream.readInt(is));
            }
            else
            {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Writes long array to stream
     *
     * @param array long array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeLongArray(long[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            PDataStream.writeLong(array[i], os);
        }
    }

    /**
     * Writes Long array to stream
     *
     * @param array Long array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeLongArray(Long[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            //if array[i] == null write false (exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //if array[i] != null write true (there isn't null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the long value
                PDataStream.writeLong(array[i].longValue(), os);
            }
        }
    }

    /**
     * Reads long array from stream
     *
     * @param is input stream to read
     * @return long array
     * @throws IOException if an error occurs during reading
     */
    public static long[] readLongArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        long[] array = new long[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = PDataStream.readLong(is);
        }
        return array;
    }

    /**
     * Reads Long objects array from stream
     *
     * @param is input stream to read
     * @return Long objects array
     * @throws IOException if an error occurs during reading
     */
    public static Long[] readLongObjectArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        Long[] array = new Long[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                array[i] = new Long(PDataStream.readLong(is));
            }
            else
            {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Writes float array to stream
     *
     * @param array float array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeFloatArray(float[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            PDataStream.writeFloat(array[i], os);
        }
    }

    /**
     * Writes Float array to stream
     *
     * @param array Float array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeFloatArray(Float[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            //if array[i] == null write false (exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //if array[i] != null write true (there isn't null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the float object
                PDataStream.writeFloat(array[i].floatValue(), os);
            }
        }
    }

    /**
     * Reads float array from stream
     *
     * @param is input stream to read
     * @return float array
     * @throws IOException if an error occurs during reading
     */
    public static float[] readFloatArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        float[] array = new float[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = PDataStream.readFloat(is);
        }
        return array;
    }

    /**
     * Reads Float objects array from stream
     *
     * @param is input stream to read
     * @return Float objects array
     * @throws IOException if an error occurs during reading
     */
    public static Float[] readFloatObjectArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        Float[] array = new Float[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                array[i] = new Float(PDataStream.readFloat(is));
            }
            else
            {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Writes double array to stream
     *
     * @param array double array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeDoubleArray(double[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            PDataStream.writeDouble(array[i], os);
        }
    }

    /**
     * Writes Double array to stream
     *
     * @param array Double array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeDoubleArray(Double[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            //if array[i] == null write false (exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //if array[i] != null write true (there isn't null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the Double object
                PDataStream.writeDouble(array[i].doubleValue(), os);
            }
        }
    }

    /**
     * Reads array from stream
     *
     * @param is input stream to read
     * @return double array
     * @throws IOException if an error occurs during reading
     */
    public static double[] readDoubleArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        double[] array = new double[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = PDataStream.readDouble(is);
        }
        return array;
    }

    /**
     * Reads Double objects array from stream
     *
     * @param is input stream to read
     * @return Double objects array
     * @throws IOException if an error occurs during reading
     */
    public static Double[] readDoubleObjectArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        Double[] array = new Double[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            if (PDataStream.readBoolean(is))
                array[i] = new Double(PDataStream.readDouble(is));
            else
                array[i] = null;
        }
        return array;
    }

    /**
     * Writes short array to stream
     *
     * @param array short array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeShortArray(short[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            PDataStream.writeShort(array[i], os);
        }
    }

    /**
     * Writes Short array to stream
     *
     * @param array Short array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeShortArray(Short[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++)
        {
            //if array[i] == null write false (exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //if array[i] != null write true (there isn't null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the short value
                PDataStream.writeShort(array[i].shortValue(), os);
            }
        }
    }

    /**
     * Reads short array from stream
     *
     * @param is input stream to read
     * @return short array
     * @throws IOException if an error occurs during reading
     */
    public static short[] readShortArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        short[] array = new short[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = PDataStream.readShort(is);
        }
        return array;
    }

    /**
     * Reads Short objects array from stream
     *
     * @param is input stream to read
     * @return Short objects array
     * @throws IOException if an error occurs during reading
     */
    public static Short[] readShortObjectArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        Short[] array = new Short[PDataStream.readInt(is)];
        for (int i = 0; i < array.length; i++)
        {
            if (PDataStream.readBoolean(is))
                array[i] = PDataStream.readShort(is);
            else
                array[i] = null;
        }
        return array;
    }

    /**
     * Writes String array to stream
     *
     * @param array String array to write
     * @param os    output stream to write
     * @throws IOException if an error occurs during writing
     */
    public static void writeStringArray(String[] array, OutputStream os) throws IOException
    {
        PDataStream.writeInt(array.length, os);
        //write the strings in the array
        for (int i = 0; i < array.length; i++)
        {
            //If array[i] == null write false(exist null object)
            if (array[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            //else write true(no null object)
            else
            {
                PDataStream.writeBoolean(true, os);
                //write the string
                PDataStream.writeUTF(array[i], os);
            }
        }
    }

    /**
     * Reads String array from stream
     *
     * @param is input stream from which to read
     * @return String array
     * @throws IOException if an error occurs during reading
     */
    public static String[] readStringArray(InputStream is) throws IOException
    {
        /* Let's read data from input stream. */
        int size = PDataStream.readInt(is);
        // A count of 0 gives an empty array. Null elements come back as null thanks to the
        // presence flags.
        String[] array = new String[size];
        for (int i = 0; i < size; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                // Array strings are interned, so repeated values across stored records share one
                // instance.
                array[i] = PDataStream.readUTF(is).intern();
            }
            else
            {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Reads list from stream
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return list from properties
     * @throws Exception if there is an error when loading list from stream
     */
    public static List/*<? extends Object>*/ readList(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        // A list keeps element order, and duplicates read back as separate entries.
        List/*<? extends Object>*/ res = new ArrayList/*<? extends Object>*/();
        readFillCollection(is, loader, helper, res);
        return res;
    }

    /**
     * Reads List from stream which contains possible null values
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return list which possibly contains null values
     * @throws Exception if an error occured during reading
     */
    public static List/*<? extends Object>*/ readListWithNull(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        List/*<? extends Object>*/ res = new ArrayList/*<? extends Object>*/();
        readFillCollectionWithNull(is, loader, helper, res, false);
        return res;
    }

    /**
     * Reads set from stream
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return set from properties
     * @throws Exception if there is an error when loading set from stream
     */
    public static Set/*<? extends Object>*/ readSet(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        // Duplicate elements collapse, since a set holds each value once.
        Set/*<? extends Object>*/ res = new HashSet/*<? extends Object>*/();
        readFillCollection(is, loader, helper, res);
        return res;
    }

    /**
     * Reads set from stream which contains possible null value
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return set from properties
     * @throws Exception if there is an error when loading set from stream
     */
    public static Set readSetWithNull(InputStream is, ClassLoader loader, FunctionalItemHelper helper) throws Exception
    {
        Set/*<? extends Object>*/ res = new HashSet/*<? extends Object>*/();
        readFillCollectionWithNull(is, loader, helper, res, true);
        return res;
    }

    /**
     * Reads collection from input stream
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @param out    collection to fill (may be either set, or list)
     * @throws Exception if an error occurs during reading of value
     */
    private static void readFillCollection(InputStream is, ClassLoader loader, FunctionalItemHelper helper, Collection out)
            throws Exception
    {
        // A count of 0 means no type code follows, matching the empty branch of writeCollection.
        int size = PDataStream.readInt(is);
        if (size > 0)
        {
            // First read collection's type.
            int type = PDataStream.readInt(is);

            for (int i = 0; i < size; i++)
            {
                out.add(readValue(type, is, loader, helper));
            }
        }
    }

    /**
     * Reads collection from input stream which contains possible null values
     *
     * @param is         input stream from which to read
     * @param loader     loader used to load the classes of deserialized values
     * @param helper     {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @param out        collection to fill (may be either set, or list)
     * @param isUniqueSet whether the collection is a set; a set holds its single null directly, no null indexes are stored
     * @throws Exception if an error occured while reading
     */
    private static void readFillCollectionWithNull(InputStream is, ClassLoader loader, FunctionalItemHelper helper,
                                                   Collection out, boolean isUniqueSet) throws Exception
    {
        List/*<Integer>*/ nullIndexes = null;
        // Add the null in the returned collection
        if (isUniqueSet)
        {
            out.add(null);
        }
        else
        {
            // Read the indexes of null elements in list.
            nullIndexes = (List) readValue(is, loader, helper);
        }

        int size = PDataStream.readInt(is);
        if (size > 0)
        {
            // First read collection's type.
            int type = PDataStream.readInt(is);

            for (int i = 0; i < size; i++)
                out.add(readValue(type, is, loader, helper));
        }
        // Nulls are reinserted only after all non-null elements are in place, because the stored
        // indexes refer to positions in the complete original list.
        if (out instanceof List && nullIndexes != null)
        {
            List/*<? extends Object>*/ list = (List) out;

            Collections.sort(nullIndexes);
            Iterator/* <Integer>*/ iter = nullIndexes.iterator();
            Integer idx;
            while (iter.hasNext())
            {
                idx = (Integer) iter.next();
                list.add(idx.intValue(), null);
            }
        }
    }

    /**
     * Reads from stream array of {@link List}
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return array of {@link List}
     * @throws Exception if an error occurred while reading
     */
    public static List<?>[] readListArray(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        List[] collectioArr = null;
        int len = PDataStream.readInt(is);
        // The array type is ArrayList[], so any decoded list must be an ArrayList to be stored
        // here.
        collectioArr = new ArrayList[len];
        for (int i = 0; i < len; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                // Each present element is a typed value, so its own code decides whether it is
                // read as a list with or without nulls.
                collectioArr[i] = (List) readValue(is, loader, helper);
            }
            else
            {
                collectioArr[i] = null;
            }
        }
        return collectioArr;
    }

    /**
     * Reads from stream array of {@link Set}
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return array of {@link Set}
     * @throws Exception if an error occurred while reading
     */
    public static Set<?>[] readSetArray(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        Set[] collectioArr = null;
        int len = PDataStream.readInt(is);
        // The array type is HashSet[], so storing a decoded set of another class in it throws
        // ArrayStoreException.
        collectioArr = new HashSet[len];
        for (int i = 0; i < len; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                // A present element must decode to a Set, or this cast fails.
                collectioArr[i] = (Set) readValue(is, loader, helper);
            }
            else
            {
                collectioArr[i] = null;
            }
        }
        return collectioArr;
    }

    /**
     * Reads from stream array of {@link Collection}
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return array of {@link Collection}
     * @throws Exception if an error occurred while reading
     */
    private static Collection<?>[] readCollectionArray(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        int len = PDataStream.readInt(is);
        Collection[] collectioArr = new Collection[len];
        for (int i = 0; i < len; i++)
        {
            collectioArr[i] = PDataStream.readBoolean(is) ? (Collection) readValue(is, loader, helper) : null;
        }
        return collectioArr;
    }

    /**
     * Writes a Collection to a passed OutputStream.
     *
     * @param c      Collection to write
     * @param helper {@link FunctionalItemHelperImpl}
     * @param os     OutputStream to write to
     * @throws IOException if an I/O error occurs while writing the stream header.
     */
    private static void writeCollection(Collection c, Class clazz, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException
    {
        // An empty collection is written as a single 0 with no type code. readFillCollection reads
        // the type only when the size is positive, so the two must stay in step.
        if (!c.isEmpty())
        {
            Iterator iter = c.iterator();
            Object obj = iter.next();

            try
            {
                // Write the size.
                PDataStream.writeInt(c.size(), os);

                // Write the collection type.
                int type = getType(obj);

                PDataStream.writeInt(type, os);
                writeValue(type, obj, clazz, helper, os);
                while (iter.hasNext())
                {
                    writeValue(type, iter.next(), clazz, helper, os);
                }
            }
            catch (Exception ex)
            {
                Log.errorStorage("Collection could not be written.", ex);
                throw new IOException("Collection could not be written.", ex);
            }
        }
        else
        {
            PDataStream.writeInt(0, os);
        }
    }

    /**
     * Writes a Collection to a passed OutputStream. If some of its elements are null,
     * the null should be skipped from the collection. The set of 'out of collection' null indexes
     * if stored separately in the stream as List object.
     *
     * @param c      Collection to write
     * @param helper {@link FunctionalItemHelperImpl}
     * @param os     OutputStream to write to
     * @throws IOException if an I/O error occurs while writing the stream header.
     */
    private static void writeCollectionWithNull(Collection c, Class clazz, FunctionalItemHelperImpl helper,
                                                OutputStream os) throws IOException
    {
        int nullIndexesSize;
        // The element count written below is size minus nullIndexesSize. For a set, the one null
        // is counted here, so a set {null, x, y} stores a count of 2.
        if (c instanceof Set)
        {
            /* In case the collection is a set null is stored as any other element in the set and as
            it can appear only once we avoid storing the nulls indexes*/
            // thus we push 1 as a null nullIndexes size in order not to read illegal values
            nullIndexesSize = 1;
        }
        else
        {
            // Positions are counted in iteration order, so the collection must iterate in the same
            // order the reader will rebuild it in.
            Set/*<Integer>*/ nullIndexes = getNullIndexes(c);
            nullIndexesSize = nullIndexes.size();

            // The null indexes are stored as a list value, read back by readFillCollectionWithNull.
            PDataStream.writeInt(TYPE_LIST, os);
            writeCollection(nullIndexes, Set.class, helper, os);
        }
        int size = c.size();

        // This covers a collection made only of nulls. The reader gets a count of 0 and expects no
        // type code or elements after it.
        if (nullIndexesSize == size)
        {
            PDataStream.writeInt(0, os);
            return;
        }

        Iterator iter = c.iterator();
        Object obj = iter.next();
        try
        {
            // Get the first non-null objects.
            while (obj == null && iter.hasNext())
            {
                obj = iter.next();
            }
            if (obj != null)
            {
                // Write the size.
                PDataStream.writeInt(size - nullIndexesSize, os);

                // Write the collection type.
                int type = getType(obj);

                PDataStream.writeInt(type, os);
                writeValue(type, obj, clazz, helper, os);
                while (iter.hasNext())
                {
                    obj = iter.next();
                    // Nulls are skipped here. This keeps the written element count equal to the
                    // number of non-null values.
                    if (obj != null)
                    {
                        writeValue(type, obj, clazz, helper, os);
                    }
                }
            }
            else
            {
                PDataStream.writeInt(0, os);
                throw new IllegalArgumentException("Collection could not be written.");
            }
        }
        catch (Exception ex)
        {
            Log.errorStorage("Collection could not be written.", ex);
            throw new IOException("Collection could not be written.", ex);
        }
    }

    /**
     * Writes Collection array
     *
     * @param c      Array of {@link Collection}
     * @param helper {@link FunctionalItemHelperImpl}
     * @param os     OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    public static void writeCollectionArray(Collection<?>[] c, Class clazz, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        int len = c.length;
        // The element count comes first, then one presence flag per slot. Present collections
        // follow as full typed values.
        PDataStream.writeInt(len, os);
        for (int i = 0; i < len; i++)
        {
            if (c[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            else
            {
                PDataStream.writeBoolean(true, os);
                writeValue(c[i], clazz, helper, os);
            }
        }
    }

    /**
     * Writes a map to OutputStream
     *
     * @param map    The map to write
     * @param helper {@link FunctionalItemHelperImpl}, needed for map's values writing
     * @param os     The OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    public static void writeMap(Map map, Class<?> clazz, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        // Write the size.
        int size = map.size();
        PDataStream.writeInt(size, os);

        Map.Entry entry;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
        {
            // Each key is written untyped by class and without a helper, so keys are expected to
            // be plain values. Only values get the declared class and helper.
            entry = (Map.Entry) iter.next();
            // Write the entry's key and value.
            writeValue(entry.getKey(), null, null, os);
            Object value = entry.getValue();
            // A TypedValue carries its own declared class, which overrides the map's class for
            // this one value.
            if (value instanceof TypeCreationWrapper.TypedValue)
            {
                writeValue(((TypeCreationWrapper.TypedValue) value).value,
                        ((TypeCreationWrapper.TypedValue) value).clazz, helper, os);
            }
            else
            {
                writeValue(value, clazz, helper, os);
            }
        }
    }

    /**
     * Writes Map array to OutputStream
     *
     * @param maps   array of maps
     * @param helper {@link FunctionalItemHelperImpl}, needed for map's values writing
     * @param os     OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    public static void writeMapArray(Map[] maps, Class clazz, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        int len = maps.length;
        // As with other arrays, null maps are recorded by a false flag only.
        PDataStream.writeInt(len, os);
        for (int i = 0; i < len; i++)
        {
            if (maps[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            else
            {
                PDataStream.writeBoolean(true, os);
                writeMap(maps[i], clazz, helper, os);
            }
        }
    }

    /**
     * Reads a map from passed InputStream.
     *
     * @param is     InputStream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return the map that is read from the InputStream.
     * @throws Exception if an I/O error occurs while read the stream
     */
    public static Map readMap(InputStream is, ClassLoader loader, FunctionalItemHelper helper) throws Exception
    {
        int size = PDataStream.readInt(is);
        // A capacity of the entry count with load factor 1 holds all entries without rehashing. A
        // count of 0 uses capacity 1, because the map needs a positive capacity.
        HashMap map = new HashMap(size == 0 ? 1 : size, 1);
        for (int i = 0; i < size; i++)
        {
            // Each key and value is a typed value with its own code, matching writeMap.
            Object key = readValue(is, loader, helper);
            Object value = readValue(is, loader, helper);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Reads array of {@link Map}, from passed input stream
     *
     * @param is     InputStream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return array of {@link Map}
     * @throws Exception if an I/O error occurs while read the stream
     */
    public static Map/*<? extends Object>*/[] readMapArray(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        int len = PDataStream.readInt(is);
        Map[] maps = new Map[len];
        for (int i = 0; i < len; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                maps[i] = readMap(is, loader, helper);
            }
            else
            {
                maps[i] = null;
            }
        }
        return maps;
    }

    /**
     * Reads a bitmap from InputStream.
     *
     * @param is InputStream from which to read
     * @return the map metadata that is read
     * @throws IOException if an I/O error occurs while reading the stream.
     */
    public static Map readString_String(InputStream is) throws IOException
    {
        //read the number of keys
        int size = PDataStream.readInt(is);
        // A count of -1 stands for a null map, which is distinct from an empty one.
        if (size == -1)
        {
            return null;
        }
        Map metadata = new HashMap(size == 0 ? 1 : size, 1);
        for (int i = 0; i < size; i++)
        {
            // Keys are interned, so repeated metadata keys share one String instance. Values are
            // not interned.
            metadata.put(PDataStream.readUTF(is).intern(), PDataStream.readUTF(
                    is));
        }
        return metadata;
    }

    /**
     * Reads metadata from InputStream
     *
     * @param is InputStream from which to read
     * @return metadata - String keys, Object values
     * @throws IOException if an I/O error occurs while reading the stream header.
     */
    public static Map readString_Object(InputStream is) throws IOException
    {
        int size = PDataStream.readInt(is);
        // As in readString_String, -1 means the whole metadata map is null.
        if (size == -1)
        {
            return null;
        }
        Map metadata = new HashMap(size == 0 ? 1 : size, 1);
        Object value;
        for (int i = 0; i < size; i++)
        {
            String key = PDataStream.readUTF(is).intern();
            int data = PDataStream.readInt(is);
            // The entry type code selects how the value is read. A nested map is read recursively
            // in this same format.
            switch (data)
            {
                case METADATA_STRING:
                    value = PDataStream.readUTF(is).intern();
                    break;
                case METADATA_STRING_ARRAY:
                    value = StorageUtility.readStringArray(is);
                    break;
                case METADATA_MAP:
                    value = StorageUtility.readString_Object(is);
                    break;
                // An unknown code adds nothing to the map for this key.
                default:
                    continue;
            }
            metadata.put(key, value);
        }
        return metadata;
    }

    /**
     * Returns created unique type id for passed object.
     *
     * @param value the object for wich to return the type id
     * @return type to wich corresponds passed value
     */
    private static int getType(Object value)
    {
        // return -1 if it is NULL object.
        if (value == null)
        {
            return TYPE_NULL_OBJECT;
        }
        else if (value instanceof String)
        {
            return TYPE_STRING;
        }
        else if (value instanceof Integer)
        {
            return TYPE_INTEGER;
        }
        else if (value instanceof Byte)
        {
            return TYPE_BYTE;
        }
        else if (value instanceof Boolean)
        {
            return TYPE_BOOLEAN;
        }
        else if (value instanceof Long)
        {
            return TYPE_LONG;
        }
        else if (value instanceof Double)
        {
            return TYPE_DOUBLE;
        }
        else if (value instanceof Short)
        {
            return TYPE_SHORT;
        }
        else if (value instanceof Float)
        {
            return TYPE_FLOAT;
        }
        else if (value instanceof byte[])
        {
            return TYPE_BYTE_ARRAY;
        }
        else if (value instanceof String[])
        {
            return TYPE_STRING_ARRAY;
        }
        else if (value instanceof char[])
        {
            return TYPE_CHAR_ARRAY;
        }
        else if (value instanceof int[])
        {
            return TYPE_INT_ARRAY;
        }
        else if (value instanceof boolean[])
        {
            return TYPE_BOOLEAN_ARRAY;
        }
        else if (value instanceof double[])
        {
            return TYPE_DOUBLE_ARRAY;
        }
        else if (value instanceof short[])
        {
            return TYPE_SHORT_ARRAY;
        }
        else if (value instanceof float[])
        {
            return TYPE_FLOAT_ARRAY;
        }
        else if (value instanceof long[])
        {
            return TYPE_LONG_ARRAY;
        }
        else if (value instanceof Map)
        {
            return TYPE_MAP_PROP;
        }
        else if (value instanceof Character)
        {
            return TYPE_CHAR_PROP;
        }
        else if (value instanceof Enum)
        {
            return TYPE_ENUM;
        }
        else if (value instanceof BigInteger)
        {
            return TYPE_BIG_INTEGER;
        }
        else if (value instanceof BigDecimal)
        {
            return TYPE_BIG_DECIMAL;
        }
        else if (value instanceof Boolean[])
        {
            return TYPE_BOOLEAN_OBJECT_ARRAY;
        }
        else if (value instanceof Byte[])
        {
            return TYPE_BYTE_OBJECT_ARRAY;
        }
        else if (value instanceof Character[])
        {
            return TYPE_CHARACTER_ARRAY;
        }
        else if (value instanceof Integer[])
        {
            return TYPE_INTEGER_ARRAY;
        }
        else if (value instanceof Short[])
        {
            return TYPE_SHORT_OBJECT_ARRAY;
        }
        else if (value instanceof Double[])
        {
            return TYPE_DOUBLE_OBJECT_ARRAY;
        }
        else if (value instanceof Float[])
        {
            return TYPE_FLOAT_OBJECT_ARRAY;
        }
        else if (value instanceof Long[])
        {
            return TYPE_LONG_OBJECT_ARRAY;
        }
        else if (value instanceof Map[])
        {
            return TYPE_MAP_ARRAY;
        }
        else if (value instanceof List[])
        {
            return TYPE_LIST_ARRAY;
        }
        else if (value instanceof Set[])
        {
            return TYPE_SET_ARRAY;
        }
        else if (value instanceof Collection[])
        {
            return TYPE_COLLECTION_ARRAY;
        }
        else if (value instanceof List)
        {
            if (containsNull((Collection) value))
            {
                return TYPE_LIST_WITH_NULL;
            }
            return TYPE_LIST;
        }
        else if (value instanceof Set)
        {
            if (containsNull((Collection) value))
            {
                return TYPE_SET_WITH_NULL;
            }
            return TYPE_SET;
        }
        else if (value instanceof Collection)
        {
            if (containsNull((Collection) value))
            {
                return TYPE_COLLECTION_WITH_NULL;
            }
            return TYPE_COLLECTION;
        }

        // Functional items are recognised only after all built-in types. So a functional item that
        // also implements Map or Collection is stored by those rules instead of by UID.
        Class valueClass = value.getClass();
        if (GenericTypeUtil.isFunctionalItem(valueClass))
        {
            return TYPE_ITEM;
        }
        // Arrays not matched above are split into three kinds: nested arrays (handled
        // recursively), arrays of functional items (stored as UIDs), and any other object array
        // (stored element by element as beans).
        if (valueClass.isArray())
        {
            Class componentType = valueClass.getComponentType();
            if (componentType.isArray())
            {
                return TYPE_MULTI_ARRAY;
            }
            else if (GenericTypeUtil.isFunctionalItem(componentType))
            {
                return TYPE_ITEM_ARRAY;
            }
            else
            {
                return TYPE_BEAN_ARRAY;
            }
        }

        // Anything left over is treated as a bean and written through its creation map.
        return TYPE_BEAN;
    }

    /**
     * Writes value as array of bytes to passed OutputStream.
     *
     * @param value  value to write on stream.
     * @param helper {@link FunctionalItemHelperImpl}
     * @param os     OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    public static void writeValue(Object value, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        // No declared class is given, so beans are stored as their runtime class.
        writeValue(value, null, helper, os);
    }

    /**
     * Writes value as array of bytes to passed OutputStream.
     *
     * @param value  value to write on stream.
     * @param helper {@link FunctionalItemHelperImpl}
     * @param os     OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    private static void writeValue(Object value, Class clazz, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        int type = getType(value);

        // The code is written before the payload, matching readValue(InputStream, ...).
        PDataStream.writeInt(type, os);

        writeValue(type, value, clazz, helper, os);
    }

    /**
     * Writes value as array of bytes to passed OutputStream.
     *
     * @param type   type of the value, according to value object type.
     * @param value  value to write on stream.
     * @param helper {@link FunctionalItemHelperImpl}
     * @param os     OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    private static void writeValue(int type, Object value, Class clazz, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        // Each case must write exactly the bytes that the matching case in readValue(int, ...)
        // consumes. The stream holds no lengths or markers between values, so one extra or missing
        // byte shifts every value after it. The type code itself is written by the caller, or once
        // per collection by writeCollection.
        switch (type)
        {
            case TYPE_NULL_OBJECT:
            {
                break;
            }
            case TYPE_STRING:
            {
                PDataStream.writeUTF((String) value, os);
                break;
            }
            case TYPE_INTEGER:
            {
                PDataStream.writeInt(((Integer) value).intValue(), os);
                break;
            }
            // Only one raw byte is written, with no PDataStream framing. The reader must use
            // PDataStream.readByte, which reads a single byte.
            case TYPE_BYTE:
            {
                // Byte format is unsigned, need adjustments.
                os.write(((Byte) value).byteValue() & 0xFF);
                break;
            }
            case TYPE_BOOLEAN:
            {
                PDataStream.writeBoolean(((Boolean) value).booleanValue(), os);
                break;
            }
            case TYPE_LONG:
            {
                PDataStream.writeLong(((Long) value).longValue(), os);
                break;
            }
            case TYPE_DOUBLE:
            {
                PDataStream.writeDouble(((Double) value).doubleValue(), os);
                break;
            }
            case TYPE_FLOAT:
            {
                PDataStream.writeFloat(((Float) value).floatValue(), os);
                break;
            }
            case TYPE_BYTE_ARRAY:
            {
                writeByteArray((byte[]) value, os);
                break;
            }
            case TYPE_STRING_ARRAY:
            {
                writeStringArray((String[]) value, os);
                break;
            }
            case TYPE_CHAR_ARRAY:
            {
                writeCharArray((char[]) value, os);
                break;
            }
            case TYPE_INT_ARRAY:
            {
                writeIntArray((int[]) value, os);
                break;
            }
            case TYPE_BOOLEAN_ARRAY:
            {
                writeBooleanArray((boolean[]) value, os);
                break;
            }
            case TYPE_DOUBLE_ARRAY:
            {
                writeDoubleArray((double[]) value, os);
                break;
            }
            case TYPE_SHORT_ARRAY:
            {
                writeShortArray((short[]) value, os);
                break;
            }
            case TYPE_FLOAT_ARRAY:
            {
                writeFloatArray((float[]) value, os);
                break;
            }
            case TYPE_LONG_ARRAY:
            {
                writeLongArray((long[]) value, os);
                break;
            }
            // The value class is passed on so that bean values inside the map can be written as
            // that class.
            case TYPE_MAP_PROP:
            {
                writeMap((Map) value, clazz, helper, os);
                break;
            }
            case TYPE_CHAR_PROP:
            {
                PDataStream.writeChar(((Character) value).charValue(), os);
                break;
            }
            case TYPE_SHORT:
            {
                PDataStream.writeShort(((Short) value).shortValue(), os);
                break;
            }
            case TYPE_BOOLEAN_OBJECT_ARRAY:
            {
                writeBooleanArray((Boolean[]) value, os);
                break;
            }
            case TYPE_BYTE_OBJECT_ARRAY:
            {
                writeByteArray((Byte[]) value, os);
                break;
            }
            case TYPE_CHARACTER_ARRAY:
            {
                writeCharacterArray((Character[]) value, os);
                break;
            }
            case TYPE_INTEGER_ARRAY:
            {
                writeIntegerArray((Integer[]) value, os);
                break;
            }
            case TYPE_SHORT_OBJECT_ARRAY:
            {
                writeShortArray((Short[]) value, os);
                break;
            }
            case TYPE_DOUBLE_OBJECT_ARRAY:
            {
                writeDoubleArray((Double[]) value, os);
                break;
            }
            case TYPE_FLOAT_OBJECT_ARRAY:
            {
                writeFloatArray((Float[]) value, os);
                break;
            }
            case TYPE_LONG_OBJECT_ARRAY:
            {
                writeLongArray((Long[]) value, os);
                break;
            }
            case TYPE_MAP_ARRAY:
            {
                writeMapArray((Map[]) value, clazz, helper, os);
                break;
            }
            case TYPE_BEAN:
            {
                writeBean(value, clazz, helper, os);
                break;
            }
            case TYPE_LIST_ARRAY:
            {
                writeCollectionArray((List[]) value, clazz, helper, os);
                break;
            }
            case TYPE_SET_ARRAY:
            {
                writeCollectionArray((Set[]) value, clazz, helper, os);
                break;
            }
            case TYPE_COLLECTION_ARRAY:
            {
                writeCollectionArray((Collection[]) value, clazz, helper, os);
                break;
            }
            case TYPE_LIST:
            {
                writeCollection((List) value, clazz, helper, os);
                break;
            }
            case TYPE_SET:
            {
                writeCollection((Set) value, clazz, helper, os);
                break;
            }
            case TYPE_COLLECTION:
            {
                writeCollection((Collection) value, clazz, helper, os);
                break;
            }
            case TYPE_BEAN_ARRAY:
            {
                writeBeanArray((Object[]) value, clazz, helper, os);
                break;
            }
            case TYPE_ITEM:
            {
                writeItem((FunctionalItem) value, os);
                break;
            }
            case TYPE_ITEM_ARRAY:
            {
                writeItemArray((FunctionalItem[]) value, os);
                break;
            }
            case TYPE_LIST_WITH_NULL:
            {
                writeCollectionWithNull((List) value, clazz, helper, os);
                break;
            }
            case TYPE_SET_WITH_NULL:
            {
                writeCollectionWithNull((Set) value, clazz, helper, os);
                break;
            }
            case TYPE_COLLECTION_WITH_NULL:
            {
                writeCollectionWithNull((Collection) value, clazz, helper, os);
                break;
            }
            // The declared class, when given, is reduced to its component type. The name written
            // then describes the elements, not the whole array. For example, an int[][] with no
            // class writes the name of int[].
            case TYPE_MULTI_ARRAY:
            {
                Class componentType = value.getClass().getComponentType();
                clazz = clazz == null ? null : clazz.getComponentType();
                writeMultiDimensionalArray(value, clazz, helper, componentType, os);
                break;
            }
            // The enum's class name and constant name are stored, not its ordinal. So reordering
            // constants keeps stored values readable, while renaming them does not.
            case TYPE_ENUM:
            {
                PDataStream.writeString(((Enum) value).getDeclaringClass().getName(), os);
                PDataStream.writeString(((Enum) value).name(), os);
                break;
            }
            // Both are stored as their decimal text. The reader picks BigInteger or BigDecimal
            // from the type code, so the constructors accept exactly what toString produced.
            case TYPE_BIG_INTEGER:
            case TYPE_BIG_DECIMAL:
            {
                // The text form keeps full precision and scale for BigDecimal.
                PDataStream.writeString(value.toString(), os);
                break;
            }
        }
    }

    /**
     * Reads a value as array of bytes from InputStream
     *
     * @param is     InputStream from which to read.
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return value as object
     * @throws Exception if there is problem with reading values from input stream
     */
    public static Object readValue(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        // The type code is read first and decides how many bytes follow.
        return readValue(PDataStream.readInt(is), is, loader, helper);
    }

    /**
     * Reads a value as array of bytes from InputStream
     *
     * @param is       InputStream from which to read.
     * @param loader   loader used to load the classes of deserialized values
     * @param helper   {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @param typeCode type of value which to read
     * @return value as object
     * @throws Exception if an I/O error occurs while reading the stream header.
     */
    private static Object readValue(int typeCode, InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        // This switch mirrors writeValue(int, ...). For every type code it must read the same
        // fields, in the same order, that the writer produced. An unknown code throws an
        // IOException instead of guessing, because the rest of the stream cannot be interpreted
        // after it.
        switch (typeCode)
        {
            case TYPE_NULL_OBJECT:
            {
                return null;
            }
            case TYPE_STRING:
            {
                return PDataStream.readUTF(is);
            }
            case TYPE_INTEGER:
            {
                return new Integer(PDataStream.readInt(is));
            }
            case TYPE_BYTE:
            {
                return PDataStream.readByte(is);
            }
            case TYPE_BOOLEAN:
            {
                return PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE;
            }
            case TYPE_LONG:
            {
                return new Long(PDataStream.readLong(is));
            }
            case TYPE_DOUBLE:
            {
                return new Double(PDataStream.readDouble(is));
            }
            case TYPE_FLOAT:
            {
                return new Float(PDataStream.readFloat(is));
            }
            case TYPE_BYTE_ARRAY:
            {
                return StorageUtility.readByteArray(is);
            }
            case TYPE_STRING_ARRAY:
            {
                return StorageUtility.readStringArray(is);
            }
            case TYPE_CHAR_ARRAY:
            {
                return StorageUtility.readCharArray(is);
            }
            case TYPE_INT_ARRAY:
            {
                return StorageUtility.readIntArray(is);
            }
            case TYPE_BOOLEAN_ARRAY:
            {
                return StorageUtility.readBooleanArray(is);
            }
            case TYPE_DOUBLE_ARRAY:
            {
                return StorageUtility.readDoubleArray(is);
            }
            case TYPE_SHORT_ARRAY:
            {
                return StorageUtility.readShortArray(is);
            }
            case TYPE_FLOAT_ARRAY:
            {
                return StorageUtility.readFloatArray(is);
            }
            case TYPE_LONG_ARRAY:
            {
                return readLongArray(is);
            }
            case TYPE_MAP_PROP:
            {
                return readMap(is, loader, helper);
            }
            case TYPE_CHAR_PROP:
            {
                return new Character(PDataStream.readChar(is));
            }
            case TYPE_SHORT:
            {
                return PDataStream.readShort(is);
            }
            case TYPE_BOOLEAN_OBJECT_ARRAY:
            {
                return readBooleanObjectArray(is);
            }
            case TYPE_BYTE_OBJECT_ARRAY:
            {
                return StorageUtility.readByteObjectArray(is);
            }
            case TYPE_CHARACTER_ARRAY:
            {
                return readCharacterArray(is);
            }
            case TYPE_INTEGER_ARRAY:
            {
                return readIntegerArray(is);
            }
            case TYPE_SHORT_OBJECT_ARRAY:
            {
                return readShortObjectArray(is);
            }
            case TYPE_DOUBLE_OBJECT_ARRAY:
            {
                return StorageUtility.readDoubleObjectArray(is);
            }
            case TYPE_FLOAT_OBJECT_ARRAY:
            {
                return StorageUtility.readFloatObjectArray(is);
            }
            case TYPE_LONG_OBJECT_ARRAY:
            {
                return readLongObjectArray(is);
            }
            case TYPE_MAP_ARRAY:
            {
                return StorageUtility.readMapArray(is, loader, helper);
            }
            case TYPE_BEAN:
            {
                // Null reference possible, when bean's property has inside null value.
                return StorageUtility.readBean(is, loader, helper);
            }
            case TYPE_LIST:
            {
                return readList(is, loader, helper);
            }
            case TYPE_SET:
            {
                return StorageUtility.readSet(is, loader, helper);
            }
            // A general collection is always read back as a list, so the original collection class
            // is not kept.
            case TYPE_COLLECTION:
            {
                return readList(is, loader, helper);
            }
            case TYPE_LIST_ARRAY:
            {
                return StorageUtility.readListArray(is, loader, helper);
            }
            case TYPE_SET_ARRAY:
            {
                return StorageUtility.readSetArray(is, loader, helper);
            }
            // Collection arrays come back as collection arrays; each element keeps the form its
            // own type code gives.
            case TYPE_COLLECTION_ARRAY:
            {
                return readCollectionArray(is, loader, helper);
            }
            case TYPE_BEAN_ARRAY:
            {
                return StorageUtility.readBeanArray(is, loader, helper);
            }
            case TYPE_ITEM:
            {
                return StorageUtility.readItem(is);
            }
            case TYPE_ITEM_ARRAY:
            {
                return StorageUtility.readItemsArray(is);
            }
            case TYPE_LIST_WITH_NULL:
            {
                return readListWithNull(is, loader, helper);
            }
            case TYPE_SET_WITH_NULL:
            {
                return StorageUtility.readSetWithNull(is, loader, helper);
            }
            // A general collection containing nulls is rebuilt as a list. This is the only form
            // where null positions can be restored.
            case TYPE_COLLECTION_WITH_NULL:
            {
                return readListWithNull(is, loader, helper);
            }
            case TYPE_MULTI_ARRAY:
            {
                return readMultiDimensionalArray(is, loader, helper);
            }
            // The class is loaded first, using the same loader rules as beans. The constant name
            // read second must exist in that enum, or valueOf throws.
            case TYPE_ENUM:
            {
                return Enum.valueOf(loadClass(PDataStream.readString(is), loader, helper), PDataStream.readString(is));
            }
            case TYPE_BIG_INTEGER:
            {
                return new BigInteger(PDataStream.readString(is));
            }
            case TYPE_BIG_DECIMAL:
            {
                return new BigDecimal(PDataStream.readString(is));
            }
            default:
            {
                throw new IOException("Unsupported value type: " + typeCode);
            }
        }
    }

    /**
     * Writes an array of beans, preceded by its length and component class name
     *
     * @param beans  Array of objects to serialize
     * @param helper {@link FunctionalItemHelperImpl}
     * @param os     OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    private static void writeBeanArray(Object[] beans, Class clazz, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        int len = beans.length;
        PDataStream.writeInt(len, os);
        // A declared array class supplies the component name. Otherwise the runtime component type
        // of the array is used. The element class passed to writeBean changes to match.
        if (clazz != null && clazz.isArray())
        {
            clazz = clazz.getComponentType();
            PDataStream.writeUTF(clazz.getName(), os);
        }
        else
        {
            PDataStream.writeUTF(beans.getClass().getComponentType().getName(), os);
        }

        for (int i = 0; i < len; i++)
        {
            if (beans[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            else
            {
                writeBean(beans[i], clazz, helper, os);
            }
        }
    }

    /**
     * Reads an array of beans from input stream
     *
     * @param is     input stream from which to read
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return array of beans as object
     * @throws Exception if an error occured during reading of values from stream
     */
    public static Object readBeanArray(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        int len = PDataStream.readInt(is);
        String className = PDataStream.readUTF(is);
        // If the component class cannot be loaded, createArray gives null and the elements are
        // read and discarded.
        Object array = createArray(className, len, loader, helper);
        for (int i = 0; i < len; i++)
        {
            // Each element is read as a bean record: a class name first, then the property
            // map.
            Object elem = readBean(is, loader, helper);
            if (array != null)
            {
                Array.set(array, i, elem);
            }
        }
        return array;
    }

    /**
     * Writes value of service property to stream
     *
     * @param value  property value
     * @param helper {@link FunctionalItemHelperImpl}
     * @param os     OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    public static void writeBeanValue(Object value, Class<?> clazz, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        // The declared class is passed on so the property's bean values are stored as that class.
        writeValue(value, clazz, helper, os);
    }

    /**
     * Writes bean to passed OutputStream.
     *
     * @param bean      bean to write on stream.
     * @param beanClass class to store the bean as, or null to use the bean's own class
     * @param helper    {@link FunctionalItemHelperImpl}
     * @param os        OutputStream to write to
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    private static void writeBean(Object bean, Class beanClass, FunctionalItemHelperImpl helper, OutputStream os)
            throws IOException, InvocationTargetException
    {
        // The bean is stored as its creation arguments. readBean passes the same map back to the
        // invoker, so it must hold everything the invoker needs to rebuild the bean.
        Map beanProps = helper.toCreationMap(bean, beanClass);

        // When a class is given, its name is stored instead of the bean's runtime class. The
        // reader then creates an instance of that class.
        PDataStream.writeString(beanClass == null ? bean.getClass().getName() : beanClass.getName(), os);

        writeMap(beanProps, beanClass, helper, os);
    }

    /**
     * Reads a serializable bean from passed InputStream
     *
     * @param is     InputStream from which to read.
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return bean that was read
     * @throws Exception if an error occured during reading of values from stream
     */
    private static Object readBean(InputStream is, ClassLoader loader, FunctionalItemHelper helper) throws Exception
    {
        String beanClassName = PDataStream.readString(is);
        // A null class name stands for a null bean, and no map follows it.
        if (beanClassName == null) // Null bean.
        {
            return null;
        }
        Class beanClass;
        try
        {
            beanClass = loadClass(beanClassName, loader, helper);
        }
        catch (Throwable th)
        {
            Log.errorStorage("Unable to load bean class '" + beanClassName + "'.", th);
            readMap(is, loader, helper);
            return null;
        }
        Object o = null;
        // The map is read even if creation later fails, so the stream stays positioned after this
        // bean.
        Map beanProps = readMap(is, loader, helper);
        // Create bean instance using creation arguments.
        try
        {
            o = helper.getInvoker().createInstance(beanClass, beanProps);
        }
        catch (Throwable th)
        {
            Log.errorStorage("Unable to create '" + beanClassName + "' instance with stored arguments '" + beanProps + "'.", th);
        }
        return o;
    }

    /**
     * Writes FunctionalItem uid
     *
     * @param item {@link com.zalnoren.mbs.services.fim.FunctionalItem} to write uid
     * @param os   OutputStream to write to
     * @throws IOException if an I/O error occurs while writing the stream
     */
    private static void writeItem(FunctionalItem item, OutputStream os) throws IOException
    {
        // Only the UID is stored. The live item is looked up again from the tracker when the value
        // is read.
        PDataStream.writeString(item.getUID(), os);
    }

    /**
     * Writes array of {@link com.zalnoren.mbs.services.fim.FunctionalItem} as their uids
     *
     * @param items {@link com.zalnoren.mbs.services.fim.FunctionalItem} array of which to write uids
     * @param os    OutputStream to write to
     * @throws IOException if an I/O error occurs while writing the stream
     */
    private static void writeItemArray(FunctionalItem[] items, OutputStream os) throws IOException
    {
        int len = items.length;
        // Null items are marked by a false flag. A present item is stored as its UID string.
        PDataStream.writeInt(len, os);
        for (int i = 0; i < len; i++)
        {
            if (items[i] == null)
            {
                PDataStream.writeBoolean(false, os);
            }
            else
            {
                PDataStream.writeBoolean(true, os);
                writeItem(items[i], os);
            }
        }
    }

    /**
     * Reads FunctionalItem from InputStream
     *
     * @param is InpustStream from which to read FunctionalItem
     * @return Services item <code>FunctionalItem</code>
     * @throws Exception if an error occurs while disserializing item
     */
    public static FunctionalItem readItem(InputStream is) throws Exception
    {
        String uid = PDataStream.readString(is);
        if (uid == null)
            return null;
        // Items are resolved only if the caller may access the service with this UID. Otherwise
        // the read gives null, and an error is logged.
        if (FunctionaItemTrackerAccess.checkFIServiceAccess(uid, System.getSecurityManager(), null, false, false))
        {
            FunctionalItemsTracker tracker = Activator.getFunctionalItemsTracker();
            // With no tracker, or an unknown UID, the item reads as null.
            return tracker != null
                    ? tracker.getFunctionalItem(uid)
                    : null;
        }
        Log.errorStorage("Insufficient permissions to load item '" + uid + "'.", null);
        return null;
    }

    /**
     * Reads array of {@link com.zalnoren.mbs.services.fim.FunctionalItem} from InputString
     *
     * @param is InputStream from which to read the array
     * @return array of {@link com.zalnoren.mbs.services.fim.FunctionalItem} objects
     * @throws Exception if an error during deserialization of item occurs
     */
    public static FunctionalItem[] readItemsArray(InputStream is) throws Exception
    {
        int size = PDataStream.readInt(is);
        FunctionalItem[] array = new FunctionalItem[size];
        for (int i = 0; i < size; i++)
        {
            if (PDataStream.readBoolean(is))
            {
                // An item can still read as null when it is present in the stream, if access is
                // denied or the tracker cannot find it.
                array[i] = readItem(is);
            }
            else
            {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Writes multidimensional arrays to OutputString
     *
     * @param value         multidimensional array
     * @param helper        {@link FunctionalItemHelperImpl}
     * @param componentType Class
     * @param os            OuputStream to which to write the passed array
     * @throws IOException               if an I/O error occurs while writing the stream
     * @throws InvocationTargetException if an error occured during conversion if {@link com.zalnoren.mbs.services.fim.FunctionalItem} to {@link Map}, or a reverse way
     */
    private static void writeMultiDimensionalArray(Object value, Class clazz, FunctionalItemHelperImpl helper,
                                                   Class componentType, OutputStream os) throws IOException, InvocationTargetException
    {
        // The stored name is the element class for the next level down. The reader creates the
        // array from it, and each element then carries its own type code.
        String className = clazz != null
                ? clazz.getName()
                : componentType.getName();
        PDataStream.writeUTF(className, os);

        int len = Array.getLength(value);
        PDataStream.writeInt(len, os);
        for (int i = 0; i < len; i++)
        {
            Object elem = Array.get(value, i);
            // Elements go through the typed writeValue, so inner arrays recurse and null elements
            // store only TYPE_NULL_OBJECT.
            writeValue(elem, clazz, helper, os);
        }
    }

    /**
     * Reads multidimensional arrays from InputStream
     *
     * @param is     InputStream from which to read the array
     * @param loader loader used to load the classes of deserialized values
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find classes and create beans
     * @return Object
     * @throws Exception if an error occurs during deserialization of passed objects
     */
    private static Object readMultiDimensionalArray(InputStream is, ClassLoader loader, FunctionalItemHelper helper)
            throws Exception
    {
        // The component class name and length are stored so that an array
        // of any component type can be created
        String className = PDataStream.readUTF(is);
        int len = PDataStream.readInt(is);
        // Here the array is created from the stored element class name. A length of 0 gives an
        // empty array, and a class that cannot be loaded gives null.
        Object array = createArray(className, len, loader, helper);
        // The elements are read even without an array, so the stream stays positioned after it.
        for (int i = 0; i < len; i++)
        {
            Object elem = readValue(is, loader, helper);
            if (array != null)
            {
                Array.set(array, i, elem);
            }
        }
        return array;
    }

    /**
     * Creates new array of type
     *
     * @param className array name
     * @param len       size of array
     * @param loader    loader used to load the component class
     * @param helper    {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find the class when no loader is given
     * @return new array
     */
    private static Object createArray(String className, int len, ClassLoader loader, FunctionalItemHelper helper)
    {
        Class componentType;
        try
        {
            componentType = loadClass(className, loader, helper);
        }
        catch (Throwable th)
        {
            Log.errorStorage("Unable to load array components class '" + className + "'.", th);
            return null;
        }
        // A negative stored length would make this throw.
        return Array.newInstance(componentType, len);
    }

    /**
     * Loads from serialized data and finds the {@link Class} which he represent
     *
     * @param name   of {@link Class}
     * @param loader the loader with which serilazed data is got
     * @param helper {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper}, used to find the class when no loader is given
     * @return class of serialized data
     * @throws ClassNotFoundException
     */
    private static Class loadClass(String name, ClassLoader loader, FunctionalItemHelper helper) throws ClassNotFoundException
    {
        // With no loader, class lookup is left to the helper. With a loader, descriptor and
        // primitive names are resolved here first.
        return loader == null
                ? helper.findClass(name)
                : loadClass(name, loader);
    }

    /**
     * Returns the Class object associated with the class or interface with
     * the given name, using the specified loader
     *
     * @param name   the fully qualified name of the desired class.
     * @param loader the class loader to be used to load the class.
     * @return the Class object for the class with the specified name.
     * @throws ClassNotFoundException if the class cannot be located by the
     *                                specified loader
     */
    private static Class loadClass(String name, ClassLoader loader) throws ClassNotFoundException
    {
        // The name can be a plain class name, a primitive name, or an array descriptor such as
        // "[[Lpkg.Foo;". lastArrChar counts the leading '[' characters, so "[[Lpkg.Foo;" gives 2
        // and leaves "Lpkg.Foo;".
        boolean isBeanArray = false;
        if (name == null)
        {
            throw new IllegalArgumentException("Class name not specified");
        }
        // check if it is not a primitive type
        int lastArrChar = name.lastIndexOf('[') + 1;
        String name0 = name.substring(lastArrChar);
        // A single letter after the brackets is a primitive descriptor, for example "[I".
        // Class.forName handles those array names directly.
        if (name0.length() == 1)
            return Class.forName(name);
        // The 'L' prefix marks an object array descriptor. It is stripped here, and the trailing
        // ';' is removed below before the element class is loaded.
        if (name0.charAt(0) == 'L')
        {
            name0 = name0.substring(1, name0.length());
            isBeanArray = true;
        }
        // check the package
        int index = name0.lastIndexOf('.');
        String packageName = index == -1
                ? null
                : name0.substring(0, index);
        // A name without a package is accepted only if it is a primitive name such as "int". The
        // lookup uses the full name, so any other name without a package is rejected.
        if (packageName == null || packageName.length() == 0)
        {
            Class primitive = (Class) PRIMITIVE_TYPES.get(name);
            if (primitive == null)
            {
                throw new IllegalArgumentException(name + ": Package not specified");
            }
            return primitive;
        }
        // The element class is loaded through this loader. An array with lastArrChar dimensions is
        // built from it, for example 2 for "[[Lpkg.Foo;", and its class is returned.
        if (isBeanArray)
            return Array.newInstance(loadClass(name0.substring(0, name0.length() - 1), loader), new int[lastArrChar])
                    .getClass();
        return loader.loadClass(name);
    }

    /**
     * Checks whether the passed collection contains null values
     *
     * @param c Collection to check
     * @return true if the collection contains null element, otherwise false.
     */
    private static boolean containsNull(Collection c)
    {
        // This stops at the first null. The result picks between the plain and the "with null"
        // type codes.
        Iterator iter = c.iterator();
        while (iter.hasNext())
        {
            if (iter.next() == null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the indexes of the null objects in the specified collection
     *
     * @param c collection to be examined
     * @return null indexes
     */
    private static Set/*<Integer>*/ getNullIndexes(Collection c)
    {
        // If none or few null are expected use a smaller capacity for the hashset
        Set/*<Integer>*/ nullIndexes = new HashSet/*<Integer>*/(5);
        int index = 0;
        Iterator iter = c.iterator();
        while (iter.hasNext())
        {
            if (iter.next() == null)
            {
                // Boxing gives Integer elements, which the reader casts back when restoring
                // positions.
                nullIndexes.add(index);
            }
            index++;
        }
        return nullIndexes;
    }

    //<editor-fold desc="Constants">

    /* Services properties types. */
    private static final int TYPE_NULL_OBJECT = -1;
    /**
     * These codes are written to persistent storage. Changing an existing value makes stored data
     * unreadable, and new types need a code not used by any other.
     */
    private static final int TYPE_STRING = 0x01;
    private static final int TYPE_INTEGER = 0x02;
    private static final int TYPE_BYTE = 0x03;
    private static final int TYPE_BOOLEAN = 0x04;
    private static final int TYPE_LONG = 0x05;
    private static final int TYPE_DOUBLE = 0x06;
    private static final int TYPE_FLOAT = 0x07;
    private static final int TYPE_BYTE_ARRAY = 0x08;
    private static final int TYPE_STRING_ARRAY = 0x09;
    private static final int TYPE_CHAR_ARRAY = 0x0a;
    private static final int TYPE_INT_ARRAY = 0x0b;
    private static final int TYPE_BOOLEAN_ARRAY = 0x0c;
    private static final int TYPE_LONG_ARRAY = 0x0d;
    private static final int TYPE_SHORT_ARRAY = 0x0e;
    private static final int TYPE_DOUBLE_ARRAY = 0x0f;
    private static final int TYPE_FLOAT_ARRAY = 0x10;
    private static final int TYPE_MAP_PROP = 0x11;
    private static final int TYPE_CHAR_PROP = 0x12;
    private static final int TYPE_SHORT = 0x13;
    private static final int TYPE_BOOLEAN_OBJECT_ARRAY = 0x14;
    private static final int TYPE_BYTE_OBJECT_ARRAY = 0x15;
    private static final int TYPE_CHARACTER_ARRAY = 0x16;
    private static final int TYPE_INTEGER_ARRAY = 0x17;
    private static final int TYPE_SHORT_OBJECT_ARRAY = 0x18;
    private static final int TYPE_DOUBLE_OBJECT_ARRAY = 0x19;
    private static final int TYPE_FLOAT_OBJECT_ARRAY = 0x1A;
    private static final int TYPE_LONG_OBJECT_ARRAY = 0x1B;
    private static final int TYPE_MAP_ARRAY = 0x1C;
    private static final int TYPE_BEAN = 0x1D;
    private static final int TYPE_LIST = 0x1E;
    private static final int TYPE_BEAN_ARRAY = 0x1F;
    private static final int TYPE_MULTI_ARRAY = 0x20;
    private static final int TYPE_ITEM = 0x24;
    private static final int TYPE_ITEM_ARRAY = 0x25;
    private static final int TYPE_LIST_WITH_NULL = 0x29;
    private static final int TYPE_SET_WITH_NULL = 0x2A;
    private static final int TYPE_SET = 0x2b;
    private static final int TYPE_COLLECTION_WITH_NULL = 0x31;
    private static final int TYPE_COLLECTION = 0x32;
    private static final int TYPE_ENUM = 0x33;
    private static final int TYPE_BIG_INTEGER = 0x34;
    private static final int TYPE_BIG_DECIMAL = 0x35;
    private static final int TYPE_LIST_ARRAY = 0x3d;
    private static final int TYPE_SET_ARRAY = 0x3e;
    private static final int TYPE_COLLECTION_ARRAY = 0x3f;

    //</editor-fold>
}
