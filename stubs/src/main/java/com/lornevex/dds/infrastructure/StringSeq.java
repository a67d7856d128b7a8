// Stand-in for the DDS middleware API, not served: a sequence of strings, read as CDR.
package com.lornevex.dds.infrastructure;

import com.lornevex.dds.cdr.CdrObjectInput;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;

/** A sequence of strings. */
public class StringSeq extends ArrayList<String> implements Externalizable {
    private static final long serialVersionUID = 1L;

    public StringSeq() { }

    public StringSeq(Collection<String> elements) { super(elements); }

    /** Sets how many strings the sequence holds at most; strings past it are dropped. */
    public void setMaximum(int maximum) {
        while (size() > maximum) {
            remove(size() - 1);
        }
    }

    public static void readStringArray(String[] value, CdrObjectInput in, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            value[i] = in.readString();
        }
    }

    public void readExternal(ObjectInput in) throws IOException {
        clear();
        int length = in.readInt();
        for (int i = 0; i < length; i++) {
            add(((CdrObjectInput) in).readString());
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(size());
        for (String s : this) {
            out.writeUTF(s);
        }
    }
}
