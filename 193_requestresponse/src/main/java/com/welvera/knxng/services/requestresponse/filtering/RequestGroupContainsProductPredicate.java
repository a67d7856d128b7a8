/*
 * Guava predicate that matches requests for which EasyGroupFormatter.containsProduct reports the
 * configured product id in the request's group. Null requests never match. ResourceFilterRequest
 * builds it for the "group_contains_product_only" key.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

public class RequestGroupContainsProductPredicate implements Predicate<Request> {

    private Long productId;

    public RequestGroupContainsProductPredicate(Long productId) {
        this.productId = productId;
    }

    @Override
    public boolean apply(Request input) {
        if (input == null) {
            return false;
        }
        return EasyGroupFormatter.containsProduct(input.getGroup(), productId);
    }

}
