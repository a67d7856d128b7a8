/*
 * Puts the RF products in programming mode when the previous step passed a non-empty product list,
 * waiting with the default timeout of 300, and returns that same list. With no parameter, a
 * non-list parameter or an empty list, no request is sent and the step still ends in SUCCESS,
 * returning null or the empty list.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.ProductRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Discovery workflow step: when products were discovered, it sends the request putting the RF products
 * in programming mode, then returns the discovered products
 * 
 */
public class SetProductsInProgModeStep extends AbstractRequestWorkflowStep {

	public SetProductsInProgModeStep(final String name, final BundleContext bc, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

	@Override
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);
		// The request is always built, but it is only sent inside the check below.
		Request request = ProductRequestFactory.createPutRfProductsInProgModeRequest();
		List<Product> discoveredProducts = null;
		if (param instanceof List<?>) {
			discoveredProducts = (List<Product>) param;
		}
		try {
			// isNullOrEmpty covers both the null left by a non-List parameter and an empty list.
			if (!CollectionUtils.isNullOrEmpty(discoveredProducts)) {
				processRequestSynchronously(request);
			}
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createPutRfProductsInProgModeRequest request", e);
		}

		return discoveredProducts;
	}
}
