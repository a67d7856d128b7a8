// Stand-in for the DDS middleware API, not served: reads arrays of wide characters.
package com.lornevex.dds.infrastructure;

import com.lornevex.dds.cdr.CdrObjectInput;

import java.io.IOException;

/** Wide characters, four bytes each on the wire. */
public class WcharSeq {
    public static void readWcharArray(char[] value, CdrObjectInput in, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            value[i] = (char) in.readInt();
        }
    }
}
