package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.RfDiscoveryConditions;
import com.welvera.txa100.rf.workflow.impl.step.AddressingDiscoveryStep;
import com.welvera.txa100.rf.workflow.impl.step.LaunchDiscoveryStep;
import com.welvera.txa100.rf.workflow.impl.step.ReadDiscoveryResultsStep;
import com.welvera.txa100.rf.workflow.impl.step.SetProductsInProgModeStep;
import com.welvera.txa100.rf.workflow.impl.step.WrapUpRfDiscoveryStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import java.util.Collection;

import org.osgi.framework.BundleContext;

/**
 * Gestion du workflow de discovery des units RF
 */
public class RfDiscoveryWorkflow extends AbstractRequestWorkflowManager {

	/** premier step du workflow **/
	private AbstractWorkflowStep start;

	/**
	 * Instantiates a new rf discovery workflow.
	 * 
	 * @param products
	 *            the products
	 * @param bc
	 *            the bc
	 * @param individualAddressRepository
	 *            individual address repository
	 * @param discoveryProgressInfo
	 *            the discovery progress info
	 */
	public RfDiscoveryWorkflow(final Collection<Product> products, final BundleContext bc, final IndividualAddressRepository individualAddressRepository, final DiscoveryProgressInfo discoveryProgressInfo) {
		// consumerManager is set by the superclass before the steps below take it.
		super(bc);

		// Démarrage du discovery des unités Rf
		this.start = new LaunchDiscoveryStep("start Rf Discovery", bc, consumerManager);

		// Récupération des résultats du discovery
		final AbstractWorkflowStep readResults = new ReadDiscoveryResultsStep("read Discovery results", bc, consumerManager, discoveryProgressInfo);

		// Passage des produits en mode programmation
		final AbstractWorkflowStep setProductsInProgMode = new SetProductsInProgModeStep("set products in prog mode", bc, consumerManager);

		// Adressage de chaque produit
		final AbstractWorkflowStep addressingDiscoveryStep = new AddressingDiscoveryStep("addressing the products", bc, individualAddressRepository, products, consumerManager);

		// Wrap up discovery
		final AbstractWorkflowStep end = new WrapUpRfDiscoveryStep("end of RF Discovery", bc, products, consumerManager, discoveryProgressInfo);

		// Flow de base
		start.on(RfDiscoveryConditions.ONSUCCESS, readResults);
		// Every error leads straight to the wrap-up step, which may restart discovery or end it.
		start.on(RfDiscoveryConditions.ONERROR, end);
		readResults.on(RfDiscoveryConditions.ONSUCCESS, setProductsInProgMode);
		readResults.on(RfDiscoveryConditions.ONERROR, end);
		setProductsInProgMode.on(RfDiscoveryConditions.ONSUCCESS, addressingDiscoveryStep);
		setProductsInProgMode.on(RfDiscoveryConditions.ONERROR, end);
		// Addressing success and error both reach the wrap-up step, which also gets products and
		// progress info.
		addressingDiscoveryStep.on(RfDiscoveryConditions.ONSUCCESS, end);
		addressingDiscoveryStep.on(RfDiscoveryConditions.ONERROR, end);
		// STARTDISCOVERYAGAIN from the wrap-up step reruns the whole discovery from launch; the
		// loop ends only when the wrap-up step returns another condition.
		end.on(RfDiscoveryConditions.STARTDISCOVERYAGAIN, start);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hg.osgi.fwk.utils.workflow.AbstractWorkflowManager#getFirstStep()
	 */
	@Override
	public AbstractWorkflowStep getFirstStep() {
		// Each launch begins at the launch discovery step.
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
