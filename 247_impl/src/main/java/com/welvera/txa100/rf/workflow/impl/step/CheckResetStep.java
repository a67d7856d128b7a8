package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

/**
 * Send a request to check if a product was previously reset
 * 
 */
public class CheckResetStep extends AbstractRequestWorkflowStep {

	/**
	 * Serial number of product for which we check the reset State
	 */
	private SerialNumber productSn;

	/**
	 * When false, the reset of products is not checked:
	 * the workflow step will be skipped and set in SUCCESS
	 */
	private boolean checkReset;

	public CheckResetStep(final String name, final BundleContext bc, final ConsumerManager consumerManager, final boolean checkReset) {
		super(name, bc, consumerManager);
		this.checkReset = checkReset;
	}

	/**
	 * When productSn is supplied, it is used only if process receives a null parameter.
	 */
	public CheckResetStep(final String name, final BundleContext bc, final ConsumerManager consumerManager, final SerialNumber productSn, final boolean checkReset) {
		this(name, bc, consumerManager, checkReset);
		this.productSn = productSn;
	}

	@Override
	public Object process(final Object parameter) {
		setState(WorkflowStepState.PROCESSING);
		DoaResponse doaResponse = null;
		// A non-null parameter must be a DoaResponse, otherwise a ClassCastException is thrown. A
		// null parameter builds a response from productSn, which may itself be null.
		if (parameter != null) {
			doaResponse = (DoaResponse) parameter;
		} else {
			doaResponse = new DoaResponse();
			doaResponse.setSerialNumber(productSn);
		}
		if (checkReset) {
			Request request = MasterResetRequestFactory.createCheckProductResetRequest(doaResponse);
			try {
				// Only whether the request succeeds matters. The response properties are ignored,
				// and null is always returned to the next step.
				processRequestSynchronously(request);
				setState(WorkflowStepState.SUCCESS);
			} catch (RfException e) {
				setState(WorkflowStepState.ERROR);
				logger.error("Error while trying to get the IA of a product", e);
			}
		} else {
			setState(WorkflowStepState.SUCCESS);
			logger.debug("no check of reset");
		}

		return null;
	}
}
