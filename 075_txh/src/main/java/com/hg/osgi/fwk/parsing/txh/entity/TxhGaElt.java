/*
 * One group address entry: a TxhExtAddress plus seven independent boolean flags for pending add,
 * pending delete, newness, expert, fixed, common and used state. Nothing here validates
 * combinations, so an entry can be marked both to add and to delete at once; callers decide what
 * such states mean.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

/**
 * Ga definition
 * 
 */
public class TxhGaElt implements TxhEntity {

    // address
    private TxhExtAddress address;

    /**
     * Default false, as are the other flags, until a setter is called.
     */
    private boolean toAdd;
    private boolean toDel;
    private boolean newElt;

    // expert to be exported
    private boolean expert;
    // product fix to be exported
    private boolean fixed;
    // common
    private boolean common;
    // used
    private boolean used;

    public TxhExtAddress getAddress() {
        return address;
    }

    /**
     * Stored as the given object, not copied; null is accepted.
     */
    public void setAddress(TxhExtAddress address) {
        this.address = address;
    }

    public boolean isToAdd() {
        return toAdd;
    }

    public void setToAdd(boolean toAdd) {
        this.toAdd = toAdd;
    }

    public boolean isToDel() {
        return toDel;
    }

    public void setToDel(boolean toDel) {
        this.toDel = toDel;
    }

    public boolean isNewElt() {
        return newElt;
    }

    public void setNewElt(boolean newElt) {
        this.newElt = newElt;
    }

    public boolean isExpert() {
        return expert;
    }

    public void setExpert(boolean expert) {
        this.expert = expert;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isCommon() {
        return common;
    }

    public void setCommon(boolean common) {
        this.common = common;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
