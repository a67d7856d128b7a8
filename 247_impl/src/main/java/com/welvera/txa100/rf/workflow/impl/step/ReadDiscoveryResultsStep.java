/*
 * Reads the products found by the last RF discovery run, waiting with a timeout of 15, and adds
 * their count to the shared DiscoveryProgressInfo counter of newly discovered RF products. The
 * list comes from the product.products entry of the response and is returned as the step output,
 * the List parameter that WrapUpRfDiscoveryStep expects. On a failed request an empty list is
 * returned and the counter is left unchanged.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.ProductRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Read the results of a discovery (send a request/listen to events on the bus)
 * 
 */
public class ReadDiscoveryResultsStep extends AbstractRequestWorkflowStep {

	private DiscoveryProgressInfo discoveryProgressInfo;

	public ReadDiscoveryResultsStep(final String name, final BundleContext bc, final ConsumerManager consumerManager,
			final DiscoveryProgressInfo discoveryProgressInfo) {
		super(name, bc, consumerManager);
		this.discoveryProgressInfo = discoveryProgressInfo;
	}

	@Override
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);
		List<Product> discoveredRfProducts = new ArrayList<>();
		Request request = ProductRequestFactory.createReadRfDiscoveryResultRequest();
		try {
			Map<String, Object> results = processRequestSynchronously(request, 15);
			// The entry must be present: a null list would make the size call below throw.
			discoveredRfProducts = (List<Product>) results.get("product.products");
			// The counter is incremented, not set, so it sums every run's results; for example
			// runs reading 3 then 2 products give 5, with no check for products read twice.
			discoveryProgressInfo.setNewProductsRfDiscovered(discoveryProgressInfo.getNewProductsRfDiscovered() + discoveredRfProducts.size());
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createReadRfDiscoveryResultRequest request", e);
		}
		return discoveredRfProducts;
	}
}
