// Stand-in for the DDS middleware API, not served: the sizes and alignments of the CDR primitive types.
package com.lornevex.dds.cdr;

/** Size and alignment, in bytes, of each CDR primitive type. */
public enum CdrPrimitiveType {
    BOOLEAN(1, 1), BYTE(1, 1), SHORT(2, 2), INT(4, 4), LONG(8, 8), FLOAT(4, 4), DOUBLE(8, 8), LONG_DOUBLE(16, 8);

    public final int size;
    public final int alignment;

    CdrPrimitiveType(int size, int alignment) {
        this.size = size;
        this.alignment = alignment;
    }
}
