/*
 * Identifies a link between a device object property and a group address datapoint, regardless of
 * request type, for use as an equality and hash key. All six fields are final, and the hash is
 * computed once in the constructor and stored. LinkRequestId extends both methods with the type.
 */
package com.welvera.easy.requestresponse.model;

import com.google.common.base.Objects;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;

public class LinkRequestIdWithoutType implements RequestId {

    private final IndividualAddress individualAddress;
    private final Integer objectIndex;
    private final Integer propertyId;
    private final GroupAddress groupAddress;
    private final Integer dptNumber;
    private final Integer dptCatalogId;

    // Precalculated hashcode
    private final Integer hashCode;

    /**
     * Constructor
     * 
     * @param individualAddress
     * @param objectIndex
     * @param propertyId
     * @param groupAddress
     * @param datapointNumber
     * @param dptCatalogid
     */
    public LinkRequestIdWithoutType(final IndividualAddress individualAddress, final Integer objectIndex,
            final Integer propertyId, final GroupAddress groupAddress, final Integer datapointNumber,
            final int dptCatalogid) {
        this.individualAddress = individualAddress;
        this.objectIndex = objectIndex;
        this.propertyId = propertyId;
        this.groupAddress = groupAddress;
        dptNumber = datapointNumber;
        // dptCatalogid arrives as a primitive int, so after boxing the catalog id field is never
        // null, while the other five may be.
        dptCatalogId = dptCatalogid;

        // hashCode() dispatches on the runtime class, so for a subclass instance the value cached
        // here is whatever the subclass's hashCode() returns at this point, before the subclass
        // constructor body has run.
        hashCode = hashCode();
    }

    /**
     * Reference field for hash method
     * 
     * @return int, hashcode
     */
    @Override
    public int hashCode() {
        if (hashCode != null) {
            return hashCode;
        }

        final int prime = 31;

        int result = 1;

        // Example: with every field null except dptCatalogId = 5, result goes 1, 31, 961, 29791,
        // 923521, 28629151 through the zero steps, then 31 * 28629151 + 5 = 887503686.
        result = (prime * result) + ((dptNumber == null) ? 0 : dptNumber.hashCode());
        result = (prime * result) + ((groupAddress == null) ? 0 : groupAddress.hashCode());
        result = (prime * result) + ((individualAddress == null) ? 0 : individualAddress.hashCode());
        result = (prime * result) + ((objectIndex == null) ? 0 : objectIndex.hashCode());
        result = (prime * result) + ((propertyId == null) ? 0 : propertyId.hashCode());
        result = (prime * result) + ((dptCatalogId == null) ? 0 : dptCatalogId.hashCode());
        return result;
    }

    /**
     * Reference method for equals method
     * 
     * @param obj
     * @return boolean
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LinkRequestIdWithoutType)) {
            return false;
        }

        final LinkRequestIdWithoutType other = (LinkRequestIdWithoutType) obj;

        // Guava's Objects.equal treats two nulls as equal, so fields left null on both sides still
        // match.
        boolean value = Objects.equal(dptNumber, other.dptNumber) && Objects.equal(groupAddress, other.groupAddress);
        value &= Objects.equal(individualAddress, other.individualAddress)
                && Objects.equal(objectIndex, other.objectIndex);

        value &= Objects.equal(propertyId, other.propertyId) && Objects.equal(dptCatalogId, other.dptCatalogId);
        return value;
    }

}
