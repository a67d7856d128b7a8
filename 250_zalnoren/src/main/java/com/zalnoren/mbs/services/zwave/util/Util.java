package com.zalnoren.mbs.services.zwave.util;

import com.zalnoren.mbs.impl.services.zwave.constants.CommandClasses;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.time.Time;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class contains different utility functions.
 *
 */
@LogSource(tags={"zwave.util"}, descriptions="Z-Wave API Utilities")
public class Util {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Util.class);
	
	/**
	* Constant for the 'SHA-1' hash algorithm name.
	*/
	public static final String HASH_ALGORITHM_NAME_SHA_1 = "SHA-1";
	
	/**
	* Constant for the 'UTF-8' character encoding name.
	*/
	public static final String CHARSET_NAME_UTF_8= "UTF-8";

	//for optimization
	private static Integer[] intCache;

	static {
		// Boxed values 0..261 are created once, so intValueOf returns the same instance for every
		// byte value plus a small margin above 255.
		intCache = new Integer[256 + 6];
		for (int i = 0; i < intCache.length; i++) {
			intCache[i] = new Integer(i);
		}
	}

	/**
	 * Return integer value for a given val
	 * @param val the value
	 * @return the integer value
	 */
	public static Integer intValueOf(int val) {
		// Values outside 0..261, including negatives, get a fresh Integer on every call, so
		// callers must compare with equals and not with ==.
		if(val >= 0 && val < intCache.length) {
			return intCache[val];
		}
		return new Integer(val);
	}

	/**
	 * Convert int array to List
	 * @param array int array
	 * @return list
	 */
	public static List<Integer> intArrayToListOfIntegers(int[] array) {
		if (array == null) {
			return null;
		}
		List<Integer> list = new ArrayList<Integer>(array.length);
		for (int i: array) {
			list.add(i);
		}
		return list;
	}
	
	/**
	 * Convert int array to Set
	 * @param array int array
	 * @return set
	 */
	public static Set<Integer> intArrayToSetOfIntegers(int[] array) {
		if(array == null) {
			return null;
		}
		
		Set<Integer> set = new HashSet<Integer>(array.length);
		for (int i: array) {
			set.add(i);
		}
		return set;
	}

	/**
	 * Returns the value as integer. If null, null is returned
	 * @param v the configuration property value
	 * @return the parsed integer, or null if the value is not a String or not a number
	 */
	public static Integer intValueOfConfigProp(Object v) {
		// Only String values are parsed; an Integer or any other type yields null, not its own
		// value.
		if(v == null || !(v instanceof String)) {
			return null;
		}
		
		try {
			// The trim lets property values with surrounding spaces parse; "0x1F" or an empty
			// string throw and so return null.
			return new Integer(((String)v).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Search for object in an array
	 * 
	 * @param array
	 * @param target
	 * @return true if target is found. False otherwise
	 */
	public static boolean contains(int[] array, int target){
		for(int i : array){
			if(i == target) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Prints data to stdout.
	 * @param b the data.
	 */
	public static void dump( byte[] b) {
		dump( b, -1);
	}

	/**
	 * Prints data to stdout.
	 * @param b the data.
	 * @param num how many bytes
	 */
	public static void dump( byte[] b, int num) {
		// A negative num prints the whole array; a num larger than b.length throws
		// ArrayIndexOutOfBoundsException.
		for( int i = 0; i < (num>-1?num:b.length); i++) {
			System.out.print(Integer.toHexString(b[i] & 0xFF) + " ");
		}
		System.out.println();
	}

	/**
	 * Create a string, representing the hex number of each byte of the data.
	 * @param b the data
	 * @return the string
	 */
	public static String toHexString( byte[] b) {
		return toHexString( b, 0, b.length);
	}

	/**
	 * Create a string, representing the hex number of each byte of the data.
	 * (Uses just the integer part of the array ent)
	 * @param b the data
	 * @return the string
	 */
	public static String toHexString( int[] b) {
		if(b == null || b.length <= 0){
			return "null";
		}
		return toHexString(b,0,b.length);
	}

	/**
	 * Create a string, representing the hex number of each byte of the data.
	 * @param b the data
	 * @param offset the offset from which to start
	 * @param num how many bytes
	 * @return the string
	 */
	public static String toHexString( int[] b, int offset, int num) {
		// Only the array is checked; offset and num are not, so offset + num beyond b.length
		// throws. Only the low byte of each int is printed, e.g. 0x1ff prints as 0xff.
		if(b == null || b.length <= 0){
			return "null";
		}

		StringBuffer sb = new StringBuffer( b.length * 2);
		for( int i = 0; i < num; i++) {
			sb.append("0x");
			sb.append( hexChar[(b[i+offset] & 0xf0) >>>  4]);
			sb.append( hexChar[ b[i+offset] & 0x0f]);
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * High level utility function to read integers. Int values are buzes, normally gained from a byte array received from the network.
	 * For example to read 2 byte signed integer, use
	 * <code>
	 *     int val = Util.readInt( byteArr, offset, 2);
	 * </code>
	 * Works only with at most 4 byte values
	 * @param source the source array
	 * @param offset offset in source array
	 * @param size number of bytes
	 * @return sign extended integer valued
	 */
	public static int readInt( byte[] source, int offset, int size) {
		// At most 4 bytes fit an int; a larger size would shift earlier bytes out of the result.
		if(source == null || size < 0 || offset < 0 || size > 4 || source.length < offset + size) {
			 String msg = "Incorrect input. Source: "
			 +(source != null ? source.getClass().getName() : "null")
			 +" offset: " +offset
			 +" size: "+size
			 +" source.length: "+(source != null ? source.length : 0)
			 +" offset + size: "+(offset + size);
			throw new IllegalArgumentException( msg);
		}
		int number = 0;
		int end = offset + size;
		for( int i = offset; i < end; i++) {
			// Bytes are read big-endian, e.g. {0x12, 0x34} gives 0x1234.
			number = (number << 8) | (source[i] & 0xff);
		}

		// Casting back to byte or short sign-extends, e.g. {0xff, 0xfe} with size 2 gives -2. A
		// 3-byte value is not sign-extended, so {0xff, 0xff, 0xff} gives 16777215.
		if( size == 1) {
			number = (byte) number;
		} else
			if( size == 2) {
			number = (short) number;
		}

		return number;
	}

	/**
	 * Returns true if two arrays of ints have equal elements in the same places.
	 * If both arrays are null they are considered equal as well
	 * @param a 1st array
	 * @param a2 2nd array
	 * @return true if equal, false otherwise
	 */
	public static boolean arrayEquals(int[] a, int[] a2) {
		return Arrays.equals(a, a2);
	}

	/**
	 * Returns true if the given array contains the given int.
	 * @param a - the array to search in
	 * @param i - the int to search for
	 * @return true if the int is in the array, false otherwise
	 */
	public static boolean arrayContains(int[] a, int i) {
		if (a == null ||a.length == 0) {
			return false;
		}
		int size = a.length;
		for(int k = 0; k < size; k++) {
			if (a[k] == i) {
				return true;
			}
		}
		return false;
	}

	static char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String toHexString( int val) {
		StringBuffer sb = new StringBuffer( 7);
		// Only the low 8 bits go into the hex digits, while the decimal in parentheses is the full
		// value, e.g. 300 gives "0x2c(300) ".
		sb.append( "0x"); sb.append( hexChar[(val & 0xf0) >>>  4]);
		sb.append( hexChar[ val & 0x0f]); sb.append( "(");
		sb.append( val); sb.append( ") ");
		return sb.toString();
	}

	public static String to4HexString(int val){
		StringBuffer sb = new StringBuffer( 7);
		// Only the low 16 bits are shown in hex.
		sb.append( "0x"); sb.append( hexChar[(val & 0xf000) >>>  12]);
		sb.append( hexChar[(val & 0x0f00) >>>  8]);
		sb.append( hexChar[(val & 0x00f0) >>>  4]);
		sb.append( hexChar[ val & 0x000f]); sb.append( "(");
		sb.append( val); sb.append( ") ");
		return sb.toString();
	}

	public static StringBuffer toHexString( int val, StringBuffer sb) {
		sb.append( "0x"); sb.append( hexChar[(val & 0xf0) >>>  4]);
		sb.append( hexChar[ val & 0x0f]); sb.append( "(");
		sb.append( val); sb.append( ") ");
		return sb;
	}

	public static String toHexString( byte[] b, int num) {
		return toHexString( b, 0, num);
	}

	public static String toHexString( byte[] b, int offset, int num) {
		if(b == null ){
			return "";
		}

		// A null array gives "", unlike the int[] overload, which gives "null". Offset and num are
		// not range-checked.
		StringBuffer sb = new StringBuffer( b.length * 2);
		for( int i = 0; i < num; i++) {
			sb.append( hexChar[(b[i+offset] & 0xf0) >>>  4]);
			sb.append( hexChar[ b[i+offset] & 0x0f]);
			sb.append(' ');
		}

		return sb.toString();
	}

	public static final char getHexChar(int idx) {
		return hexChar[idx];
	}

	/**
	 * XOR each of the elements.
	 * @param buf the buffer to take elements from.
	 * @param offset from which to start.
	 * @param len how many elements.
	 * @return the XOR of the selected elements.
	 */
	public static byte checksum( byte[] buf, int offset, int len) {
		// The XOR starts from 0xff, not 0, so an empty range returns (byte) 0xff. Each byte is
		// sign-extended before the XOR, but the final byte cast keeps only the low 8 bits, so the
		// result is unchanged.
		int ret = 0xff;
		for( int i = offset; i < (len + offset); i++) {
			ret ^= (buf[i]);
		}
		return( (byte) ret);
	}

	/**
	 * Reads the node capability description stored in a byte array into an array of integers.
	 * Each integer represents a command class supported from the node. This method works with arrays received with
	 * REQUEST_NODE_INFO, FUNC_ID_ZW_GET_NODE_PROTOCOL_INFO and FUNC_ID_ZW_CONTROLLER_CHANGE responses
	 * @param f the array that holds the information, obtained from the response of REQUEST_NODE_INFO or ZW_GET_CONTROLLER_CAPABILITIES
	 * @param len how many bytes are to be parsed.
	 * @param pos the starting position
	 * @param addCCBasicIfMissing a flag, indicating whether COMMAND_CLASS_BASIC
	 * should be added to the array with command classes if it is missing
	 * @return the capabilities array.
	 */
	public static int[] parseNodeClassInformation( byte[] f, int pos, int len, boolean addCCBasicIfMissing) {
		int[] cl = new int[len];
		boolean has20 = false;
		for( int i = 0; i < cl.length; i++) {
			cl[i] = f[i+pos] & 0xff;
			if( cl[i] == 0x20) {
				has20 = true;
			}
			// The 0xef byte separates supported from controlled classes. Everything from it onward
			// is dropped here and read by parseNodeControlledClassInformation.
			if( cl[i] == 0xef) {
				int[] tmp = new int[i];
				System.arraycopy( cl, 0, tmp, 0, i);
				cl = tmp;
				break;
			}
		}
		
		if( ! has20 && addCCBasicIfMissing) {
			for( int i = 0; i < cl.length; i++) {
			}

			// 0x20 is placed in front of the other classes when it was not in the input.
			int[] tmp = new int[cl.length + 1];
			tmp[0] = 0x20;
			System.arraycopy( cl, 0, tmp, 1, cl.length);
			cl = tmp;			
			
			for( int i = 0; i < cl.length; i++) {
			}
		}

		//order
		BitSet bs = new BitSet(cl.length);
		// The BitSet removes duplicates and sorts the values in ascending order.
		for( int i = 0; i < cl.length; i++) {
			bs.set(cl[i]);
		}

		int l = bs.cardinality();
		//0x00 is not counted as a command class
		if(l > 0 && bs.get(0)) {
			l--;
		}

		cl = new int[l];
		// The scan starts at 0x20, so set bits below 0x20 other than 0 are skipped. In that case
		// fewer than l set bits are found: nextSetBit returns -1, and the next nextSetBit(0) call
		// then returns bit 0, so bogus entries can appear.
		int cc = 0x20;
		for( int i = 0; i < l; i++) {
			cc = bs.nextSetBit(cc);
			cl[i] = cc;
			cc++;
		}


		return cl;
	}

	/**
	 * Reads the node capability description stored in a byte array into an array of integers.
	 * Each integer represents a command class controlled by the node. This method works with arrays received with
	 * REQUEST_NODE_INFO, FUNC_ID_ZW_GET_NODE_PROTOCOL_INFO and FUNC_ID_ZW_CONTROLLER_CHANGE responses
	 * @param f the array that holds the information, obtained from the response of REQUEST_NODE_INFO or ZW_GET_CONTROLLER_CAPABILITIES
	 * @param pos the starting position
	 * @param len how many bytes are to be parsed.
	 * @return the sorted controlled command classes, or null if there is no 0xEF mark.
	 */
	public static int[] parseNodeControlledClassInformation( byte[] f, int pos, int len) {
		int[] result = null;
		int[] cl = null;
		if(len > 0){
			cl = new int[len];
			// The scan runs backwards, so the last 0xef in the range is the separator. Without any
			// 0xef the result is null, and with len <= 0 it is also null.
			for( int i = cl.length-1; i > -1; i--) {
				cl[i] = f[i+pos] & 0xff;
				if( cl[i] == 0xef) {
					//find controlled part
					result = new int[cl.length-i-1];
					System.arraycopy(cl, i+1, result, 0, result.length);
					Arrays.sort(result);
					break;
				}
			}
		}
	 return result;
    }

	/**
	 * Convert a string, containing hex numbers to actual byte values. All bytes are > 0 and < 255
	 * @param params the strings
	 * @param i the first index
	 * @return the num found and converted
	 */
	public static byte[] hexStringToByteArray( String[] params, int i) {
		byte[] result = new byte[ params.length - i];
		for( int j = i; j < params.length; j++) {
			// parseInt accepts signed values and values above 255; the byte cast keeps only the
			// low 8 bits, e.g. "1ff" gives 0xff.
			result[j-i] = (byte) Integer.parseInt( params[j], 16);
		}
		return result;
	}

	// The wait takes at least millis and can overshoot by up to one step. An interrupt is
	// swallowed, and the thread keeps waiting.
	public static void waitFor( long millis, long step) {
		long time = Time.getTick() + millis;

		while( Time.getTick() < time) {
			try {
				Thread.sleep( step);
			} catch( InterruptedException e) {
			}
		}
	}

	public static String printBits( byte[] params) {
		if( null == params || params.length == 0) {
			return "";
		}
		StringBuffer buff = new StringBuffer();
		for( int i = 0; i < params.length; i ++) {
			for( int j = 7; j >= 0; j --) {
				int currentBit = params[ i] & ( 1 << j);
				currentBit = currentBit != 0 ? 1 : 0;
				buff.append( currentBit);
			}
			buff.append( " ");
		}

		return buff.toString();
	}

	public static BitSet byteArrayToBitSet( byte[] data, int start, int end, int startPosInSet) {
		// The size is only an initial capacity; BitSet grows as needed. Bits are stored least
		// significant first, starting at startPosInSet.
		BitSet bs = new BitSet( end * 8);
		int j = startPosInSet;
		// for each byte
		for( int i = start; i < end; i++) {
			byte m = data[i];
			// for each bit
			for( int mask = 1; mask <= 128; mask <<= 1) {
				boolean bit = (m & mask) != 0;
				bs.set( j++, bit);
			}
		}
		return bs;
	}

	public static final ArrayList<Integer> intArrayToList(int[] array) {
		if (array == null) {
			return null;
		}
		ArrayList<Integer> result = new ArrayList<Integer>(array.length);
		for (int i = 0; i < array.length; i++) {
			result.add(Integer.valueOf(array[i]));
		}
		return result;
	}

	/**
	 * Convert the first len bits of the set to a byte array.
	 * @param set the bits
	 * @param len number of bits to convert
	 * @return the bytes, least significant bit first
	 */
	public static byte[] bitSetToByteArray(BitSet set, int len) {
		// The result length rounds len up to whole bytes, e.g. len 10 gives 2 bytes. Bits past len
		// in the last byte are read from the set, not zeroed.
		byte[] result = new byte[len / 8 + (len % 8 > 0 ? 1 : 0)];
		int j = 0;
		int i = 0;
		while(i < len) {
			int v = (set.get(i++) ? 1 : 0) | 
			        (set.get(i++) ? 1 : 0) << 1 | 
			        (set.get(i++) ? 1 : 0) << 2 | 
			        (set.get(i++) ? 1 : 0) << 3 | 
			        (set.get(i++) ? 1 : 0) << 4 | 
			        (set.get(i++) ? 1 : 0) << 5 | 
			        (set.get(i++) ? 1 : 0) << 6 | 
			        (set.get(i++) ? 1 : 0) << 7;
			result[j++] = (byte) v;
		}
		return result;
	}

	/**
	 * Convert a bit set to array of positions
	 * @param set the bits
	 * @return the positions of the set bits in ascending order
	 */
	public static int[] bitSetToSetBitPositionsArray(BitSet set) {
		int[] result = new int[set.cardinality()];
		int j = 0;
		for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i+1)) {
			result[j++] = i;
		}
		return result;
	}



	// One CCITT step per input byte, most significant bit first. The returned crc can hold bits
	// above 16, so callers must mask it with 0xffff.
	public static int crc16ccitt(int crc, int poly,  byte b) {
		for( int mask = 0x80; mask != 0; mask>>=1) {
			boolean bit = (b & mask) != 0;
			boolean c15 = (crc & 0x8000) !=0;
			crc <<= 1;
			boolean newBit = bit ^ c15;
			if(newBit) {
				crc ^= poly;
			}
		}
		return crc;
	}

	/**
	 * Convert a byte array [data, pos, pos + len[, interpreting big-endian byte order, to a sign extended long
	 * @param data
	 * @param pos
	 * @param len 1, 2 or 4
	 * @return the value, if len is valid. 0 otherwise
	 *
	 */
	public static long getValue(byte[] data, int pos, int len) {
		long res = 0;
		switch(len) {
			case 1:
				// The casts sign-extend into the long, e.g. len 2 with {0x80, 0x00} gives -32768.
				// Any other len returns 0.
				res |= 0xff & data[pos];
				res = (byte) res;
				break;
			case 2:
				res |= (0xff & data[pos])<<8;
				res |=  0xff & data[pos+1];
				res = (short) res;
				break;
			case 4:
				res |= (0xff & data[pos])<<24;
				res |= (0xff & data[pos+1])<<16;
				res |= (0xff & data[pos+2])<<8;
				res |= 0xff & data[pos+3];
				res = (int) res;
				break;
			default:
				break;
		}

		return res;
	}

	/**
	 * Create a string, representing the hex number of each byte of the data.
	 * @param b the data
	 * @param offset the offset from which to start
	 * @return the string
	 */
	public static String toDescriptiveString( int[] b, int offset) {
		if(b == null || b.length <= 0){
			return "null";
		}

		StringBuffer sb = new StringBuffer( b.length * 2);
		// The loop runs from offset to the end of the array.
		for( int i = 0; i < b.length - offset; i++) {
			String cl = (String) CommandClasses.commandsClassesMap.get(new Integer(b[i+offset]));
			sb.append( cl != null ? "\"" + cl +"\"" : "0x" + hexChar[(b[i+offset] & 0xf0) >>>  4] + hexChar[ b[i+offset] & 0x0f]);
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * Removes all elements belonging to elementsToRemove from the initialElements. The initialElements array is not modified.
	 * @param initialElements - the array to be filtered.
	 * @param elementsToRemove - the elements to be removed from the array. If null, this filtration operation is neglected and initialElements is returned.
	 * @return the filtered array.
	 */
	public static final int[] removeElements(int[] initialElements, int[] elementsToRemove) {
		if(initialElements == null || elementsToRemove == null){
			return initialElements;
		}

		int[] filteredArray = new int[initialElements.length];
		int newSize = 0, currentElement;
		boolean isAlive = false;
		for(int i = 0; i < initialElements.length; i++) {
			currentElement = initialElements[i]; //we can operate on the initialElements' elements without spoling the array.
			isAlive = true;
			// Each element is compared linearly against the remove list, so the cost is O(n*m).
			// Duplicates in initialElements that are not removed are kept.
			for(int k = 0; elementsToRemove != null && k < elementsToRemove.length; k++) { //now let's check elementsToRemove
				if(currentElement == elementsToRemove[k]) {
					isAlive = false;
					break;
				}
			}
			if(isAlive) {
				filteredArray[newSize++] = currentElement; //we can increment (newSize), because the filteredArray has to contain the same amount of elements as initialArray.
			}
		}

		int[] result = new int[newSize];
		System.arraycopy(filteredArray, 0, result, 0, newSize);
		return result;
	}


	/**
	 * Adds elementsToAdd to the initialElements.
	 * @param initialElements - the array to which to add.
	 * @param elementsToAdd - the elements to add.
	 * @return theAdded.
	 */
	public static final int[] addElements(int[] initialElements, int[] elementsToAdd) {
		if( elementsToAdd == null || elementsToAdd.length == 0) {
			return initialElements;
		}

		int initLen = initialElements == null ? 0 : initialElements.length;
		int[] result = new int[initLen + elementsToAdd.length];
		if(initialElements != null) {
			System.arraycopy(initialElements, 0, result, 0, initLen);
		}

		for(int i = 0; elementsToAdd != null && i < elementsToAdd.length; i++) {
			// Only the initial elements are checked, so duplicates inside elementsToAdd are all
			// added.
			if(!Util.arrayContains(initialElements, elementsToAdd[i])) {
				result[initLen++] = elementsToAdd[i];
			}
		}

		//now cut the created array to it's actual size:
		int[] merged = new int[initLen];
		System.arraycopy(result, 0, merged, 0, initLen);
		return merged;
	}

	public static final int[] parseBitmask( byte[] bitmask) {
		return parseBitmask( 0, bitmask.length, bitmask, 0);
	}

	/**
	 * Translate a position mask (bitmask number) to a numbers 1-8 bits in bytes
	 * @param bitmask
	 * @return the translated numbers in array
	 */
	public static final int[] parseBitmask( int start, int length, byte[] bitmask) {
		return parseBitmask( start, length, bitmask, 0);
	}

	/**
	 * Translate a position mask (bitmask number) to a numbers 1-8 bits in bytes. Optinally provides incrementer for the value of each "1" bit.
	 * @param bitmask - the bit mask value to parse
	 * @param valueIncrement - an optional mask value incrementer
	 * @return - an array with values corresponding the bit mask "1" bits.
	 */
	public static final int[] parseBitmask( int startPos, int length, byte[] bitmask, int valueIncrement) {
		if(bitmask == null) {
			return null;
		}

		int[] tmp = new int[9*length];
		int indx = 0;
		// The loop treats length as an end index, not a count. Bit j of byte i maps to
		// (i-startPos)*8 + j + valueIncrement, e.g. byte 1, bit 2 gives 10 + valueIncrement.
		for( int i = startPos; i < length; i++) {
			for( int j = 0; j < 8; j++) { //all bits in bytes
				if(( bitmask[i] & (1 << j)) != 0) {
					tmp[indx++] = (i-startPos)*8 + j + valueIncrement;
				}
			}
		}

		int[] res = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
		return res;
	}

	/**
	 * Translate a byte consisted position mask to an array containing the positions of each "1" bit.
	 * @param bitmask
	 * @return the array
	 */
	 public static final int[] parseBitmaskSingle( byte bitmask) {
		int[] tmp = new int[9];
		int indx = 0;
		for( int j = 0; j < 8; j++) { //all bits in bytes
			if(( bitmask & (1 << j)) != 0) {
				tmp[indx++] = j;
			}
		}
		 int[] res = new int[indx];
		 System.arraycopy(tmp, 0, res, 0, indx);
		 return res;
	 }


	/**
	 * Returns an hexadecimal string representation of the given value padded with zeros from the left to the given length.
	 * This methods uses only numbers and lowercase letters.
	 * @param val - the value to get in hexadecimal.
	 * @param len - the length of the string - if it's less than needed, the higher digits are cut off.
	 * @return a string representation of the given value in hexadecimal notation.
	 */
	 public static final String toFixedLenHEXString(int val, int len) {
		int z = (int)'0';
		int a = (int)'W'; // 'W' + 10 == 'a'
		char n;
		StringBuffer buf = new StringBuffer(len);
		buf.setLength(len);
		while(len-- > 0) {
			n = (char)(val & 0xF);
			// Characters are filled from the right. Higher digits beyond len are cut off, and a
			// negative val pads with f.
			buf.setCharAt(len, (char) (n + (n < 10 ? z : a)));
			val >>>= 4;
		}
		return buf.toString();
	}
	
	public static final String getSHA1(String input) {
		final StringBuffer sb = new StringBuffer();
		MessageDigest digest = null;
		
		try {
			digest = MessageDigest.getInstance(HASH_ALGORITHM_NAME_SHA_1);
			final byte[] hash = digest.digest(input.getBytes(CHARSET_NAME_UTF_8));
			for (int i = 0; i < hash.length; i++) {
				// Hex digits are not zero-padded, so a byte below 0x10 gives one character and the
				// string length varies.
				sb.append(Integer.toHexString(hash[i] & 0xff).toUpperCase());
			}
			
		} catch (Exception e) {			
			// Any failure, including a null input, returns null.
			return null;
		}
		
		return sb.toString();
	}
	
	public static int[] toIntArr(List<Integer> ids) {
		if (ids == null) {
			return null;
		}
		
		final int[] ints = new int[ids.size()];
		int i = 0;
		for (int id : ids) {
			ints[i ++] = id;
		}
		// The result is sorted, so the input list's order is lost.
		Arrays.sort(ints);
		
		return ints;
	}
	
	public static int[] to5DigitIntArr(byte[] bytes, int from, int to) {
		if (bytes == null) {
			return null;
		}
		
		// Each int is built from a big-endian byte pair. An odd range drops the last byte.
		final int[] dsk = new int[(to - from) / 2];
		int j = from;
		for (int i = 0; i < dsk.length; i ++) {
			dsk[i] = ((bytes[j++]) & 0xFF) << 8;
			dsk[i] |= (bytes[j++]) & 0xFF;
		}
		
		return dsk;
	}
	
	public static byte[] from5DigitIntArr(int[] ints, int from, int to) {
		if (ints == null) {
			return null;
		}
		
		// The buffer is sized for the whole int array, not for from..to, so a partial range leaves
		// trailing zero bytes.
		final byte[] bytes = new byte[ints.length * 2];
		int j = 0;
		for (int i = from; i < to; i ++) {
			bytes[j++] = (byte) ((ints[i] >> 8) & 0xFF);
			bytes[j++] = (byte) (ints[i] & 0xFF);
		}
		
		return bytes;
	}
}
