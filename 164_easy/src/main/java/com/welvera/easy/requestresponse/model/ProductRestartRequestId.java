/*
 * Identifies a product restart request by type, product id and priority, so that equal requests
 * match as keys.
 */
package com.welvera.easy.requestresponse.model;

import com.google.common.base.Objects;

public class ProductRestartRequestId implements RequestId {
    private final String type;
    private final Long productId;
    private final Integer priority;

    /**
     * The constructor
     * 
     * @param type
     * @param productId
     * @param priority
     */
    public ProductRestartRequestId(final String type, final Long productId, final Integer priority) {
        this.type = type;
        this.productId = productId;
        this.priority = priority;

    };

    @Override
    public int hashCode() {
        // Computed on every call from all three fields through Guava, which accepts nulls; equals
        // compares exactly the same fields, keeping the two consistent.
        return Objects.hashCode(productId, priority, type);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ProductRestartRequestId)) {
            return false;
        }
        final ProductRestartRequestId other = (ProductRestartRequestId) obj;
        return Objects.equal(productId, other.productId) && Objects.equal(priority, other.priority)
                && Objects.equal(type, other.type);
    }

}
