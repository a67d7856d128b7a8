// Stand-in for the DDS middleware API, not served: the 4-byte header of CDR data.
package com.lornevex.dds.cdr;

/** The encapsulation header of CDR data: kind (byte order) and options. */
public class CdrEncapsulation {
    /** Big-endian CDR, the native order of Java. */
    public static final short CDR_ENCAPSULATION_ID_CDR_NATIVE = 0;

    public final short kind;
    public final short options;

    public CdrEncapsulation(short kind, short options) {
        this.kind = kind;
        this.options = options;
    }
}
