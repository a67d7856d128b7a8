/*
 * Builds an OSGi event announcing that a request has finished, with a flat property map that
 * describes the request and, when there is one, its response. The map is assembled by a static
 * helper because it must be ready as an argument to the superclass constructor.
 */
package com.welvera.knxng.services.requestresponse.event;

import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class RequestFinishedEvent extends Event {

    public RequestFinishedEvent(Request request, Response response) {
        super("com/welvera/knxng/services/requestEvent/Request/FINISHED", getAttributesMap(request, response));
    }

    private static Map<String,Object> getAttributesMap(Request request, Response response) {
        Map<String,Object> params = new HashMap<>();
        params.put("id", request.getId());
        params.put("persist", request.isPersist());
        params.put("product.id", request.getProductId());
        // Response properties are attached only when a response exists, so listeners must cope
        // with a missing "responseProperties" key.
        if(response != null){
            params.put("responseProperties", response.getProperties());
        }
        // The error mode is stored as its string form and is left out when unset.
        if (request.getErrorMode() != null){
            params.put("requestErrorMode", request.getErrorMode().toString());
        }
        params.put("state", request.getState());
        return params;
    }
}
