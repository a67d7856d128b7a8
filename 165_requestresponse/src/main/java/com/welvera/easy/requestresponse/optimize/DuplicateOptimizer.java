package com.welvera.easy.requestresponse.optimize;

import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.request.factory.RequestKeyFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The goal of this optimizer is to filter duplicate requests.
 */
public class DuplicateOptimizer implements OptimizationStep {
    private final List<String> supportedRequests;
    private final RequestKeyFactory requestKeyFactory;

    /**
     * A duplicate request is a request for which another request with the same
     * key exist.<br>
     * The most recent request is kept.
     * 
     * @param supportedRequests list of request types that are checked for duplicates
     * @param requestKeyFactory the Factory for Key creation.
     */
    public DuplicateOptimizer(List<String> supportedRequests, RequestKeyFactory requestKeyFactory) {
        super();
        this.supportedRequests = new ArrayList<String>(supportedRequests);
        this.requestKeyFactory = requestKeyFactory;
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
        LinkedHashMap<Object, Request> results = new LinkedHashMap<Object, Request>();

        // Removing the key before putting it again moves the latest request
        // with this key to the end of the map.
        for (Iterator<Request> it = requests.iterator(); it.hasNext();) {
            Request request = it.next();

            if (supportedRequests.contains(request.getType())) {
                Object id = requestKeyFactory.getPrimaryKey(request);
                // With a plain put, the old position would be kept. For A1, B, A2 the result is B,
                // A2 rather than A2, B.
                results.remove(id);
                results.put(id, request);
            } else {
                results.put(request.getId(), request);
            }
        }

        return results.values();
    }
}
