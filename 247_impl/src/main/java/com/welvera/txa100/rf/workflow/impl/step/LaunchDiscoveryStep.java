/*
 * Sends the RF discovery request and waits for its answer with a timeout of 15 instead of the
 * default 300 of processRequestSynchronously. The response properties are discarded; the step only
 * records SUCCESS or ERROR, which the inherited getNextStep maps to the ONSUCCESS or ONERROR
 * branch, and it always returns null.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.ProductRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

/**
 * Discovery workflow step: it sends the request launching an RF discovery
 * 
 */
public class LaunchDiscoveryStep extends AbstractRequestWorkflowStep {

	public LaunchDiscoveryStep(final String name, final BundleContext bc, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

	@Override
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);

		Request request = ProductRequestFactory.createRfDiscoveryRequest();
		try {
			processRequestSynchronously(request, 15);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createRfDiscoveryRequest request", e);
		}

		return null;
	}
}
