// Stand-in for the DDS middleware API, not served: reads arrays of long doubles.
package com.lornevex.dds.infrastructure;

import com.lornevex.dds.cdr.CdrObjectInput;

import java.io.IOException;

/** Long doubles (16 bytes on the wire, held as double). */
public class LongDoubleSeq {
    public static void readLongDoubleArray(double[] value, CdrObjectInput in, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            value[i] = in.readLongDouble();
        }
    }
}
