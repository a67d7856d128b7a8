package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.provider.RequestProviderFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Optimize the request using all request providers.
 *
 */
public class RequestOptimizer {

    /**
     * List of requests
     */
    private List<Request> requests;

    /**
     * Factory giving the request providers
     */
    private RequestProviderFactory providerTracker;

    /**
     * Constructor
     *
     * @param pendingRequests
     * @param requestProviderFactory
     */
    public RequestOptimizer(Collection<Request> pendingRequests, RequestProviderFactory requestProviderFactory) {
        // Copied so the caller can remove from its own list in onRemove while this loop runs.
        this.requests = new ArrayList<>(pendingRequests);
        providerTracker = requestProviderFactory;
    }


    /**
     * Execute the optimizer using all {@link RequestProvider}
     *
     * @param requestOptimizerAction notified of each request removed by the optimization
     */
    public void execute(RequestOptimizerAction requestOptimizerAction) {

        Collection<Request> optimizedRequests = new ArrayList<>(requests);

        List<RequestProvider> requestProviders = providerTracker.getRequestProviders();

        for (RequestProvider requestProvider : requestProviders) {
            // Providers are chained: each gets the previous provider's output, so provider order
            // can change the result.
            optimizedRequests = requestProvider.optimize(optimizedRequests);
        }

        for(Request request : requests) {
            // Membership is decided by Request.equals; onRemove is called once for every original
            // request missing from the final output.
            if (!optimizedRequests.contains(request)) {
                requestOptimizerAction.onRemove(request);
            }
        }
    }

}
