package com.welvera.easy.product.model;

import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;

/**
 * Counters for a product; association and group address counts default to Integer.MAX_VALUE when
 * not given, serial number count to 0.
 */
public class ProductSize {

    private Integer nbAssociation = Integer.MAX_VALUE;

    private Integer nbGroupAddress = Integer.MAX_VALUE;

    private Integer nbSerialNumber = 0;

    /**
     * Default constructor with defaults value
     */
    public ProductSize() {
    }

    /**
     * 
     * @param nbAssociation
     * @param nbGroupAddress
     * @param nbSerialNumber
     */
    public ProductSize(Integer nbAssociation, Integer nbGroupAddress, Integer nbSerialNumber) {
        if (nbAssociation != null) {
            this.nbAssociation = nbAssociation;
        }
        if (nbGroupAddress != null) {
            this.nbGroupAddress = nbGroupAddress;
        }
        this.nbSerialNumber = nbSerialNumber;
    }

    /**
     * @return the nbAssociation
     */
    public Integer getNbAssociation() {
        return nbAssociation;
    }

    /**
     * @param nbAssociation
     *            the nbAssociation to set
     */
    public void setNbAssociation(Integer nbAssociation) {
        this.nbAssociation = nbAssociation;
    }

    /**
     * @return the nbGroupAddress
     */
    public Integer getNbGroupAddress() {
        return nbGroupAddress;
    }

    /**
     * @param nbGroupAddress
     *            the nbGroupAddress to set
     */
    public void setNbGroupAddress(Integer nbGroupAddress) {
        this.nbGroupAddress = nbGroupAddress;
    }

    /**
     * @return the nbSerialNumber
     */
    public Integer getNbSerialNumber() {
        return nbSerialNumber;
    }

    /**
     * @param nbSerialNumber
     *            the nbSerialNumber to set
     */
    public void setNbSerialNumber(Integer nbSerialNumber) {
        this.nbSerialNumber = nbSerialNumber;
    }

    /**
     * increment all value depending on the group address type
     * 
     * @param groupAddressToBind
     */
    public void increment(GroupAddress groupAddressToBind) {
        // Incrementing a count still at its MAX_VALUE default wraps it to Integer.MIN_VALUE, and a
        // null count throws NullPointerException on unboxing.
        this.nbGroupAddress++;
        this.nbAssociation++;

        // Only extended group addresses also count a serial number.
        if(groupAddressToBind instanceof ExtendedGroupAddress){
            this.nbSerialNumber++;
        }
    }

}
