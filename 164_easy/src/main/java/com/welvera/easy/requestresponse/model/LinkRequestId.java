/*
 * Adds a request type to the inherited link identifier, so links with the same device, object,
 * property, group address and datapoint but different types are told apart. The hash extends the
 * inherited one with the type and is cached at construction. Equality needs the inherited fields
 * and the type to match.
 */
package com.welvera.easy.requestresponse.model;

import com.google.common.base.Objects;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;

public final class LinkRequestId extends LinkRequestIdWithoutType {

    private final String type;
    private final Integer hashCode;

    /**
     * Constructor from link information: (SA,OI,PID) and (GA,DPT)
     * 
     * @param individualAddress
     * @param objectIndex
     * @param datapointNumber
     * @param dptCatalogId
     */
    public LinkRequestId(final IndividualAddress individualAddress, final Integer objectIndex, final Integer propertyId,
            final GroupAddress groupAddress, final int datapointNumber, final String type, final int dptCatalogId) {
        super(individualAddress, objectIndex, propertyId, groupAddress, datapointNumber, dptCatalogId);
        this.type = type;

        // Runs after the type is set, so the cached value includes it.
        hashCode = hashCode();
    }

    @Override
    public int hashCode() {
        if (hashCode != null) {
            return hashCode;
        }

        final int prime = 31;
        int result = super.hashCode();
        result = (prime * result) + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LinkRequestId)) {
            return false;
        }
        final LinkRequestId other = (LinkRequestId) obj;
        // canEqual is called on the other object; as it is private and the class is final, it
        // holds whenever the instanceof check above passed.
        return other.canEqual(this) && super.equals(obj) && Objects.equal(type, other.type);
    }

    private boolean canEqual(final Object other) {
        return other instanceof LinkRequestId;
    }
}
