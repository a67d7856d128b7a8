package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * Identifies the uid of a temporary address.
 */
public final class TargetRef implements Element {
    /**
     * Target value.
     */
    private final String value;

    /**
     * Creates a new <code>TargetRef</code> command.
     * @param value the locURI of the target reference.
     */
    public TargetRef(final String value) {
        // The value is not checked; null is stored and later passed to the printer as it is.
        this.value = value;
    }

    /**
     * @return the <code>value</code> value.
     */
    public String getValue() {
        return value;
    }

    StringBuffer printFields(StringBuffer buf) {
        // Printed without a null check, unlike the optional fields in the other elements.
        PrintUtils.printField("Value", this.value, buf);
        return buf;
    }

    public String toString() {
        return PrintUtils.print("TargetRef", this.printFields(new StringBuffer()));
    }
}
