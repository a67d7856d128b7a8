package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.rf.workflow.RfAddressingConditions;
import com.welvera.txa100.rf.workflow.impl.step.addressing.InitAddressingStep;
import com.welvera.txa100.rf.workflow.impl.step.addressing.RemoveFiltersAddressStep;
import com.welvera.txa100.rf.workflow.impl.step.addressing.RfDownloadSetPinCodeStep;
import com.welvera.txa100.rf.workflow.impl.step.addressing.SetProductModeTX100Step;
import com.welvera.txa100.rf.workflow.impl.step.addressing.WriteDomainAddressStep;
import com.welvera.txa100.rf.workflow.impl.step.addressing.WriteIndividualAddressStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

/**
 * Gestion du workflow download/laod d'un product Rf en RF/x-100
 */
public class RfDownloadAddressingWorkflow extends AbstractRequestWorkflowManager {

	/** Premier step */
	private AbstractWorkflowStep start;
	
	/**
	 * Instantiates a new Rf download addressing workflow.
	 *
	 * @param couplerDAO the coupler dao
	 * @param product the product
	 * @param bc the bc
	 * @param individualAddress the individual address
	 */
	public RfDownloadAddressingWorkflow(final KnxCouplerDAO couplerDAO, final Product product, final BundleContext bc, final IndividualAddress individualAddress) {
		// The superclass must set consumerManager before the steps below receive it.
		super(bc);

		//Set the coupler product domain address
		start = new InitAddressingStep("set coupler product domain address", bc, product, consumerManager);
		
		// Set pin code on product with factory address
		final AbstractWorkflowStep setPinCodeStep = new RfDownloadSetPinCodeStep("set pin code on product", bc, product, couplerDAO, IndividualAddressConstants.RF_FACTORY_ADDRESS, consumerManager);
		
		//Write the individual address
		final AbstractWorkflowStep writeIA = new WriteIndividualAddressStep("write address on RfProduct", bc, product, individualAddress, consumerManager);

		// Ecriture de l'adresse de domaine
		final AbstractWorkflowStep writeDoA = new WriteDomainAddressStep("write domain on RfProduct", bc, product, consumerManager);

		//Write the installation coupler domain address
		final AbstractWorkflowStep removeFiltersAddressing = new RemoveFiltersAddressStep("set coupler installation domain address", bc, product, consumerManager);
		
		// Le product passe en mode x100 (non programmable)
		final AbstractWorkflowStep modeTx100 = new SetProductModeTX100Step("set RfProduct in TX100 mode", bc, product, consumerManager);
		
		// Flow de base
		start.on(RfAddressingConditions.ONSUCCESS, setPinCodeStep);
		// The pin code is set using the RF factory address, so it must come before the individual
		// address is written.
		setPinCodeStep.on(RfAddressingConditions.ONSUCCESS, writeIA);
		// A pin code failure skips the address writes but still removes the filters and sets TX100
		// mode.
		setPinCodeStep.on(RfAddressingConditions.ONERROR, removeFiltersAddressing);
		writeIA.on(RfAddressingConditions.ONSUCCESS, writeDoA);
		writeIA.on(RfAddressingConditions.ONERROR, removeFiltersAddressing);
		// ADDRESS_UNAVAILABLE re-runs the address write on the same step until success or error.
		writeIA.on(RfAddressingConditions.ADDRESS_UNAVAILABLE, writeIA);
		// Both outcomes of the domain write lead to filter removal, so the coupler domain address
		// is always restored.
		writeDoA.on(RfAddressingConditions.ONSUCCESS, removeFiltersAddressing);
		writeDoA.on(RfAddressingConditions.ONERROR, removeFiltersAddressing);
		// There is no error transition from filter removal; a failure there stops the flow before
		// TX100 mode.
		removeFiltersAddressing.on(RfAddressingConditions.ONSUCCESS, modeTx100);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hg.osgi.fwk.utils.workflow.AbstractWorkflowManager#getFirstStep()
	 */
	@Override
	public AbstractWorkflowStep getFirstStep() {
		// Init has no error transition, so an init failure ends the flow at once.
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
