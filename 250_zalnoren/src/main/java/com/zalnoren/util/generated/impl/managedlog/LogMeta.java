package com.zalnoren.util.generated.impl.managedlog;

import java.util.HashMap;

/**
 * Source and tag names and tag descriptions used by the managed log.
 */
public class LogMeta {

    /**
     * Keyed by fully qualified class name; each value lists the class simple name followed by its
     * method names.
     */
    public static final HashMap<String, String[]> class2names = new HashMap<String, String[]>();
    /**
     * Maps a tag name to its readable description.
     */
    public static final HashMap<String, String> tag2desc = new HashMap<String, String>();
    
    /**
     * Public, mutable static maps filled once at class load; HashMap is not synchronized, so any
     * later writes need outside coordination.
     */
    public static final HashMap<String, String[]> class2tags = new HashMap<String, String[]>();
    
    static {
        // names
        String[] nameArr = new String[] {"Util","addElements","arrayContains","arrayEquals","bitSetToByteArray","bitSetToSetBitPositionsArray","byteArrayToBitSet","checksum","contains","crc16ccitt","dump","from5DigitIntArr","getHexChar","getSHA1","getValue","hexStringToByteArray","intArrayToList","intArrayToListOfIntegers","intArrayToSetOfIntegers","intValueOf","intValueOfConfigProp","parseBitmask","parseBitmaskSingle","parseNodeClassInformation","parseNodeControlledClassInformation","printBits","readInt","removeElements","to4HexString","to5DigitIntArr","toDescriptiveString","toFixedLenHEXString","toHexString","toIntArr","waitFor"};
        // The key must match the source class name exactly, or lookups for that class find
        // nothing.
        class2names.put("com.zalnoren.mbs.services.zwave.util.Util",nameArr);
        

        // descriptions
        tag2desc.put("zwave.util","Z-Wave API Utilities");
        

        // tags
        nameArr = new String[] {"Util","addElements","arrayContains","arrayEquals","bitSetToByteArray","bitSetToSetBitPositionsArray","byteArrayToBitSet","checksum","contains","crc16ccitt","dump","from5DigitIntArr","getHexChar","getSHA1","getValue","hexStringToByteArray","intArrayToList","intArrayToListOfIntegers","intArrayToSetOfIntegers","intValueOf","intValueOfConfigProp","parseBitmask","parseBitmaskSingle","parseNodeClassInformation","parseNodeControlledClassInformation","printBits","readInt","removeElements","to4HexString","to5DigitIntArr","toDescriptiveString","toFixedLenHEXString","toHexString","toIntArr","waitFor"};
        // The tags are a fresh array with the same contents as the names list, so changing one
        // array does not change the other.
        class2tags.put("com.zalnoren.mbs.services.zwave.util.Util",nameArr);
        
    }
    
}
