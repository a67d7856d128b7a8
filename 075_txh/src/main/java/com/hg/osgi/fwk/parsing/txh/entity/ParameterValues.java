/*
 * Holds one set of parameter values as two byte arrays and a context byte, with no parsing or
 * checks of its own; both array setters keep a copy of the given array rather than the array
 * itself.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class ParameterValues implements TxhEntity {
    // standard param
    private byte[] stdParam;
    // private param
    private byte[] privParam;
    // context
    private byte context;

    public byte[] getStdParam() {
        return stdParam;
    }

    /**
     * Throws NullPointerException on null, because the length is read before copying; an empty
     * array is kept as an empty copy.
     */
    public void setStdParam(byte[] stdParam) {
        this.stdParam = Arrays.copyOf(stdParam, stdParam.length);
    }

    public byte[] getPrivParam() {
        return privParam;
    }

    public void setPrivParam(byte[] privParam) {
        this.privParam = Arrays.copyOf(privParam, privParam.length);
    }

    public byte getContext() {
        return context;
    }

    public void setContext(byte context) {
        this.context = context;
    }
}
