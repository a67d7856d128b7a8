/*
 * Writes a domain address to a product identified by its serial number, using the individual
 * address passed in as param. On success process() returns that same address, and on failure it
 * returns null. The state it sets decides the inherited ONSUCCESS or ONERROR route.
 */
package com.welvera.txa100.rf.workflow.impl.step.addressing;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class WriteDomainAddressStep extends AbstractRequestAdressingRfWorkflowStep {

	private Product product;

	public WriteDomainAddressStep(String name, BundleContext bc, Product product, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.product = product;
	}

	@Override
	public Object process(Object param) {
		setState(WorkflowStepState.PROCESSING);
		SerialNumber serialNumber = product.getSerialNumber();
		IndividualAddress individualAddress = (IndividualAddress) param;
		Request request = RfRequestFactory.createWriteDomainAddressRfRequest(serialNumber, individualAddress, product);
		try {
			// Returning inside the try means the address is handed back only when the request
			// completed without an RfException. The catch falls through to null.
			processRequestSynchronously(request, 90);
			setState(WorkflowStepState.SUCCESS);
			return individualAddress;
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createWriteDomainAddressRfRequest request.", e);
		}
		return null;
	}
}
