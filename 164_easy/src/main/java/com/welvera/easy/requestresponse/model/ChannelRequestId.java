/*
 * Identifies a channel request by type, device address, channel, object index, property id, start
 * index and parameter count, so that requests for the same target compare equal and hash alike,
 * for instance as map keys. The hash is computed once in the constructor and kept in a field.
 * Equality compares the same seven fields with null-safe checks.
 */
package com.welvera.easy.requestresponse.model;

import com.google.common.base.Objects;
import com.welvera.easy.address.model.IndividualAddress;

public final class ChannelRequestId implements RequestId {
    private final IndividualAddress individualAddress;
    private final Integer objectIndex;
    private final Integer propertyId;
    private final Integer startIndex;
    private final String type;
    private final Integer nbParams;
    private final Integer channelIndex;

    // Precalculated hashcode
    private final Integer hashCode;

    /**
     * Constructor
     * 
     * @param type
     * @param individualAddress
     * @param channelIndex
     * @param objectIndex
     * @param propertyId
     * @param startIndex
     * @param nbParams
     */
    public ChannelRequestId(final String type, final IndividualAddress individualAddress, final Integer channelIndex,
            final Integer objectIndex, final Integer propertyId, final Integer startIndex, final Integer nbParams) {
        this.type = type;
        this.individualAddress = individualAddress;
        this.objectIndex = objectIndex;
        this.propertyId = propertyId;
        this.startIndex = startIndex;
        this.nbParams = nbParams;
        this.channelIndex = channelIndex;

        // Must stay after every field assignment: the cache field is still null here, so
        // hashCode() computes from the values just set, and that result is then kept for the
        // object's lifetime.
        hashCode = hashCode();
    }

    /**
     * Reference field for hash method
     * 
     * @return int, hashcode
     */
    @Override
    public int hashCode() {
        // Null only during the constructor's own call; every later call returns the cached value.
        if (hashCode != null) {
            return hashCode;
        }

        final int prime = 31;

        int result = 1;

        // Each field folds in as result = 31 * result + hash, with null counting as 0, and the int
        // arithmetic wraps silently on overflow.
        result = prime * result + (individualAddress == null ? 0 : individualAddress.hashCode());
        result = prime * result + (objectIndex == null ? 0 : objectIndex.hashCode());
        result = prime * result + (propertyId == null ? 0 : propertyId.hashCode());
        result = prime * result + (startIndex == null ? 0 : startIndex.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        result = prime * result + (nbParams == null ? 0 : nbParams.hashCode());
        result = prime * result + (channelIndex == null ? 0 : channelIndex.hashCode());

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
        // A null argument fails this instanceof test, and since the class is final no subclass
        // instance can reach the field comparisons.
        if (!(obj instanceof ChannelRequestId)) {
            return false;
        }

        final ChannelRequestId other = (ChannelRequestId) obj;

        boolean value = Objects.equal(individualAddress, other.individualAddress)
                && Objects.equal(objectIndex, other.objectIndex);
        value &= Objects.equal(propertyId, other.propertyId) && Objects.equal(startIndex, other.startIndex);

        value &= Objects.equal(type, other.type) && Objects.equal(nbParams, other.nbParams);

        value &= Objects.equal(channelIndex, other.channelIndex);

        return value;
    }

}
