/*
 * Identifies a translation request by its pair of group addresses, one plain and one extended,
 * without the request type. The fields are protected so that a subclass can hash them together
 * with more data.
 */
package com.welvera.easy.requestresponse.model;

import com.google.common.base.Objects;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;

public class TranslationRequestIdWithoutType implements RequestId {

    protected final GroupAddress tpAddress;
    protected final ExtendedGroupAddress rfAddress;

    /**
     * Constructor
     * 
     * @param rfAddress
     * @param tpAddress
     */
    public TranslationRequestIdWithoutType(final ExtendedGroupAddress rfAddress, final GroupAddress tpAddress) {
        this.tpAddress = tpAddress;
        this.rfAddress = rfAddress;
    }

    @Override
    public int hashCode() {
        // Not cached: computed on each call from both fields through Guava, null-safe. equals
        // compares the same two fields, and a null argument fails its instanceof test.
        return Objects.hashCode(tpAddress, rfAddress);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TranslationRequestIdWithoutType)) {
            return false;
        }
        final TranslationRequestIdWithoutType other = (TranslationRequestIdWithoutType) obj;
        return Objects.equal(tpAddress, other.tpAddress) && Objects.equal(rfAddress, other.rfAddress);
    }

}
