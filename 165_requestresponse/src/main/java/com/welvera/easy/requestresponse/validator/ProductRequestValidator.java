package com.welvera.easy.requestresponse.validator;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The validator of the Request.
 * </p>
 */

public class ProductRequestValidator extends AbstractRequestValidator {

    /**
     * Initialize the required properties and type to setup the validators.
     */
    private Map<String, Class<?>> initMap() {
        Map<String, Class<?>> map = new HashMap<>();
        map.put("IndividualAddress", IndividualAddress.class);
        // Both keys are required; their spelling and case must match the keys requests actually
        // carry.
        map.put("SerialNumber", SerialNumber.class);
        return map;
    }

    public ProductRequestValidator(final List<String> supportedRequests) {
        super(supportedRequests);
        this.map = initMap();
    }


}
