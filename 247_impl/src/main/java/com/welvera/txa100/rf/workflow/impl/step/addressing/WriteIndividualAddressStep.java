/*
 * Writes an individual address to a product over RF. With the repository constructor, process()
 * generates a fresh RF address and first checks that it is free with an availability request. With
 * the fixed-address constructor, both of those steps are skipped. The addressAvailable flag
 * records the result of that check and lets getNextStep() route an unavailable address to
 * ADDRESS_UNAVAILABLE, while other outcomes use the inherited success/error choice.
 */
package com.welvera.txa100.rf.workflow.impl.step.addressing;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.rf.workflow.RfAddressingConditions;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class WriteIndividualAddressStep extends AbstractRequestAdressingRfWorkflowStep {

	private Product product;
	private IndividualAddressRepository individualAddressRepository;
	/**
	 * Tri-state: null when no availability check ran, true when it passed, false when it failed.
	 */
	private Boolean addressAvailable = null;
	private IndividualAddress individualAddress;

	public WriteIndividualAddressStep(String name, BundleContext bc, Product product, IndividualAddressRepository individualAddressRepository
								, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.product = product;
		this.individualAddressRepository = individualAddressRepository;
	}

	public WriteIndividualAddressStep(String name, BundleContext bc, Product product, IndividualAddress individualAddress
								, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.product = product;
		this.individualAddress = individualAddress;
	}

	@Override
	public Object process(Object param) {
		setState(WorkflowStepState.PROCESSING);
		SerialNumber serialNumber = product.getSerialNumber();
		// Generation runs only while no address is held. A generated address that passes the check
		// stays in the field, so a repeated call reuses it without checking again.
		if (individualAddress == null) {
			try {
				individualAddress = individualAddressRepository.generateAddress(MediaType.RF);
			} catch (AddressingException e) {
				logger.error("Can't get IndividualAddress on product : " + product.toString() + ".", e);
				setState(WorkflowStepState.ERROR);
				return null;
			}
			Request requestAddressAvailable = RfRequestFactory.createIndividualAddressAvailableRfRequest(individualAddress);
			try {
				processRequestSynchronously(requestAddressAvailable, 30);
				setState(WorkflowStepState.SUCCESS);
				addressAvailable = true;
			} catch (RfException e) {
				logger.error("address {} not available", individualAddress, e);
				setState(WorkflowStepState.ERROR);
				addressAvailable = false;
				// Dropping the rejected address makes the next call generate a new one.
				individualAddress = null;
				return null;
			}
		}
		Request request = RfRequestFactory.createWriteIndividualAddressRfRequest(serialNumber, individualAddress, product);
		try {
			processRequestSynchronously(request, 60);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			// A failed write clears the product's address and returns null. addressAvailable keeps
			// its earlier value, so routing falls back to ONERROR.
			product.setIndividualAddress(null);
			logger.error("Could not write the individual adress.", e);
			product.setIndividualAddress(null);
			return null;
		}
		return individualAddress;
	}

	@Override
	public AbstractWorkflowStep getNextStep() {
		// The flag is set false only by a rejected availability check. A generation failure on a
		// first call leaves it null and so routes to ONERROR.
		if (getState().equals(WorkflowStepState.ERROR) && (addressAvailable != null && !addressAvailable)) {
			return getStep(RfAddressingConditions.ADDRESS_UNAVAILABLE);
		} else {
			return super.getNextStep();
		}
	}
}
