// Stand-in for the DDS middleware API, not served: reads arrays of wide strings.
package com.lornevex.dds.infrastructure;

import com.lornevex.dds.cdr.CdrObjectInput;

import java.io.IOException;

/** Wide strings. */
public class WstringSeq {
    public static void readWstringArray(String[] value, CdrObjectInput in, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            value[i] = in.readWstring();
        }
    }
}
