package com.zalnoren.mbs.services.btle.utils;

/**
 * Bluetooth utilities class that includes GATT databases utility methods, Bluetooth uuids and addresses utilities methods 
 * Byte array data parsing utilities methods, etc.
 * 
 */
public final class BtUtils {
	
	/** Value format codes: the low 4 bits are the size in bytes. */
	public static final int FORMAT_UINT8 = 17;
	public static final int FORMAT_UINT16 = 18;
	public static final int FORMAT_UINT32 = 20;
	public static final int FORMAT_SINT16 = 34;
	public static final String BLUETOOTH_ADDRESS_PATTERN = "??:??:??:??:??:??";
	public static final String UUID16_PREFIX = "0000";
	public static final String UUID16_SUFFIX = "-0000-1000-8000-00805F9B34FB";

	private BtUtils() {

	}

	/**
	 * Strips the base UUID around a 16 bit UUID, so "0000180D-0000-1000-8000-00805F9B34FB" gives
	 * "180D"; the prefix check is case sensitive, the suffix check is not, and any other input
	 * comes back unchanged.
	 */
	public static String getShortUUID(String uuid){
		if((uuid != null) && (uuid.startsWith(UUID16_PREFIX)) && (uuid.toUpperCase().endsWith(UUID16_SUFFIX))){
			return uuid.substring(UUID16_PREFIX.length(), uuid.length()-UUID16_SUFFIX.length());
		}else{
			return uuid;
		}
	}
	
	/**
	 * Matches string to given pattern.
	 *
	 * @param s the string to match against given pattern.
	 * @param pattern the pattern
	 * @return <code>true</code> if the string matches the given pattern and
     * <code>false</code> otherwise.
	 */
	public static boolean matchPattern(String s, String pattern){
		// Only the first pattern.length() characters are checked, so a longer string with a
		// matching start also matches; a null pattern throws.
		if((s == null) || (s.length() < pattern.length())){
			return false;
		}else{
			for(int i = 0; i<pattern.length(); i++){
				char ch = pattern.charAt(i);
				if((ch != '?') && (ch != s.charAt(i))){
					return false;
				} 
			}
			return true;
		}	
	}
	
	/**
	 * Checks if the string matches the standard Bluetooth device address pattern.
	 * 
	 * @param str the string to check
	 * @return <code>true</code> if the string matches the Bluetooth address pattern and
     * <code>false</code> otherwise.
	 */
	public static boolean isDeviceAddress(String str){
		return matchPattern(str, BLUETOOTH_ADDRESS_PATTERN);
	}
	
	
	/**
	 * Convert an int value to GATT handle in its hexadecimal string representation. For example, if gatt handle has 
	 * int value 10 the method will return string value "0x000A".
	 *
	 * @param i the int value to convert to GATT handle.
	 * @return the GATT handle in its hexadecimal string representation.
	 */
	public static String intToGattHandle(int i){
		// Negative input gives eight hex digits after "0x" because every branch but the last is
		// taken by it.
		String s = Integer.toHexString(i).toUpperCase();
		
		//add leading zeros
		if(i < 0x10){ //0x000X
			return "0x000" + s;
		}else if(i < 0x100){ //0x00XX
			return "0x00" + s;
		}else if(i < 0x1000){ //0x0XXX
			return "0x0" + s;
		}else{ //0xXXXX
			return "0x" + s;
		}
	}
	
	/**
	 * Convert an int value to UUID-16 in its hexadecimal string representation. For example, if uuid-16 has int
	 * value of 10 the method will return string value "000A".
	 *
	 * @param uuid the uuid-16 integral value
	 */
	public static String intToUuid(int uuid){
		String s = Integer.toHexString(uuid).toUpperCase();
		
		//add leading zeros
		if(uuid < 0x10){ //000X
			return "000" + s;
		}else if(uuid < 0x100){ //00XX
			return "00" + s;
		}else if(uuid < 0x1000){ //0XXX
			return "0" + s;
		}else{ //XXXX
			return s;
		}
	}
	
	/**
	 * Parses an int value according to the specified format from the provided byte array starting wit the specified offset.
	 * 
	 * @param buf the byte array to parse the data from.
	 * @param format the format to use while parsing.
	 * @param offset the offset to start parsing from.
	 * @return the integral value parsed from the given byte array.
	 */
	public static int characteristicGetIntValue(byte[] buf, int format, int offset){
		int result;
		// The low 4 bits of the format code are its byte size, for example 0x12 (18) is 2 bytes
		// and 0x24 (36) is 4.
		int size = format & 0xF;
		
		if(buf == null){
			throw new IllegalArgumentException("buffer is null!");
		}
		// Checked before the switch so an unknown format with a small size still fails with the
		// format message, not an array index error.
		if((offset < 0) || (offset + size > buf.length)){
			throw new IllegalArgumentException("Invalid offset value:" + offset);
		}
		switch (format){
			case 17 : // uint8
				result = (buf[offset] & 0xFF);
			break;
			case 18 : // uint16
				result = parseInt16(buf[offset], buf[offset+1]);
			break;
			case 19 : // uint24
				result = parseInt24(buf[offset], buf[offset+1], buf[offset+2]);
			break;
			case 20 : // uint32
				result = parseInt32(buf[offset], buf[offset+1], buf[offset+2], buf[offset+3]);
			break;
			case 33 : // sint8
				result = signedValue((buf[offset] & 0xFF), 8);
			break;
			case 34 : // sint16
				result = signedValue(parseInt16(buf[offset], buf[offset+1]), 16);
			break;
			case 35 : // sint24
				result = signedValue(parseInt24(buf[offset], buf[offset+1], buf[offset+2]), 24);
			break;
			case 36 : // sint32
				result = signedValue(parseInt32(buf[offset], buf[offset+1], buf[offset+2], buf[offset+3]), 32);
			break;
			default : 
				throw new IllegalArgumentException("Invalid GattCharacteristic format:" + format);
		}
		return result;
	}
	
	/**
	 * Parses a long value according to the specified format from the provided byte array starting wit the specified offset.
	 * 
	 * @param buf the byte array to parse the data from.
	 * @param format the format to use while parsing.
	 * @param offset the offset to start parsing from.
	 * @return the long value parsed from the given byte array.
	 */
	public static long characteristicGetLongValue(byte[] buf, int format, int offset){
		long result;
		int size = format & 0xF;
		
		if(buf == null){
			throw new IllegalArgumentException("buffer is null!");
		}
		if((offset < 0) || (offset + size > buf.length)){
			throw new IllegalArgumentException("Invalid offset value:" + offset);
		}
		switch (format){
			case 20 : // uint32
				result = parseLong32(buf[offset], buf[offset+1], buf[offset+2], buf[offset+3]);
			break;
			default : 
				throw new IllegalArgumentException("Invalid GattCharacteristic format:" + format);
		}
		return result;
	}
	
	/**
	 * Bytes are little endian: b0 is the least significant.
	 */
	private static int parseInt16(byte b0, byte b1){
		return ((int)b0 & 0xFF) + (((int) b1 & 0xFF) << 8);
	}

	private static int parseInt24(byte b0, byte b1, byte b2){
		return ((int)b0 & 0xFF) + ((((int)b1 & 0xFF))<< 8) + ((((int)b2 & 0xFF)) << 16);
	}

	private static int parseInt32(byte b0, byte b1, byte b2, byte b3){
		return ((int)b0 & 0xFF) + ((((int)b1 & 0xFF))<< 8) + ((((int)b2 & 0xFF)) << 16) + ((((int)b3 & 0xFF)) << 24);
	}
	
	/**
	 * Built as a long so a uint32 above 0x7FFFFFFF stays positive, unlike parseInt32.
	 */
	private static long parseLong32(byte b0, byte b1, byte b2, byte b3){
		long retval = 0;
		retval |= ((long)b3 & 0xFF) << 24;
		retval |= ((long)b2 & 0xFF) << 16;
		retval |= ((long)b1 & 0xFF) << 8;
		retval |= ((long)b0 & 0xFF);
		
		return retval;
	}

	/**
	 * Turns a size bit two's complement value into a negative int when its top bit is set; 0xFF
	 * with size 8 gives -1.
	 */
	private static int signedValue(int v, int size){		
		if((v & (1<<(size-1))) != 0){ 
			//sign bit is set, MSB is "1"
			v =  -1 * ((1<<(size-1)) - (v & ((1<<(size-1)) - 1)));
		}
		return v;
	}
	
	/**
	 * Converts byte array data to its hexadecimal string representation.
	 *
	 * @param buf the byte array to convert to string.
	 * @return the hexadecimal string representation of the given byte array data.
	 */
	public static String bytesToHexstring(byte[] buf){
		if(buf == null){
			return null;
		}else{
			StringBuilder sb = new StringBuilder(buf.length * 2);
			for(int i = 0; i<buf.length; i++){
				int val = buf[i] & 0xFF;
				if(val < 0x10){
					sb.append('0'); //leading zero
				}
				sb.append(Integer.toHexString(val)); //current byte
			}
			
			return sb.toString();
		}	
	}
	
	/**
	 * Converts given string into byte array data.
	 *
	 * @param hexString the string to parse the array from.
	 * @return the byte array extracted from the given string.
	 */
	public static byte[] hexstringToBytes(String hexString){
		if(hexString == null){
			return null;
		}
		// An odd length gets a leading zero so "abc" parses as 0x0A, 0xBC; characters that are not
		// hex throw NumberFormatException.
		if((hexString.length() % 2) != 0){ //odd number of characters
			hexString = '0' + hexString; //add leading zero
		}
		hexString = hexString.toLowerCase(); //lowercase 
		
		byte[] buf = new byte[hexString.length() / 2];
		for(int i = 0; i<hexString.length() / 2; i++){
			//byte by byte
			String tmp = hexString.substring(i*2, i*2 + 2);
			int v = Integer.parseInt(tmp, 16);
			buf[i] = (byte) (v & 0xFF);
		}
		return buf;
	}
	
	/**
	 * Parses an float value according to the specified format from the provided byte array starting wit the specified offset.
	 * 
	 * @param buf the byte array to parse the data from.
	 * @param format the format to use while parsing.
	 * @param offset the offset to start parsing from.
	 * @return the float value parsed from the given byte array.
	 */
	public static float characteristicGetFloatValue(byte[] buf, int format, int offset){
		int size = format & 0xF;
		if(buf == null){
			throw new IllegalArgumentException("buffer is null!");
		}
		if((offset < 0) || (offset + size > buf.length)){
			throw new IllegalArgumentException("Invalid offset value:" + offset);
		}
		
		switch(format){
		case 52: // float32
			int floatValue =  BtUtils.parseInt32(buf[offset], buf[offset+1], buf[offset+2], buf[offset+3] );
			// The low 24 bits are a signed mantissa, and the top byte is a signed base
			// 10 exponent since the arithmetic shift keeps its sign.
			int intFloat = signedValue(floatValue & 0x00FFFFFF, 24);
			int expFloat = (floatValue & 0xFF000000) >> 24;
			return (float) (intFloat * Math.pow(10, expFloat));
		case 50: // float16
			int sFloatValue = BtUtils.parseInt16(buf[offset], buf[offset+1]);
			// The low 12 bits are a signed mantissa, and the top 4 bits are a signed exponent
			// from -8 to 7.
			int intSFloat = signedValue(sFloatValue & 0x0FFF, 12);
			int expSFloat = signedValue((sFloatValue & 0xF000) >> 12, 4);
			return (float) (intSFloat * Math.pow(10, expSFloat));
		default:
			throw new IllegalArgumentException("Invalid GattCharacteristic format:" + format);
		}
	}

	/**
	 * Converts an integer value to a byte array according to the specified format.
	 * @param value the integer value for conversion.
	 * @param format the format of result byte array data.
	 * @return the byte array data for given integer value and format.
	 */
	public static byte[] characteristicSetIntValue(int value, int format) {
		byte[] result = null;
		switch(format) {
		// Signed cases set value and then fall through to the matching unsigned case to write its
		// bytes.
		case 33: // sint8
			value = makeUnsigned(value, 8);
		case 17: // uint8
			result = new byte[1];
			result[0] = (byte)(value & 0xFF);
			break;
		case 34: // sint16
			value = makeUnsigned(value, 16);
		case 18: // uint16
			result = new byte[2];
			result[0] = (byte)(value & 0xFF);
			result[1] = (byte)((value >> 8) & 0xFF);
			break;
		case 35: // sint24
			value = makeUnsigned(value, 32);
		case 19: // uint24
			result = new byte[3];
			result[0] = (byte)(value & 0xFF);
			result[1] = (byte)((value >> 8) & 0xFF);
			result[2] = (byte)((value >> 16) & 0xFF);
			break;
		case 36: // sint32
			value = makeUnsigned(value, 32);
		case 20: // uint32
			result = new byte[4];
			result[0] = (byte)(value & 0xFF);
			result[1] = (byte)((value >> 8) & 0xFF);
			result[2] = (byte)((value >> 16) & 0xFF);
			result[3] = (byte)((value >> 24) & 0xFF);
			break;
		}
		return result;
	}

	/**
	 * Converts a long value to a byte array according to the specified format.
	 * @param value the long value for conversion.
	 * @param format the format of result byte array data.
	 * @return the byte array data for given long value and format.
	 */
	public static byte[] characteristicSetLongValue(long value, int format) {
		byte[] result = null;
		switch(format) {
		case 20: // uint32
			result = new byte[4];
			result[0] = (byte)(value & 0xFF);
			result[1] = (byte)((value >> 8) & 0xFF);
			result[2] = (byte)((value >> 16) & 0xFF);
			result[3] = (byte)((value >> 24) & 0xFF);
			break;
		}
		return result;
	}
	
	/**
	 * Dumps the Gatt characteristic properties encoded by the given integer value to a string.
	 * 
	 * @param props the integer value to parse and dump the operations from.
	 * @return the string value of operations encoded in the given integer value.
	 */
	public static String dumpCharProperties(int props) {
		// Letters are added in fixed order r, w, W, n, i, b, s, e no matter the bit order; no set
		// bits gives an empty string.
		String str = "";

		if ((props & 0x02) != 0) { // read
			str = str + (char)0x72; //r
		}
		
		if ((props & 0x08) != 0) { // write
			str = str + (char)0x77; //w
		}
		if ((props & 0x04) != 0) { // write without response
			str = str + (char)0x57; //W
		}
		if ((props & 0x10) != 0) { // notify
			str = str + (char)0x6E; //n
		}
		if ((props & 0x20) != 0) { // indicate
			str = str + (char)0x69; //i
		}
		if ((props & 0x01) != 0) { // broadcast
			str = str + (char)0x62; //b
		}
		if ((props & 0x40) != 0) { // signed write
			str = str + (char)0x73; //s
		}
		if ((props & 0x80) != 0) { // extended properties
			str = str + (char)0x65; //e
		}

		return str;
	}
	
	/**
	 * Keeps the low size-1 bits and sets the top bit for a negative value, so -1 with size 8 gives
	 * 0xFF; non-negative values pass unchanged.
	 */
	private static int makeUnsigned(int value, int size) {
		if(value < 0) {
			value =  (1<<(size-1)) + (value & ((1<<(size-1)) - 1));
		}
		return value;
	}

}
