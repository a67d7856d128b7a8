// Stand-in for the DDS middleware API, not served: a list of samples of one type with a maximum length.
package com.lornevex.dds.util;

import java.util.ArrayList;
import java.util.Collection;

/** A list of samples of one element type, with a maximum the list grows up to. */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class LoanableSequence extends ArrayList implements Sequence {
    private final Class elementType;
    private int maximum;

    public LoanableSequence(Class elementType) {
        this(elementType, 0);
    }

    public LoanableSequence(Class elementType, int initialMaximum) {
        super(initialMaximum);
        this.elementType = elementType;
        this.maximum = initialMaximum;
    }

    public LoanableSequence(Class elementType, Collection elements) {
        super(elements);
        this.elementType = elementType;
        this.maximum = elements.size();
    }

    public int getMaximum() { return maximum; }

    public void setMaximum(int maximum) {
        if (maximum < size()) {
            throw new IllegalArgumentException("maximum " + maximum + " below size " + size());
        }
        this.maximum = maximum;
    }

    public boolean add(Object o) {
        if (size() >= maximum) {
            maximum = size() + 1;
        }
        return super.add(o);
    }

    public void removeRange(int from, int to) { super.removeRange(from, to); }
}
