package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.utils;

public class BitUtils {

    public static enum Endianness {

        /**
         * Little-endian, in which the least significant value in the sequence is
         * stored first (at the lowest storage address).
         */        
        LITTLE,
        /**
         * Big-endian, in which the most significant value in the sequence is stored at
         * the lowest storage address.
         */
        BIG
    };  

    /**
     * Set a specific bit in the target byte.
     * @param target the target byte containing the bit.
     * @param position the position of the bit within the target byte.
     * @return target the modified target byte.
     */
    public static byte setBit(byte target, int position) {
        // Only positions 0 to 7 exist in a byte; larger shifts would set bits that the cast to
        // byte drops silently.
        if ((position < 0) || (position >= 8)) {
            throw new IndexOutOfBoundsException("The specified bit position is outside of the valid boundaries 0 to 7.");
        }
        // Example: target 0x01, position 3 gives 0x09.
        target = (byte) (target | (1 << position));
        return target;
    }

    /**
     * Quite opposite to the setBit() method.
     */
    public static byte unsetBit(byte target, int position) {
        if ((position < 0) || (position >= 8)) {
            throw new IndexOutOfBoundsException("The specified bit position is outside of the valid boundaries 0 to 7.");
        }
        // Example: target 0x0F, position 0 gives 0x0E.
        target = (byte) (target & ~(1 << position));
        return target;
    }

    /**
     * Set a specific bit in the target byte in an array of bytes.
     * @param data the target array of bytes.
     * @param bytePosition the position of the target byte.
     * @param bitPosition the position of the bit within the target byte.
     * @return data the modified array of bytes.
     */
    public static byte[] setBit(byte[] data, int bytePosition, int bitPosition) { 
        // The array is changed in place and also returned for chaining.
        if ((bytePosition < 0) || (bytePosition >= data.length)) {
            throw new IndexOutOfBoundsException("The specified byte position is outside of the array boundaries.");
        }
        data[bytePosition] = setBit(data[bytePosition], bitPosition);  
         return data;
    }

    /**
     * Quite opposite to the setBit() method.
     */  
    public static byte[] unsetBit(byte[] data, int bytePosition, int bitPosition) { 
        if ((bytePosition < 0) || (bytePosition >= data.length)) {
            throw new IndexOutOfBoundsException("The specified byte position is outside of the array boundaries.");
        }
        data[bytePosition] = unsetBit(data[bytePosition], bitPosition);  
         return data;
    }

    /**
     * Writes value into one bit, leaving the other seven bits of that byte as they were.
     */
    public static byte[] setBoolean(byte[] data, int bytePosition, int bitPosition, boolean value) { 
        return value ? setBit(data, bytePosition, bitPosition) : unsetBit(data, bytePosition, bitPosition);
    }   

    /**
     * Method to extract integer value from byte[] according to the supplied format.
     * @param buf buffer containing the value.
     * @param endianness to be used.
     * @param format of the data we want to extract.
     * @param offset the start offset of the data in the buffer.
     * @return the extracted data as an integer.
     */
    public static int characteristicGetIntValue(byte[] buf, Endianness endianness, int format, int offset) {
        // The lower nibble of the format holds the value size in bytes
        int formatSize = format & 0x0f;   

        // The size check runs before the switch, so an unknown format with a small nibble can
        // still pass it and is rejected by the default branch instead.
        if (buf == null) {    
            throw new IllegalArgumentException("buffer is null!");
        }
        else if ((offset < 0) || ((offset + formatSize) > buf.length)) {
            throw new IllegalArgumentException("Invalid offset value:" + offset);
        }

        // Formats 17 to 20 are unsigned and 33 to 36 signed, with sizes 1 to 4 bytes taken from
        // the low nibble.
        switch (format) {
            case 17:
                return buf[offset] & 0xFF;

            case 18:
                return parseInt16(endianness, buf[offset], buf[offset + 1]);

            case 19:
                return parseInt24(endianness, buf[offset], buf[offset + 1], buf[offset + 2]);

            case 20:
                // A 4-byte unsigned value above 0x7FFFFFFF does not fit an int and comes back
                // negative.
                return parseInt32(endianness, buf[offset], buf[offset + 1], buf[offset + 2], buf[offset + 3]);

            case 33:
                return signedValue(buf[offset] & 0xFF, 8);

            case 34:
                return signedValue(parseInt16(endianness, buf[offset], buf[offset + 1]), 16);

            case 35:
                return signedValue(parseInt24(endianness, buf[offset], buf[offset + 1], buf[offset + 2]), 24);

            case 36:
                return signedValue(parseInt32(endianness, buf[offset], buf[offset + 1], buf[offset + 2], buf[offset + 3]), 32);  

            default:
                throw new IllegalArgumentException("Invalid GattCharacteristic format:" + format);
        }
    }

    // Method to set the specified byte to true/false according to the boolean
    // value. The index represents the position of the bit.
    public static final byte setUnset(boolean enable, byte target, int index) {
        return enable ? setBit(target, index) : unsetBit(target, index);
    }

    private static int parseInt16(Endianness endianness, byte b0, byte b1) {
        // BIG treats b0 as the high byte: bytes 0x12, 0x34 give 0x1234 big-endian and 0x3412
        // little-endian.
        return (endianness == Endianness.BIG) ? ((b1 & 0xFF) + ((b0 & 0xFF) << 8)) : ((b0 & 0xFF) + ((b1 & 0xFF) << 8));
    }

    private static int parseInt24(Endianness endianness, byte b0, byte b1, byte b2) {
        return (endianness == Endianness.BIG) ? ((b2 & 0xFF) + ((b1 & 0xFF) << 8) + ((b0 & 0xFF) << 16)) : ((b0 & 0xFF) + ((b1 & 0xFF) << 8) + ((b2 & 0xFF) << 16));
    }

    private static int parseInt32(Endianness endianness, byte b0, byte b1, byte b2, byte b3) {
        return (endianness == Endianness.BIG) ? ((b3 & 0xFF) + ((b2 & 0xFF) << 8) + ((b1 & 0xFF) << 16) + ((b0 & 0xFF) << 24)) : 
                                                ((b0 & 0xFF) + ((b1 & 0xFF) << 8) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 24));
    }

    /**
     * Two's-complement sign extension from the given width. Example for 8 bits: 0xFF gives -(128 -
     * 127) = -1, and 0x80 gives -128.
     */
    private static int signedValue(int value, int bits) {
        if ((value & (1 << (bits - 1))) != 0) {
            value = -1 * ((1 << (bits - 1)) - (value & ((1 << (bits - 1)) - 1)));
        }

        return value;
    }

}
