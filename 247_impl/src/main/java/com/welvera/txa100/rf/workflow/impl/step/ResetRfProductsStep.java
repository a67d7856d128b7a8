/*
 * Builds a reset-products request from a DoaResponse and waits for it with the default timeout of
 * 300. The DoaResponse comes from the step parameter or, when that is null and an address was
 * given at construction, is built from the stored address and serial number. The DoaResponse used
 * is returned whatever the request outcome, so a following step receives it even on ERROR.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

/**
 * Write to the doa record the serial number of a product to reset.
 * 
 */
public class ResetRfProductsStep extends AbstractRequestWorkflowStep {

	private IndividualAddress ia;
	private SerialNumber serialNumber;

	/**
	 * With this constructor ia stays null, so the step needs a non-null parameter or it ends in
	 * ERROR without sending anything.
	 */
	public ResetRfProductsStep(final String name, final BundleContext bc, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

	public ResetRfProductsStep(final String name, final BundleContext bc, final IndividualAddress ia,
			final SerialNumber serialNumber, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.ia = ia;
		this.serialNumber = serialNumber;
	}

	@Override
	public Object process(final Object parameter) {
		setState(WorkflowStepState.PROCESSING);
		Object processedParam = parameter;
		if (parameter == null && ia != null) {
			// Only the address is checked; the stored serial number may still be null here.
			processedParam = new DoaResponse(ia, serialNumber, new byte[6]);
		}

		if (processedParam == null) {
			setState(WorkflowStepState.ERROR);
			return null;
		}
		// A non-null parameter that is not a DoaResponse fails this cast with ClassCastException.
		Request request = MasterResetRequestFactory.createResetRfProductsRequest((DoaResponse) processedParam);
		try {
			processRequestSynchronously(request);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createResetRfProductsRequest request", e);
		}
		return processedParam;
	}
}
