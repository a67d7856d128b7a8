package com.welvera.easy.requestresponse.validator;

import com.welvera.easy.address.model.IndividualAddress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The validator of the Request.
 * </p>
 */

public class MasterResetRequestValidator extends AbstractRequestValidator {

    /**
     * Initialize the required properties and type to setup the validators.
     */
    private Map<String, Class<?>> initMap() {
        Map<String, Class<?>> map = new HashMap<>();
        // The key is capitalised "IndividualAddress", the same key ProductRestartRequestValidator
        // looks up.
        map.put("IndividualAddress", IndividualAddress.class);
        return map;
    }

    public MasterResetRequestValidator(final List<String> supportedRequests) {
        super(supportedRequests);
        this.map = initMap();
    }


}
