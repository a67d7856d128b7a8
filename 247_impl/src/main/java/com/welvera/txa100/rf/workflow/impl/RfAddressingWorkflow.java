package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.rf.workflow.RfAddressingConditions;
import com.welvera.txa100.rf.workflow.impl.step.addressing.InitAddressingStep;
import com.welvera.txa100.rf.workflow.impl.step.addressing.RemoveFiltersAddressStep;
import com.welvera.txa100.rf.workflow.impl.step.addressing.SetProductModeTX100Step;
import com.welvera.txa100.rf.workflow.impl.step.addressing.WriteDomainAddressStep;
import com.welvera.txa100.rf.workflow.impl.step.addressing.WriteIndividualAddressStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

/**
 * Gestion du workflow d'adressage des units RF
 */
public class RfAddressingWorkflow extends AbstractRequestWorkflowManager {

	/** premier step du workflow **/
	private AbstractWorkflowStep start;

	/**
	 * Instantiates a new rf addressing workflow.
	 * 
	 * @param product
	 *            product with domain address data
	 * 
	 * @param bc
	 *            the bc
	 * @param individualAddressRepository
	 *            individual address repository
	 */
	public RfAddressingWorkflow(final Product product, final BundleContext bc, final IndividualAddressRepository individualAddressRepository) {
		// The superclass fetches consumerManager from the bundle context, so it must run before
		// any step below is built with it.
		super(bc);

		// Initialisation de l'adressage RF
		this.start = new InitAddressingStep("start Rf Addressing", bc, product, consumerManager);

		// Ecriture de l'adresse individuelle
		final AbstractWorkflowStep writeIA = new WriteIndividualAddressStep("write address on RfProduct", bc, product, individualAddressRepository, consumerManager);

		// Ecriture de l'adresse de domaine
		final AbstractWorkflowStep writeDoA = new WriteDomainAddressStep("write domain on RfProduct", bc, product, consumerManager);

		// Supprime le filtre d'adressage utilisé lors de la découverte
		final AbstractWorkflowStep removeFilters = new RemoveFiltersAddressStep("remove filter for adressing", bc, product, consumerManager);

		// Le product passe en mode x100 (non programmable)
		final AbstractWorkflowStep modeTx100 = new SetProductModeTX100Step("set RfProduct in TX100 mode", bc, product, consumerManager);

		// Flow de base
		start.on(RfAddressingConditions.ONSUCCESS, writeIA);
		// An init failure still runs removeFilters so the discovery filter is cleared and the
		// product can reach TX100 mode.
		start.on(RfAddressingConditions.ONERROR, removeFilters);
		writeIA.on(RfAddressingConditions.ONSUCCESS, writeDoA);
		writeIA.on(RfAddressingConditions.ONERROR, removeFilters);
		// ADDRESS_UNAVAILABLE re-enters the same step to try another address; the loop ends only
		// on success or error.
		writeIA.on(RfAddressingConditions.ADDRESS_UNAVAILABLE, writeIA);
		// Domain write success and failure both converge on removeFilters so filters are always
		// removed.
		writeDoA.on(RfAddressingConditions.ONSUCCESS, removeFilters);
		writeDoA.on(RfAddressingConditions.ONERROR, removeFilters);
		// removeFilters has no error transition, so a failure there ends the flow without setting
		// TX100 mode.
		removeFilters.on(RfAddressingConditions.ONSUCCESS, modeTx100);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hg.osgi.fwk.utils.workflow.AbstractWorkflowManager#getFirstStep()
	 */
	@Override
	public AbstractWorkflowStep getFirstStep() {
		// Every run starts at the init step; the graph is built once in the constructor.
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
