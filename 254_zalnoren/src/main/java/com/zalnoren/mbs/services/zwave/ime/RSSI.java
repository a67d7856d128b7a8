/*
 * Reads RSSI values from a byte array: the constructor copies the TOTAL_HOPS bytes after the given
 * index into an unmodifiable list of unsigned values. The constants declared here use the same
 * unsigned 0 to 255 form, so a hop value can be compared with them directly, with no sign
 * conversion.
 */
package com.zalnoren.mbs.services.zwave.ime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents RSSI(reception signal strength indicator) of IME.
 * 
 */
public final class RSSI {

    // Some RSSI defines
    public static final int RSSI_NOT_AVAILABLE = 0x7F;
    /**
     * 0x7E and 0x7D stay positive even as signed bytes, and they differ from every dBm constant
     * below, which all lie between 0xA2 and 0xE0.
     */
    public static final int RSSI_MAX_POWER_SATURATED = 0x7E;
    public static final int RSSI_BELOW_SENSITIVITY = 0x7D;
    /**
     * Each constant is the unsigned form of a signed byte: 0xE0 is 224, which as a signed byte is
     * -32, matching its name, and each later constant is one less.
     */
    public static final int DBM_MUNIS_32 = 0xE0;
    public static final int DBM_MUNIS_33 = 0xDF;
    public static final int DBM_MUNIS_34 = 0xDE;
    public static final int DBM_MUNIS_35 = 0xDD;
    public static final int DBM_MUNIS_36 = 0xDC;
    public static final int DBM_MUNIS_37 = 0xDB;
    public static final int DBM_MUNIS_38 = 0xDA;
    public static final int DBM_MUNIS_39 = 0xD9;
    public static final int DBM_MUNIS_40 = 0xD8;
    public static final int DBM_MUNIS_41 = 0xD7;
    public static final int DBM_MUNIS_42 = 0xD6;
    public static final int DBM_MUNIS_43 = 0xD5;
    public static final int DBM_MUNIS_44 = 0xD4;
    public static final int DBM_MUNIS_45 = 0xD3;
    public static final int DBM_MUNIS_46 = 0xD2;
    public static final int DBM_MUNIS_47 = 0xD1;
    public static final int DBM_MUNIS_48 = 0xD0;
    public static final int DBM_MUNIS_49 = 0xCF;
    public static final int DBM_MUNIS_50 = 0xCE;
    public static final int DBM_MUNIS_51 = 0xCD;
    public static final int DBM_MUNIS_52 = 0xCC;
    public static final int DBM_MUNIS_53 = 0xCB;
    public static final int DBM_MUNIS_54 = 0xCA;
    public static final int DBM_MUNIS_55 = 0xC9;
    public static final int DBM_MUNIS_56 = 0xC8;
    public static final int DBM_MUNIS_57 = 0xC7;
    public static final int DBM_MUNIS_58 = 0xC6;
    public static final int DBM_MUNIS_59 = 0xC5;
    public static final int DBM_MUNIS_60 = 0xC4;
    public static final int DBM_MUNIS_61 = 0xC3;
    public static final int DBM_MUNIS_62 = 0xC2;
    public static final int DBM_MUNIS_63 = 0xC1;
    public static final int DBM_MUNIS_64 = 0xC0;
    public static final int DBM_MUNIS_65 = 0xBF;
    public static final int DBM_MUNIS_66 = 0xBE;
    public static final int DBM_MUNIS_67 = 0xBD;
    public static final int DBM_MUNIS_68 = 0xBC;
    public static final int DBM_MUNIS_69 = 0xBB;
    public static final int DBM_MUNIS_70 = 0xBA;
    public static final int DBM_MUNIS_71 = 0xB9;
    public static final int DBM_MUNIS_72 = 0xB8;
    public static final int DBM_MUNIS_73 = 0xB7;
    public static final int DBM_MUNIS_74 = 0xB6;
    public static final int DBM_MUNIS_75 = 0xB5;
    public static final int DBM_MUNIS_76 = 0xB4;
    public static final int DBM_MUNIS_77 = 0xB3;
    public static final int DBM_MUNIS_78 = 0xB2;
    public static final int DBM_MUNIS_79 = 0xB1;
    public static final int DBM_MUNIS_80 = 0xB0;
    public static final int DBM_MUNIS_81 = 0xAF;
    public static final int DBM_MUNIS_82 = 0xAE;
    public static final int DBM_MUNIS_83 = 0xAD;
    public static final int DBM_MUNIS_84 = 0xAC;
    public static final int DBM_MUNIS_85 = 0xAB;
    public static final int DBM_MUNIS_86 = 0xAA;
    public static final int DBM_MUNIS_87 = 0xA9;
    public static final int DBM_MUNIS_88 = 0xA8;
    public static final int DBM_MUNIS_89 = 0xA7;
    public static final int DBM_MUNIS_90 = 0xA6;
    public static final int DBM_MUNIS_91 = 0xA5;
    public static final int DBM_MUNIS_92 = 0xA4;
    public static final int DBM_MUNIS_93 = 0xA3;
    public static final int DBM_MUNIS_94 = 0xA2;

    /**
     * The number of last hops.
     */
    public static final int TOTAL_HOPS = 5;
    /**
     * Holds exactly TOTAL_HOPS values, each 0 to 255, in the order their bytes appear in the
     * array.
     */
    public final List<Integer> rssiHops;

    /**
     * The byte at index itself is not read. The array must hold at least index plus six bytes, or
     * the reads throw ArrayIndexOutOfBoundsException.
     */
    public RSSI(final byte[] array, final int index) {
        final List<Integer> rssi = new ArrayList<Integer>();
        // Runs from index+1 while below index+1+TOTAL_HOPS, so it makes exactly five passes; with
        // index 3 it reads array[4] through array[8].
        for (int i = (index + 1); i < (TOTAL_HOPS + (index + 1)); i++) {
            // Masking keeps the byte unsigned, so a stored 0xE0 becomes 224 and equals
            // DBM_MUNIS_32 instead of reading as -32.
            rssi.add(array[i] & 0xFF);
        }
        this.rssiHops = Collections.unmodifiableList(rssi);
    }

    @Override
    public String toString() {
        return "RSSI{" + // NON-NLS
                "rssiHops=" + rssiHops + // NON-NLS
                '}';
    }

}
