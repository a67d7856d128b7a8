// Stand-in for the DDS middleware API, not served: a sequence of short values, read and written as CDR.
package com.lornevex.dds.infrastructure;

import com.lornevex.dds.cdr.CdrObjectInput;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/** A sequence of short values; on the wire a length followed by the values. */
public class ShortSeq extends ArrayList<Short> implements Externalizable {
    private static final long serialVersionUID = 1L;

    /** Reads length values into the array. */
    public static void readShortArray(short[] value, CdrObjectInput in, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            value[i] = in.readShort();
        }
    }

    public void readExternal(ObjectInput in) throws IOException {
        clear();
        int length = in.readInt();
        for (int i = 0; i < length; i++) {
            add(in.readShort());
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(size());
        for (Short v : this) {
            out.writeShort(v);
        }
    }
}
