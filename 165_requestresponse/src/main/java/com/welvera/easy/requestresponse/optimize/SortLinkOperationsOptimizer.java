package com.welvera.easy.requestresponse.optimize;

import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The goal of this optimizer is to Order requests.<br>
 * Remove requests are placed before add requests, and link requests before
 * the other requests (see {@link LinkRequestComparator}).
 */
public class SortLinkOperationsOptimizer implements OptimizationStep {
    private List<String> addRequestTypes;
    private List<String> removeRequestTypes;

    public SortLinkOperationsOptimizer(List<String> addRequestTypes, List<String> removeRequestTypes) {
        super();
        this.addRequestTypes = new ArrayList<String>(addRequestTypes);
        this.removeRequestTypes = new ArrayList<String>(removeRequestTypes);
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
        List<Request> requestsToSort = new ArrayList<Request>(requests);

        Collections.sort(requestsToSort, new LinkRequestComparator(addRequestTypes, removeRequestTypes));

        return requestsToSort;
    }
}
