package com.welvera.txa100.rf.workflow.impl;

import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowManager;

import org.osgi.framework.BundleContext;

/**
 * Description des contextes de RF Discovery et RF Programmation
 */
public abstract class AbstractRequestWorkflowManager extends AbstractWorkflowManager {

	/** Consumer manager utilisé pour la transmission des trames **/
	protected final ConsumerManager consumerManager;

	/**
	 * Instantiates a new abstract request workflow manager.
	 * 
	 * @param bc
	 *            the bc
	 */
	public AbstractRequestWorkflowManager(final BundleContext bc) {
		// Utilisation du ConsumerManager
		consumerManager = (ConsumerManager) bc.getService(bc.getServiceReference(ConsumerManager.class.getName()));
	}
}
