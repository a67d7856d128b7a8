package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.requestresponse.model.RequestId;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.request.factory.RequestKeyFactoryWithoutType;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The goal of this optimizer is to filter opposite link operation requests
 * (Add/delete, add/delete tag ...).
 * <p>
 * When a request has the same key (without type) as a previous request of
 * the opposite kind (an add or write against a remove), both requests are dropped.
 * </p>
 * 
 * TODO: This optimization can be improved by detecting 3 (or more) requests of
 * this type and returning only the first and the last one.
 */
public class OppositeLinkOperationsOptimizer implements OptimizationStep {
    private RequestKeyFactoryWithoutType requestKeyFactory;
    private List<String> supportedRequests;
    public OppositeLinkOperationsOptimizer(List<String> supportedRequests, RequestKeyFactoryWithoutType requestKeyFactory) {
        super();
        this.requestKeyFactory = requestKeyFactory;
        this.supportedRequests = new ArrayList<String>(supportedRequests);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep#optimize
     * (java.util.Collection)
     */
    @Override
    public Collection<Request> optimize(Collection<Request> requests) {
        Map<Object, Request> map = new LinkedHashMap<Object, Request>();

        for (Request request : requests) {
            if (supportedRequests.contains(request.getType())) {
                RequestId requestId = requestKeyFactory.getPrimaryKeyWithoutType(request);
                Request prevRequest = map.get(requestId);

                // Don't add an Opposite Operation Request. Remove the previous
                // Request instead.
                if (prevRequest != null && prevRequest.getType().startsWith("remove") != request.getType().startsWith("remove")) {
                    map.remove(requestId);
                } else {
                    map.put(requestId, request);
                }
            } else {
                map.put(request.getId(), request);
            }
        }
        
        return map.values();
    }
}
