/*
 * Static helpers for building and (de)serialising ZCL metadata elements. The factories map a
 * numeric type code, either passed in or read as an int from the stream, to a description
 * subclass. For stream input, the created object's readObject then consumes the rest of the entry
 * from the same stream. The array writers and readers share one layout through PDataStream: an int
 * count followed by that many elements. The class also provides hex id formatting, parsing of
 * integer lists, list-to-array conversion, info strings and highest-revision selection.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * Provides utils for creating elements of the ZCL metadata structure. 
 */
final class ZCLUtils
{
    /**
     * The private constructor prevents instances; every member is static.
     */
    private ZCLUtils(){}

    /**
     * Type codes 80, 81, 72, 48, 49 and 76 select a specialised subclass, and any other code falls
     * to the plain AttributeDescriptionImpl. readAttribute and readAttributeEntry use the same
     * table, so a new code must be added in all three.
     */
    public static AttributeDescriptionImpl createAttribute(final int id,
                                                           final String name,
                                                           final int type,
                                                           final boolean isOptional) throws IOException {
    	switch (type) {
	        case 80:
	            return new AttributeSetDescriptionImpl(id, name, type, isOptional);
	        case 81:
	            return new AttributeBagDescriptionImpl(id, name, type, isOptional);
	        case 72:
	            return new AttributeArrayDescriptionImpl(id, name, type, isOptional);
	        case 48:
	        case 49:
	            return new AttributeEnumerationDescriptionImpl(id, name, type, isOptional);
	        case 76:
	            return new AttributeStructureDescriptionImpl(id, name, type, isOptional);
	        default:
	            return new AttributeDescriptionImpl(id, name, type, isOptional);
    	}
    }

    /**
     * Same code-to-subclass table as createAttribute, but each object is built from the dbPath
     * segments instead of explicit fields.
     */
    public static AttributeDescriptionImpl readAttribute(final String[] dbPath, final int attributeType) throws IOException {
        switch (attributeType) {
            case 80:
                return new AttributeSetDescriptionImpl(dbPath);
            case 81:
                return new AttributeBagDescriptionImpl(dbPath);
            case 72:
                return new AttributeArrayDescriptionImpl(dbPath);
            case 48:
            case 49:
                return new AttributeEnumerationDescriptionImpl(dbPath);
            case 76:
                return new AttributeStructureDescriptionImpl(dbPath);
            default:
                return new AttributeDescriptionImpl(dbPath);
        }
    }

    /**
     * The type int is read first and selects the subclass. The object is created with id -1, a
     * null name and not optional, and readObject then reads the remainder of the entry.
     */
    public static AttributeDescriptionImpl readAttributeEntry(final InputStream is) throws Exception {
        AttributeDescriptionImpl attributeEntry;

        final int attributeType = PDataStream.readInt(is);

        switch (attributeType) {
            case 80:
                attributeEntry = new AttributeSetDescriptionImpl(-1, null, attributeType, false);
                break;
            case 81:
                attributeEntry = new AttributeBagDescriptionImpl(-1, null, attributeType, false);
                break;
            case 72:
                attributeEntry = new AttributeArrayDescriptionImpl(-1, null, attributeType, false);
                break;
            case 48:
            case 49:
                attributeEntry = new AttributeEnumerationDescriptionImpl(-1, null, attributeType, false);
                break;
            case 76:
                attributeEntry = new AttributeStructureDescriptionImpl(-1, null, attributeType, false);
                break;
            default:
                attributeEntry = new AttributeDescriptionImpl(-1, null, attributeType, false);
                break;
        }

        attributeEntry.readObject(is);

        return attributeEntry;
    }

    /**
     * Codes 0 to 5 select the subclass, each bound to the owning command. An unknown code throws
     * IllegalArgumentException after only the type int has been consumed from the stream.
     */
    public static ParameterDescriptionImpl readParameter(final CommandDescriptionImpl command,
                                                         final InputStream is) throws Exception {
        ParameterDescriptionImpl parameterItem = null;

        final int parameterType = PDataStream.readInt(is);

        switch (parameterType) {
            case 0:
                parameterItem = new ParameterUnknownDescriptionImpl(command);
                break;
            case 1:
                parameterItem = new ParameterListDescriptionImpl(command);
                break;
            case 2:
                parameterItem = new ParameterRecordDescriptionImpl(command);
                break;
            case 3:
                parameterItem = new ParameterEntryDescriptionImpl(command);
                break;
            case 4:
                parameterItem = new ParameterEnumerationDescriptionImpl(command);
                break;
            case 5:
                parameterItem = new ParameterBytesDescriptionImpl(command);
                break;
            default:
                throw new IllegalArgumentException("Unknown parameter type.");
        }

        parameterItem.readObject(is);

        return parameterItem;
    }

    /**
     * Codes 0 to 2 select the dependency subclass bound to the command. Any other code throws
     * before anything beyond the type int is read.
     */
    public static DependencyDescriptionImpl readDependency(final CommandDescriptionImpl command,
                                                           final InputStream is) throws Exception {
        DependencyDescriptionImpl dependency;

        final int depType = PDataStream.readInt(is);

        switch (depType) {
            case 0:
                dependency = new DependencyDataTypeImpl(command);
                break;
            case 1:
                dependency = new DependencyPresenceImpl(command);
                break;
            case 2:
                dependency = new DependencyDataSizeImpl(command);
                break;
            default:
                throw new IllegalArgumentException("Unknown dependency type.");
        }

        dependency.readObject(is);

        return dependency;
    }

    /**
     * Adds zeroes before a hex string representation of an integer in order for the
     * string to have a size of 4.
     * @param id the value to format
     * @return a 4 digit string denoting a hex representation of an integer with preceding zeroes, if needed.
     */
    public static String idToString(final int id){
        final String idStr = Integer.toHexString(id);
        // For example, 0x6 gives "0x0006". A string already longer than 4 characters makes
        // zerosToAdd negative, so nothing is padded: 0x12345 gives "0x12345", and -1 gives
        // "0xffffffff".
        final int zerosToAdd = 4 - idStr.length(); 
        final StringBuilder sb = new StringBuilder("0x");
        for (int i = 0; i < zerosToAdd; i++) {
            sb.append('0');
        }
        sb.append(idStr);
        return sb.toString();
    }

    /**
     * Converts string to integers array. Format is {int[ int[, int][, int]...]}.
     */
    public static int[] parseIntArr(final String text) {
        // A null or empty string gives null, but a string made only of separators gives an empty
        // array.
        if (text == null || text.length() == 0) {
            return null;
        } else {
            // Comma, space, newline and tab all separate tokens, and runs of them count as one.
            // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "1, 0x10\n7"
            // gives {1, 16, 7}. A malformed token throws NumberFormatException.
            final StringTokenizer tokenizer = new StringTokenizer(text, ", \n\t");
            final int[] result = new int[tokenizer.countTokens()];
            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                result[i++] = Integer.decode(tokenizer.nextToken()).intValue();
            }
            return result;
        }
    }

    public static void writeIntArray(final int[] arr, final OutputStream os) throws IOException {
        // A null array is written as count 0, so readIntArray returns an empty array, not null,
        // for it.
        if (arr == null) {
            PDataStream.writeInt(0, os);
        } else {
            PDataStream.writeInt(arr.length, os);
            for (int i = 0; i < arr.length; i++) {
                PDataStream.writeInt(arr[i], os);
            }
        }
    }

    public static void writeBooleanArray(final boolean[] arr, final OutputStream os) throws IOException {
        // As with writeIntArray, null is written as count 0 and reads back as an empty array.
        if (arr == null) {
            PDataStream.writeInt(0, os);
        } else {
            PDataStream.writeInt(arr.length, os);
            for (int i = 0; i < arr.length; i++) {
                PDataStream.writeBoolean(arr[i], os);
            }
        }
    }

    public static int[] readIntArray(final InputStream is) throws IOException {
        // The leading count sizes the array. A negative count throws NegativeArraySizeException,
        // and a stream that ends early fails inside PDataStream.readInt.
        final int[] result = new int[PDataStream.readInt(is)];
        for (int i = 0; i < result.length; i++) {
            result[i] = PDataStream.readInt(is);
        }
        return result;
    }

    public static boolean[] readBooleanArray(final InputStream is) throws IOException {
        final boolean[] result = new boolean[PDataStream.readInt(is)];
        for (int i = 0; i < result.length; i++) {
            result[i] = PDataStream.readBoolean(is);
        }
        return result;
    }

    /**
     * A null list gives null, and a null element throws NullPointerException when it is unboxed.
     */
    public static int[] listToIntArr(final List<Integer> lInts) {
        if (lInts == null) {
            return null;
        }

        final int[] ints = new int[lInts.size()];
        final ListIterator<Integer> li = lInts.listIterator();
        int i = 0;
        while (li.hasNext()) {
            ints[i++] = li.next().intValue();
        }
        return ints;
    }

    /**
     * A null list gives null, and a null element throws NullPointerException on auto-unboxing.
     */
    public static boolean[] listToBooleanArr(final List<Boolean> lBooleans) {
        if (lBooleans == null) {
            return null;
        }

        final boolean[] booleans = new boolean[lBooleans.size()];
        final ListIterator<Boolean> li = lBooleans.listIterator();
        int i = 0;
        while (li.hasNext()) {
            booleans[i++] = li.next();
        }
        return booleans;
    }
    
    public static String clusterInfoString(final int clusterId, final int revision,
                                           final boolean isBase, final int profileId,
                                           final int manufacturerCode) {
        // Negative profile ids and manufacturer codes are printed in decimal, so -1 appears as
        // "-1". Non-negative values appear as unpadded hex, so profile 260 appears as "0x104".
        return new StringBuilder()
                    .append("Cluster with id ")
                    .append("0x").append(Integer.toHexString(clusterId))
                    .append(", revision ").append(revision)
                    .append(", hierarchy ").append(isBase ? "base" : "derived")
                    .append(", profile id ")
                    .append(profileId >= 0 ? ("0x" + Integer.toHexString(profileId)) : profileId)
                    .append(", manufacturer code ")
                    .append(manufacturerCode >= 0
                            ? ("0x" + Integer.toHexString(manufacturerCode))
                            : manufacturerCode)
                        .toString();
    }

    /**
     * Returns the maximum entry, so {2, 5, 3} gives 5. A null or empty array gives -1, which
     * callers treat as "no revision". An array whose entries are all below -1 also gives -1.
     */
    public static int latestRevision(final int[] revisions) {
        int latest = -1;
        if (revisions != null) {
            for(final int value : revisions) {
                if (latest < value) {
                    latest = value;
                }
            }
        }
        return latest;
    }
}
