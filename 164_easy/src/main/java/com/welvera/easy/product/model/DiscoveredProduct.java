/*
 * Pairs a product serial number with the time it was discovered, and both are fixed at
 * construction. Equality and hashing use the two fields together and accept nulls, so the same
 * serial seen at two different times gives two distinct values. DATE_ATTR holds the date field's
 * name as a string constant.
 */
package com.welvera.easy.product.model;

import java.util.Objects;

import org.joda.time.DateTime;

public class DiscoveredProduct  {

    /** serialNumber */
    private final SerialNumber serialNumber;

    /** discoveredDate */
    private final DateTime discoveredDate;

    /** DATE_ATTR */
    public static final String DATE_ATTR = "discoveredDate";

    /**
     * Constructor
     * 
     * @param sn
     * @param discoveredDate
     */
    public DiscoveredProduct(SerialNumber sn, DateTime discoveredDate) {
        this.serialNumber = sn;
        this.discoveredDate = discoveredDate;
    }

    /**
     * Get the discoveredDate
     * 
     * @return the discoveredDate
     */
    public DateTime getDiscoveredDate() {
        return this.discoveredDate;
    }

    /**
     * Get the serialNumber
     * 
     * @return the serialNumber
     */
    public SerialNumber getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines the two fields with multiplier 31, and a null counts as 0; for example, with
        // both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.discoveredDate == null) ? 0 : this.discoveredDate.hashCode());
        result = prime * result + ((this.serialNumber == null) ? 0 : this.serialNumber.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof also admits subclasses, and Objects.equals treats two null fields as equal.
        if (!(obj instanceof DiscoveredProduct)) {
            return false;
        }
        DiscoveredProduct other = (DiscoveredProduct) obj;
        return Objects.equals(this.discoveredDate, other.discoveredDate)
                && Objects.equals(this.serialNumber, other.serialNumber);
    }

}
