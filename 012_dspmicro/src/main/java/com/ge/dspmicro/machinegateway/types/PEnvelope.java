package com.ge.dspmicro.machinegateway.types;

/**
 * Holds the value of a data value, of any of the types PDataType names.
 */
public class PEnvelope {

    private final Object value;

    public PEnvelope(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The value's own text, as callers write a value out. */
    @Override
    public String toString() {
        // A null value gives the text "null".
        return String.valueOf(value);
    }
}
