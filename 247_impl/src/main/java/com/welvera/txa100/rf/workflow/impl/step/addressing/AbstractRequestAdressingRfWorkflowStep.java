/*
 * Routes an RF addressing step to its next workflow step based on its final state. SUCCESS picks
 * the step registered under ONSUCCESS, and every other state picks the ONERROR step. Subclasses
 * supply process() and may add extra routes before falling back here.
 */
package com.welvera.txa100.rf.workflow.impl.step.addressing;

import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.rf.workflow.RfAddressingConditions;
import com.welvera.txa100.rf.workflow.impl.step.AbstractRequestWorkflowStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public abstract class AbstractRequestAdressingRfWorkflowStep extends AbstractRequestWorkflowStep {

	public AbstractRequestAdressingRfWorkflowStep(String name, BundleContext bc, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

	@Override
	public AbstractWorkflowStep getNextStep() {
		AbstractWorkflowStep nextStep = null;
		switch (getState()) {
			case SUCCESS:
				nextStep = getStep(RfAddressingConditions.ONSUCCESS);
				break;
			default:
				nextStep = getStep(RfAddressingConditions.ONERROR);
				break;
		}
		return nextStep;
	}
}
