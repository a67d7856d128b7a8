/*
 * Extends TxhChannelImpl with link-specific values: two shorts, in and out booleans, a channel
 * number, a data-point count, object handles, a flag object and parameter values. Each field has a
 * plain getter and setter, and only the objectHandle setter copies its argument.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class TxhLinkChannel extends TxhChannelImpl {

    private short etiquette;
    private short channelCode;
    private boolean in;
    private boolean out;
    
    private byte channelNumber;
    /**
     * A signed byte, so counts above 127 read back negative; for example, 200 is stored as -56 and
     * needs & 0xFF to recover.
     */
    private byte nbDatapoint;
    private byte[] objectHandle;
    private TxhChannelFlag flag;
    /**
     * Typed as the TxhEntity interface, so any class implementing TxhEntity may be stored here,
     * and callers must check or cast its type before use.
     */
    private TxhEntity paramValues;

    public short getEtiquette() {
        return etiquette;
    }

    public void setEtiquette(short etiquette) {
        this.etiquette = etiquette;
    }

    public short getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(short channelCode) {
        this.channelCode = channelCode;
    }

    public byte getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(byte channelNumber) {
        this.channelNumber = channelNumber;
    }

    public byte getNbDatapoint() {
        return nbDatapoint;
    }

    public void setNbDatapoint(byte nbDatapoint) {
        this.nbDatapoint = nbDatapoint;
    }

    public byte[] getObjectHandle() {
        return objectHandle;
    }

    public void setObjectHandle(byte[] objectHandle) {
        this.objectHandle = Arrays.copyOf(objectHandle, objectHandle.length);
    }

    public TxhChannelFlag getFlag() {
        return flag;
    }

    public void setFlag(TxhChannelFlag flag) {
        this.flag = flag;
    }

    public boolean isIn() {
        return in;
    }

    public void setIn(boolean in) {
        this.in = in;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public TxhEntity getParamValues() {
        return paramValues;
    }

    public void setParamValues(TxhEntity paramValues) {
        this.paramValues = paramValues;
    }
}
