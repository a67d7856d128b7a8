/*
 * Carries installation-level values as plain fields with getters and setters, and nothing checks
 * one field against another. Byte-array setters store a copy of their argument, while the dates,
 * names, coupler and numeric fields are stored as given. Unset object fields read back as null and
 * unset numbers as zero.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

import org.joda.time.DateTime;

public class TxhInstallationInfo implements TxhEntity {
    private short version;
    private byte[] pinCode;
    private byte[] domainAddress;
    private byte[] esdSerialNumber;
    /**
     * Joda DateTime values are immutable, so keeping the caller's reference here leaves nothing
     * that can be changed through it later.
     */
    private DateTime creatDate;
    private DateTime modifDate;
    private String projectNameEsd;
    private String projectNamePc;
    private int index;
    private TxhCoupler coupler;
    /**
     * Kept as an int, unlike pinCode, which is a byte array; the two fields are set independently
     * and nothing here keeps them in step.
     */
    private int pinCodeCopy;
    private byte[] domainAddressCopy;

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public byte[] getPinCode() {
        return pinCode;
    }

    public void setPinCode(byte[] pinCode) {
        // Copies the argument at its own length, so an empty array stays empty, and a null array
        // throws NullPointerException before anything is stored.
        this.pinCode = Arrays.copyOf(pinCode, pinCode.length);
    }

    public byte[] getDomainAddress() {
        return domainAddress;
    }

    public void setDomainAddress(byte[] domainAddress) {
        this.domainAddress = Arrays.copyOf(domainAddress, domainAddress.length);
    }

    public byte[] getEsdSerialNumber() {
        return esdSerialNumber;
    }

    public void setEsdSerialNumber(byte[] esdSerialNumber) {
        this.esdSerialNumber = Arrays.copyOf(esdSerialNumber, esdSerialNumber.length);
    }

    public DateTime getCreatDate() {
        return creatDate;
    }

    public void setCreatDate(DateTime creatDate) {
        this.creatDate = creatDate;
    }

    public DateTime getModifDate() {
        return modifDate;
    }

    public void setModifDate(DateTime modifDate) {
        this.modifDate = modifDate;
    }

    public String getProjectNameEsd() {
        return projectNameEsd;
    }

    public void setProjectNameEsd(String projectNameEsd) {
        this.projectNameEsd = projectNameEsd;
    }

    public String getProjectNamePc() {
        return projectNamePc;
    }

    public void setProjectNamePc(String projectNamePc) {
        this.projectNamePc = projectNamePc;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public TxhCoupler getCoupler() {
        return coupler;
    }

    public void setCoupler(TxhCoupler coupler) {
        this.coupler = coupler;
    }

    public int getPinCodeCopy() {
        return pinCodeCopy;
    }

    public void setPinCodeCopy(int pinCodeCopy) {
        this.pinCodeCopy = pinCodeCopy;
    }

    public byte[] getDomainAddressCopy() {
        return domainAddressCopy;
    }

    public void setDomainAddressCopy(byte[] domainAddressCopy) {
        // Follows the same copy rule as the domainAddress setter, so the stored array is
        // independent of the caller's.
        this.domainAddressCopy = Arrays.copyOf(domainAddressCopy, domainAddressCopy.length);
    }
}
