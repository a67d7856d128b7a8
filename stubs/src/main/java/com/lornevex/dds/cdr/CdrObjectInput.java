// Stand-in for the DDS middleware API, not served: what a CDR input stream reads beyond java.io.ObjectInput.
package com.lornevex.dds.cdr;

import java.io.ObjectInput;

/** An ObjectInput over CDR data that also reads CDR strings, wide strings and long doubles. */
public interface CdrObjectInput extends ObjectInput {
    String readString();

    String readWstring();

    double readLongDouble();
}
