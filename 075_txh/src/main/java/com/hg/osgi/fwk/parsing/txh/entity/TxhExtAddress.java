package com.hg.osgi.fwk.parsing.txh.entity;

/**
 * Extended group address of a TXH group address element: the serial number (6 bytes) of the
 * product the address belongs to, and the group address itself.
 */
public class TxhExtAddress implements TxhEntity {

    // serial number
    private byte[] sn;

    // group address
    private int ga;

    public byte[] getSn() {
        return sn;
    }

    /**
     * Stores the array as given, without copying it or checking its 6-byte length.
     */
    public void setSn(byte[] sn) {
        this.sn = sn;
    }

    public int getGa() {
        return ga;
    }

    public void setGa(int ga) {
        this.ga = ga;
    }
}
