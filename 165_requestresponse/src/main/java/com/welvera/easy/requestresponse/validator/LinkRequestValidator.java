package com.welvera.easy.requestresponse.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The validator of the Request.
 * </p>
 */
public class LinkRequestValidator extends AbstractRequestValidator {

    /**
     * Initialize the required properties and type to setup the validators.
     */
    private Map<String, Class<?>> initMap() {
        // Required keys are camel-case here, unlike the capitalised keys used by the other
        // validators.
        Map<String, Class<?>> map = new HashMap<>();
        map.put("individualAddress", String.class);
        map.put("datapoint", Integer.class);
        map.put("groupAddress", String.class);
        map.put("datapointCatalogId", Integer.class);
        return map;
    }

    public LinkRequestValidator(final List<String> supportedRequests) {
        super(supportedRequests);
        // Set after super so the map is in place once construction ends; the base validate does
        // not read it.
        this.map = initMap();
    }


}
