/*
 * Plain holder pairing a KNX RF coupler's individual address with its serial number, both readable
 * and replaceable through getters and setters.
 */
package com.welvera.easy.dao.coupler.model;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;

/**
 * Class defining a KNX RF Coupler
 */
public class Coupler {

    /** Address **/
    private IndividualAddress address = null;

    /** SerialNumber **/
    private SerialNumber serialNumber = null;

    /**
     * Constructor
     */
    public Coupler(IndividualAddress address, SerialNumber serialNumber) {
        // Neither argument is checked, so a coupler may hold a null address or serial number.
        this.address = address;
        this.serialNumber = serialNumber;
    }

    public IndividualAddress getAddress() {
        return address;
    }

    public void setAddress(IndividualAddress couplerAddress) {
        this.address = couplerAddress;
    }

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(SerialNumber sn) {
        this.serialNumber = sn;
    }
}
