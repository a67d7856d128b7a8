/*
 * Static helpers for converting device data to and from text. They handle UTF-8 strings,
 * colon-separated Bluetooth addresses and six raw bytes, and a printable list of service UUIDs for
 * logs. Address parsing first checks the shape of the text with matchPattern and only then parses
 * each hex pair.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.utils;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {


    static final Logger LOG = LoggerFactory.getLogger(Utils.class);

    /**
     * Each ? matches any character, the colons are compared literally, and only the first 17
     * characters of the input are checked.
     */
    private static final String BLUETOOTH_ADDRESS_PATTERN = "??:??:??:??:??:??";

    public static byte[] UTF8StringToBytes(String s){
        if(s == null){
            return new byte[0];
        }
        byte[] value = null;
        try {
            value = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }

    public static String bytesToUTF8String(byte[] b){
        if(b == null){
            return "";
        }
        try {
            String tmp = new String(b, "UTF-8");
            // The text is cut at the first NUL character, so bytes a, b, 0, c, d give "ab".
            // Zero-padded fixed-size fields therefore read as their content.
            int index = tmp.indexOf(0);
            if(index != -1){
                tmp = tmp.substring(0,index);
            }
            return tmp;
        } catch (UnsupportedEncodingException e) {
        }
        return "";
    }

    public static String bytesToBtAddress(byte[] b){
        if(b == null || b.length != 6){
            throw new IllegalArgumentException("Wrong value! : " + (b == null ? "byte array is null" : "byte array size is "+b.length));
        }
        StringBuilder sb = new StringBuilder();
        for(int i = 0 ; i < b.length ; i++){
            if(i != 0){
                sb.append(":");
            }
            int val = b[i] & 0xFF;
            // toHexString drops leading zeros and uses lowercase, so 0x0A becomes "a" and is
            // padded here to "0a".
            if (val < 16){
                sb.append('0');
            }
            sb.append(Integer.toHexString(val));
        }
        return sb.toString();
    }

    public static byte[] btAddressToBytes(String s){
        if(!matchPattern(s, BLUETOOTH_ADDRESS_PATTERN))
        {
            throw new IllegalArgumentException("Wrong address format! : "+s);
        }

        byte[] res = new byte[6];
        try{
            for(int i=0;i<res.length;i++){
                // Each pair plus its colon takes three characters, so pair i starts at i*3; for
                // example i=2 reads characters 6 and 7. FF parses to 255, and the byte cast stores
                // -1.
                String t = s.substring(i*3,i*3+2);
                byte val = (byte) Integer.parseInt(t,16);
                res[i] = val;
            }
        } catch(NumberFormatException ne){
            throw new NumberFormatException("Can't parse hex string ["+s+"]");
        }
        return res;
    }

    private static boolean matchPattern(String str, String pattern){
        if(str == null || str.length() < pattern.length())
        {
            LOG.debug("[matchPattern] Failed! shorter than pattern.");
            return false;
        }
        // compare char by char
        for(int i=0;i<pattern.length();i++){
            char ch = pattern.charAt(i);
            if(ch != '?'){
                if(ch != str.charAt(i)){
                    LOG.debug("[matchPattern] Failed! Mismatch at index: {}, PATTERN:'{}'",i,pattern);
                    return false; 
                }
            }
        }
        return true;
    }

    public static String dumpServiceUUIDs(String[] uuids){
        StringBuilder sb = new StringBuilder(100);
        for(String nextUUID : uuids){
            // Each UUID goes on its own tab-indented line with a 0x prefix, and an empty array
            // gives an empty string.
            sb.append("\n\tService UUID: 0x"+nextUUID);
        }
        return sb.toString();
    }


}
