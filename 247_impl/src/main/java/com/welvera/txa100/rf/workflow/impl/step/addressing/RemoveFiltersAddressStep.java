/*
 * Turns the coupler's addressing mode off and then stores the incoming address on the product.
 * process() takes the address as its param and keeps it in a field. getNextStep() reads that field
 * to add a third route besides success and error.
 */
package com.welvera.txa100.rf.workflow.impl.step.addressing;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.rf.workflow.RfAddressingConditions;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class RemoveFiltersAddressStep extends AbstractRequestAdressingRfWorkflowStep {

	private Product product;
	private IndividualAddress individualAddress = null;

	public RemoveFiltersAddressStep(String name, BundleContext bc, Product product, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.product = product;
	}

	@Override
	public Object process(Object param) {
		setState(WorkflowStepState.PROCESSING);
		Request request = RfRequestFactory.createSetCouplerInAddressingOffRequest();
		try {
			processRequestSynchronously(request);
			// The address is assigned only after the request succeeds, so a failed request leaves
			// the product's address untouched. A null param clears the product's address.
			individualAddress = (IndividualAddress) param;
			product.setIndividualAddress(individualAddress);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createSetCouplerInAddressingOffRequest request", e);
		}
		return null;
	}

	@Override
	public AbstractWorkflowStep getNextStep() {
		// A success with no address goes to ON_SUCCESS_NO_IA; any other outcome uses the inherited
		// SUCCESS/ONERROR choice.
		if (getState().equals(WorkflowStepState.SUCCESS) && individualAddress == null) {
			return getStep(RfAddressingConditions.ON_SUCCESS_NO_IA);
		}
		return super.getNextStep();
	}

}
