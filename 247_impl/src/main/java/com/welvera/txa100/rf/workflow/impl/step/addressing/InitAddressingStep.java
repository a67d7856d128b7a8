/*
 * Puts the coupler into addressing state for one product. process() builds the request from the
 * product's serial number and the product itself, sends it synchronously, and records SUCCESS or
 * ERROR for the inherited routing.
 */
package com.welvera.txa100.rf.workflow.impl.step.addressing;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class InitAddressingStep extends AbstractRequestAdressingRfWorkflowStep {

	private Product product;

	public InitAddressingStep(String name, BundleContext bc, Product product, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.product = product;
	}

	@Override
	public Object process(Object param) {
		setState(WorkflowStepState.PROCESSING);
		SerialNumber serialNumber = product.getSerialNumber();
		Request request = RfRequestFactory.createSetCouplerInAddressingStateRequest(serialNumber, product);
		try {
			// An RfException is the only failure caught here; it becomes ERROR, so getNextStep()
			// follows ONERROR, and the method returns null either way.
			processRequestSynchronously(request, 30);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createSetCouplerInAddressingStateRequest request", e);
		}
		return null;
	}
}
