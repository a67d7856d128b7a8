/*
 * One parameter element: a parameter number, a short value and a TxhType, each held with a plain
 * getter and setter.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhParamElt implements TxhEntity {

    private short numParam;
    /**
     * Signed 16-bit, so raw values above 32767 read back negative; for example, 0xFFFF reads back
     * as -1.
     */
    private short value;
    private TxhType type;

    public short getNumParam() {
        return numParam;
    }

    public void setNumParam(short numParam) {
        this.numParam = numParam;
    }

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }

    public TxhType getType() {
        return type;
    }

    public void setType(TxhType type) {
        this.type = type;
    }

}
