/*
 * Five independent boolean link flags with getters and setters, all false on a new instance.
 * Unlike the entity classes beside it, it declares no TxhEntity interface and has no superclass,
 * so a field typed TxhEntity, such as TxhLinkChannel's paramValues, cannot hold it.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhLinkflag {
    private boolean lastLinked;
    private boolean toBeOptimised;
    private boolean dpVirtual;
    private boolean permDpVirtual;
    private boolean grpAddrToRead;

    public boolean isLastLinked() {
        return lastLinked;
    }

    public void setLastLinked(boolean lastLinked) {
        this.lastLinked = lastLinked;
    }

    public boolean isToBeOptimised() {
        return toBeOptimised;
    }

    public void setToBeOptimised(boolean toBeOptimised) {
        this.toBeOptimised = toBeOptimised;
    }

    public boolean isDpVirtual() {
        return dpVirtual;
    }

    public void setDpVirtual(boolean dpVirtual) {
        this.dpVirtual = dpVirtual;
    }

    public boolean isPermDpVirtual() {
        return permDpVirtual;
    }

    public void setPermDpVirtual(boolean permDpVirtual) {
        this.permDpVirtual = permDpVirtual;
    }

    public boolean isGrpAddrToRead() {
        return grpAddrToRead;
    }

    public void setGrpAddrToRead(boolean grpAddrToRead) {
        this.grpAddrToRead = grpAddrToRead;
    }
}
