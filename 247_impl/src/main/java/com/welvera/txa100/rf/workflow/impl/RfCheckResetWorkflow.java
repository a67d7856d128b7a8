package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.rf.workflow.RfDiscoveryConditions;
import com.welvera.txa100.rf.workflow.impl.step.CheckResetStep;
import com.welvera.txa100.rf.workflow.impl.step.WrapUpRfResetStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

/**
 * Gestion du workflow de Reset des units RF
 */
public class RfCheckResetWorkflow extends AbstractRequestWorkflowManager {

	/** premier step du workflow **/
	private AbstractWorkflowStep start;

	/**
	 * Instantiates a new rf check reset workflow.
	 * 
	 * @param bc
	 *            the bc
	 * @param productSn
	 *            the product sn
	 */
	public RfCheckResetWorkflow(final BundleContext bc, final SerialNumber productSn) {
		// consumerManager comes from the superclass and is needed by both steps built below.
		super(bc);

		// Step de reset du product
		this.start = new CheckResetStep("reset products step", bc, consumerManager, productSn, true);

		// Wrap up reset
		final AbstractWorkflowStep end = new WrapUpRfResetStep("end of Rf reset step", bc, consumerManager);

		// Flow de base
		start.on(RfDiscoveryConditions.ONSUCCESS, end);
		// Success and error both lead to the wrap-up step, so it runs whatever the check outcome.
		start.on(RfDiscoveryConditions.ONERROR, end);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hg.osgi.fwk.utils.workflow.AbstractWorkflowManager#getFirstStep()
	 */
	@Override
	public AbstractWorkflowStep getFirstStep() {
		// The check step is the entry point of every run.
		return start;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hg.osgi.fwk.utils.workflow.AbstractWorkflowManager#afterStop()
	 */
	@Override
	protected void afterStop() {
	}

}
