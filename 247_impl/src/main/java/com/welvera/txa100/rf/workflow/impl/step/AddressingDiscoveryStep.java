/*
 * Launches an RfAddressingWorkflow for each discovered product whose media is RF, then passes the
 * whole discovered list on unchanged as the step output. The list arrives as the step parameter; a
 * parameter that is not a List yields an empty list and no workflow at all. No request is sent
 * from this step, and once the loop completes the state is SUCCESS, so the inherited getNextStep
 * follows the ONSUCCESS branch.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.rf.workflow.impl.RfAddressingWorkflow;
import com.hg.osgi.fwk.utils.workflow.WorkflowManager;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Addressing workflow step: an addressing workflow is launched for every discovered RF product,
 * then the discovered products are returned
 */
public class AddressingDiscoveryStep extends AbstractRequestWorkflowStep {

	IndividualAddressRepository individualAddressRepository;
	Collection<Product> products;
	/**
	 * Holds only the workflow created for the most recent RF product; each new product replaces
	 * the reference.
	 */
	private WorkflowManager addressingWorkFlow = null;

	public AddressingDiscoveryStep(final String name, final BundleContext bc,
			final IndividualAddressRepository individualAddressRepository, final Collection<Product> products, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.individualAddressRepository = individualAddressRepository;
		this.products = products;
	}

	@Override
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);
		List<Product> discoveredProducts = new ArrayList<>();
		if (param instanceof List<?>) {
			// The cast is unchecked: elements are assumed to be Product, and any other element
			// fails in the loop below.
			discoveredProducts.addAll((List<Product>) param);
		}

		// first, addressing only the RF products
		for (Product product : discoveredProducts) {
			// getMedia must return a non-null value, since equals is called on it.
			if (product.getMedia().equals(MediaType.RF)) {
				addressingWorkFlow = new RfAddressingWorkflow(product,
						bc, individualAddressRepository);
				addressingWorkFlow.launch();
			}
		}

		setState(WorkflowStepState.SUCCESS);
		return discoveredProducts;
	}
}
