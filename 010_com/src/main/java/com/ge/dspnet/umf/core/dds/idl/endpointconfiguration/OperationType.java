package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

import com.lornevex.dds.cdr.CdrHelper;
import com.lornevex.dds.infrastructure.Copyable;

/**
 * OperationType
 *
 * The operation an endpoint configuration message carries (IDL enum); its ordinals are the values
 * on the wire, in the order CREATE, UPDATE, DELETE, ERROR.
 */
public enum OperationType implements Copyable {
    /**
     * Ordinals are sent on the wire, so new members go only at the end. Reordering would change
     * the meaning of values already in use.
     */
    FCS_CREATE, FCS_UPDATE, FCS_DELETE, FCS_ERROR;

    /** @return the default value, the first member */
    public static OperationType create() {
        return FCS_CREATE;
    }

    /** @return the ordinals of all members, in declaration order */
    public static int[] getOrdinals() {
        // Since ordinals run from 0 without gaps, the result is {0, 1, 2, 3}.
        int[] ordinals = new int[values().length];
        for (OperationType t : values()) {
            ordinals[t.ordinal()] = t.ordinal();
        }
        return ordinals;
    }

    /** @return the member with that ordinal */
    public static OperationType valueOf(int ordinal) {
        // Anything outside 0 to 3 throws, for example valueOf(4) or valueOf(-1).
        if (ordinal < 0 || ordinal >= values().length) {
            throw new IllegalArgumentException("no OperationType with ordinal " + ordinal);
        }
        return values()[ordinal];
    }

    /** Enum values are immutable, so the copy is the source value itself. */
    public Object copy_from(Object src) {
        return src;
    }

    public String toString(String desc, int indent) {
        StringBuffer strBuffer = new StringBuffer();
        CdrHelper.printIndent(strBuffer, indent);
        // A null desc prints the member name alone; "op" gives "op: FCS_UPDATE".
        if (desc != null) {
            strBuffer.append(desc).append(": ");
        }
        strBuffer.append(this).append("\n");
        return strBuffer.toString();
    }
}
