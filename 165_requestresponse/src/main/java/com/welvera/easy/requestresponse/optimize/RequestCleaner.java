package com.welvera.easy.requestresponse.optimize;

import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * This Cleaner will remove any requests with types specified in the constructor
 * from the queue.
 */
public class RequestCleaner implements OptimizationStep {
    private final List<String> requestsToRemove;

    /**
     * This Cleaner will remove any requests with types specified in the
     * constructor from the queue.
     * 
     * @param requestsToRemove list of Request Types that must be removed
     */
    public RequestCleaner(List<String> requestsToRemove) {
        super();
        this.requestsToRemove = new ArrayList<String>(requestsToRemove);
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
        Collection<Request> results = new HashSet<Request>();

        for (Request request : requests) {
            // A null type is kept unless the removal list contains null.
            if (!requestsToRemove.contains(request.getType())) {
                results.add(request);
            }
        }

        return results;
    }
}
