/*
 * Groups installation data: a pin code, a domain address, creation and modification dates, a
 * coupler header and a user label char. Only the domain address is copied on set; the two Date
 * objects and the TxhCoupler are kept as the very objects passed, so later changes the caller
 * makes to them show here.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;
import java.util.Date;

/**
 * AIF installation info
 */
public class TxhAifInstallInfo implements TxhEntity {

    // pin code
    private int pincode;
    // domain address
    private byte[] domainAddress;

    // creation and modification dates
    private Date creatDate;
    private Date modifDate;

    // coupler
    private TxhCoupler coupler;
    // user label
    private char labelUser;

    public int getPincode() {
        return pincode;
    }

    public void setPincode(int pincode) {
        this.pincode = pincode;
    }

    public byte[] getDomainAddress() {
        return domainAddress;
    }

    /**
     * A null array fails with NullPointerException; an empty one is stored as an empty copy.
     */
    public void setDomainAddress(byte[] domainAddress) {
        this.domainAddress = Arrays.copyOf(domainAddress, domainAddress.length);
    }

    public Date getCreatDate() {
        return creatDate;
    }

    public void setCreatDate(Date creatDate) {
        this.creatDate = creatDate;
    }

    public Date getModifDate() {
        return modifDate;
    }

    public void setModifDate(Date modifDate) {
        this.modifDate = modifDate;
    }

    public TxhCoupler getCoupler() {
        return coupler;
    }

    public void setCoupler(TxhCoupler coupler) {
        this.coupler = coupler;
    }

    public char getLabelUser() {
        return labelUser;
    }

    public void setLabelUser(char labelUser) {
        this.labelUser = labelUser;
    }
}
