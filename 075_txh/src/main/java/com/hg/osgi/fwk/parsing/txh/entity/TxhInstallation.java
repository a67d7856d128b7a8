/*
 * Holds the top-level pieces of one parsed installation: six sub-entities and three address byte
 * arrays, each read and written through its own getter and setter. No accessor checks or links the
 * pieces to each other, so a caller can assemble the object by calling the setters in any order.
 * Each object field stays null until its setter runs. The three arrays start as 32 zero bytes, so
 * a getter called before its setter returns that zeroed buffer rather than null.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class TxhInstallation implements TxhEntity {

    private TxhFileInfo fileInfo;
    private TxhInstallationInfo installationInfo;
    private TxhRecord record;
    private TxhCouplerInfo couplerInfo;
    private TxhChannelInfo channelInfo;
    private TxhProductInfo productInfo;
    /**
     * The 32-byte starting size is not enforced afterwards; a setter may replace this with an
     * array of any length.
     */
    private byte[] individualAddressLoc = new byte[32];
    private byte[] individualAddressRf = new byte[32];
    private byte[] individualAddressTp = new byte[32];

    public TxhFileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(TxhFileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public TxhInstallationInfo getInstallationInfo() {
        return installationInfo;
    }

    public void setInstallationInfo(TxhInstallationInfo installationInfo) {
        this.installationInfo = installationInfo;
    }

    public TxhRecord getRecord() {
        return record;
    }

    public void setRecord(TxhRecord record) {
        this.record = record;
    }

    public TxhCouplerInfo getCouplerInfo() {
        return couplerInfo;
    }

    public void setCouplerInfo(TxhCouplerInfo couplerInfo) {
        this.couplerInfo = couplerInfo;
    }

    public TxhChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(TxhChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    public TxhProductInfo getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(TxhProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    public byte[] getIndividualAddressLoc() {
        return individualAddressLoc;
    }

    public void setIndividualAddressLoc(byte[] individualAddressLoc) {
        // Stores a copy of the argument, so later writes to the caller's array do not reach this
        // object; a null argument throws NullPointerException at the length read.
        this.individualAddressLoc = Arrays.copyOf(individualAddressLoc, individualAddressLoc.length);
    }

    public byte[] getIndividualAddressRf() {
        return individualAddressRf;

    }

    public void setIndividualAddressRf(byte[] individualAddressRf) {
        this.individualAddressRf = Arrays.copyOf(individualAddressRf, individualAddressRf.length);
    }

    public byte[] getIndividualAddressTp() {
        return individualAddressTp;
    }

    public void setIndividualAddressTp(byte[] individualAddressTp) {
        this.individualAddressTp = Arrays.copyOf(individualAddressTp, individualAddressTp.length);
    }
}
