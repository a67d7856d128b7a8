package com.zalnoren.mbs.services.zwave.provisioning;

import java.util.Arrays;

/**
 * Class represents UUID in an QR-code structure.
 * 
 *
 */
public final class UUID16 extends InformationType {
    /**
     * UUID (32 hex characters)
     */
    public static final int PRESENTATION_FORMAT_32_HEX = 0x00;
    /**
     * UUID (16 ASCII characters)
     */
    public static final int PRESENTATION_FORMAT_16_ASCII = 0x01;
    /**
     * Manufacturer Specific data of the Serial Number (32 HEX)
     */
    public static final int PRESENTATION_FORMAT_SN_32_HEX = 0x02;
    /**
     * Manufacturer Specific data of the Serial Number (16 ASCII)
     */
    public static final int PRESENTATION_FORMAT_SN_16_ASCII = 0x03;
    /**
     * UUID with a Manufacturer Specific format (32 HEX)
     */
    public static final int PRESENTATION_FORMAT_UUID_32_HEX = 0x04;
    /**
     * UUID with a Manufacturer Specific format (16 ASCII)
     */
    public static final int PRESENTATION_FORMAT_UUID16_ASCII = 0x05;
    /**
     * RFC 4122
     */
    public static final int PRESENTATION_FORMAT_RFC4122 = 0x06;
    /**
     * The UUID16 information type.
     */
    public static final int UUID16_INFORMATION_TYPE = 0x03;

    /**
     * A array, contains the UUID value.
     */
    private final byte[] uuid;
    /**
     * Specifies the data format of the UUID;
     */
    private final int presentationFormat;

    /**
     * Length counts the presentation-format byte plus the UUID bytes, so a 16-byte UUID gives 17.
     * The array is kept by reference, not copied.
     */
    public UUID16(int presentationFormat, byte[] uuid) {
        super(UUID16_INFORMATION_TYPE, uuid.length + 1);
        this.uuid = uuid;
        this.presentationFormat = presentationFormat;
    }

    /**
     * Parses from array[offset]: one unsigned length byte, one presentation-format byte, then the
     * UUID bytes. The array must hold offset + 1 + length bytes, or arraycopy throws.
     */
    public UUID16(byte[] array, int offset) {
        // Masking with 0xFF reads the byte as unsigned, so 0x90 becomes 144, not -112.
        super(UUID16_INFORMATION_TYPE, array[offset] & 0xFF);

        // The buffer is sized from the length read at offset, less the presentation-format byte.
        uuid = new byte[length - 1];
        this.presentationFormat = array[offset + 1] & 0xFF;
        System.arraycopy(array, offset + 2, uuid, 0, length - 1);
    }

    public int getPresentationFormat() {

        return presentationFormat;
    }

    /**
     * Returns the internal array, so changes made by the caller show up in this object.
     */
    public byte[] getUUID() {

        return uuid;
    }

    @Override
    public byte[] toByteArray() {

        byte[] result = new byte[3 + uuid.length];
        int len = uuid.length + 1;
        result[0] = UUID16_INFORMATION_TYPE;
        result[1] = (byte) len;
        result[2] = (byte) presentationFormat;
        System.arraycopy(uuid, 0, result, 3, uuid.length);
        return result;
    }

    @Override
    public boolean isCritical() {

        return false;
    }

    @Override
    public String toString() {
        return "UUID16{" + "presentationFormat=" + presentationFormat + ", uuid=" + Arrays.toString(uuid) + '}';
    }
}
