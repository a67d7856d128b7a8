/*
 * Sends the wrap-up request that ends an RF reset, waiting with the default timeout of 300, and
 * passes its input parameter through unchanged. Only the state shows the outcome: SUCCESS or
 * ERROR, which the inherited getNextStep maps to the ONSUCCESS or ONERROR branch.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

/**
 * Send a request to wrap up the reset
 * 
 */
public class WrapUpRfResetStep extends AbstractRequestWorkflowStep {

	public WrapUpRfResetStep(final String name, final BundleContext bc, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

	@Override
	public Object process(final Object parameter) {
		setState(WorkflowStepState.PROCESSING);
		Request request = MasterResetRequestFactory.createWrapUpRfResetRequest();
		try {
			processRequestSynchronously(request);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createWrapUpRfResetRequest request", e);
		}

		// The parameter is returned even on ERROR, so a following step still receives it.
		return parameter;
	}
}
