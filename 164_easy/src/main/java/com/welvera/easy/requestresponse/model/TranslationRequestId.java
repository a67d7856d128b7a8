/*
 * Adds a request type to the pair of group addresses identified by the superclass, both in hashing
 * and in equality.
 */
package com.welvera.easy.requestresponse.model;

import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;

import java.util.Objects;

public class TranslationRequestId extends TranslationRequestIdWithoutType {

    private final String type;

    /**
     * Constructor
     * 
     * @param rfAddress
     * @param tpAddress
     * @param type
     */
    public TranslationRequestId(final ExtendedGroupAddress rfAddress, final GroupAddress tpAddress, final String type) {
        super(rfAddress, tpAddress);
        this.type = type;
    }

    @Override
    public int hashCode() {
        // Reads the protected superclass fields directly and hashes them with the type through
        // java.util.Objects, matching the three-way check in equals.
        return Objects.hash(tpAddress, rfAddress, type);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof TranslationRequestId)) {
            return false;
        }
        return super.equals(obj) && Objects.equals(type, ((TranslationRequestId) obj).type);
    }
}
