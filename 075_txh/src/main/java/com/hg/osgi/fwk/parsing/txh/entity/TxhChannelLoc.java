/*
 * One location channel, implementing TxhChannel for the product id and adding the actual group
 * address, an array of object handles and a free flag.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

/**
 * Corresponds to a location channel
 */
public class TxhChannelLoc implements TxhChannel {

    // virtual id product
    private short productId;

    // actual group address
    private short grpAddrAct;

    // object handles
    private short[] objHandle;

    // flag free
    private boolean free;

    @Override
    public short getProductId() {
        return productId;
    }

    @Override
    public void setProductId(short productId) {
        this.productId = productId;
    }

    public short getGrpAddrAct() {
        return grpAddrAct;
    }

    public void setGrpAddrAct(short grpAddrAct) {
        this.grpAddrAct = grpAddrAct;
    }

    public short[] getObjHandle() {
        return objHandle;
    }

    /**
     * Stores a copy of the handles, so later writes to the caller's array have no effect; null
     * throws NullPointerException.
     */
    public void setObjHandle(short[] objHandle) {
        this.objHandle = Arrays.copyOf(objHandle, objHandle.length);
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }
}
