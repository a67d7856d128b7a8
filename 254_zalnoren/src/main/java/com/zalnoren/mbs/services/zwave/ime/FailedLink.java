/*
 * Reads the two bytes after the given index into an unmodifiable list of unsigned node values; the
 * byte at index itself is skipped.
 */
package com.zalnoren.mbs.services.zwave.ime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents failed link of IME.
 *
 */
public final class FailedLink {
    public final List<Integer> failedNodes;

    public FailedLink(final byte[] array, final int index) {
        final List<Integer> tmp = new ArrayList<Integer>(5);
        // Masking with 0xFF keeps each value in 0 to 255, so byte -1 reads as 255.
        tmp.add(array[index + 1] & 0xFF);
        tmp.add(array[index + 2] & 0xFF);
        this.failedNodes = Collections.unmodifiableList(tmp);
    }

    @Override
    public String toString() {
        return "FailedLink{" + // NON-NLS
                "failedNodes=" + failedNodes + // NON-NLS
                '}';
    }

}
