/*
 * Switches one product into configuration mode, addressing it by the individual address already
 * stored on the product. process() builds the request, sends it synchronously and sets SUCCESS or
 * ERROR. The inherited getNextStep() turns that state into the ONSUCCESS or ONERROR route.
 */
package com.welvera.txa100.rf.workflow.impl.step.addressing;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class SetProductModeTX100Step extends AbstractRequestAdressingRfWorkflowStep {

	private Product product;

	public SetProductModeTX100Step(String name, BundleContext bc, Product product, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.product = product;
	}

	@Override
	public Object process(Object param) {
		setState(WorkflowStepState.PROCESSING);
		// The request is built outside the try, so only an RfException from sending becomes ERROR;
		// exceptions while building it propagate.
		Request request = RfRequestFactory.createSetProductInConfigModeTX100Request(product.getIndividualAddress(), product);
		try {
			processRequestSynchronously(request, 30);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createSetProductInConfigModeTX100Request request", e);
		}
        return null;
    }

}
