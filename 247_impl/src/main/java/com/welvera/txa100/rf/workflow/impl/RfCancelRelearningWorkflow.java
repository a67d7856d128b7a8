package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.rf.workflow.RfRelearningConditions;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningReadResultsStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningSetPinCodeToTempStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningStartSearchStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

/**
 * Workflow utilisé pour refaire un programmation après lancement learning/restoration Cnx peut émettre à nouVeau après
 * Rf reset
 */
public class RfCancelRelearningWorkflow extends AbstractRequestWorkflowManager {

	/** premier step du workflow */
	private AbstractWorkflowStep start;

	/**
	 * Instantiates a new rf cancel relearning workflow.
	 * 
	 * @param bc
	 *            bundle context
	 * 
	 * @param couplerDAO
	 *            the coupler dao
	 */
	public RfCancelRelearningWorkflow(final BundleContext bc, final KnxCouplerDAO couplerDAO) {
		// consumerManager is set by the superclass here and passed to each step below.
		super(bc);

		// Initialisationde la recherche de coupler à programmer, ainsi que les filtres
		this.start = new RfRelearningStartSearchStep("set Filters and start Rf Relearning", bc, couplerDAO, consumerManager, KnxCommunicationConstants.TEMPORARY_PINCODE);

		// Step de remontée des résultats de programmation
		final AbstractWorkflowStep readResultsTemporary = new RfRelearningReadResultsStep("read Relearning RF results", bc, consumerManager);

		// Set le pin code l'adressage
		final AbstractWorkflowStep setActualPinCodeToTemp = new RfRelearningSetPinCodeToTempStep("set pincode to products", bc, couplerDAO, consumerManager);

		// Flow de base
		start.on(RfRelearningConditions.ONSUCCESS, readResultsTemporary);
		// Only success transitions are wired, so any other condition from these steps ends the
		// workflow.
		readResultsTemporary.on(RfRelearningConditions.ONSUCCESS, setActualPinCodeToTemp);
		// STARTDISCOVERYAGAIN loops back to the search step, repeating search, read and pin code
		// setting until another condition is returned.
		setActualPinCodeToTemp.on(RfRelearningConditions.STARTDISCOVERYAGAIN, start);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hg.osgi.fwk.utils.workflow.AbstractWorkflowManager#getFirstStep()
	 */
	@Override
	public AbstractWorkflowStep getFirstStep() {
		// Each launch starts with the search step, which uses the temporary pin code.
		return start;
	}

	@Override
	protected void afterStop() {
	}
}
