package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * RfRelearningSetTemporaryPinCodeStep sends a SetTemporary PinCode request to all Rf Devices learned during Relearn Mode.
 *
 *
 */
public class RfRelearningSetTemporaryPinCodeStep extends AbstractRfRelearningSetTemporaryPinCodeStep {

	/** Products that received the temporary pincode **/
	private Collection<Product> products;

	/**
	 * Constructor for RfRelearningSetTemporaryPinCodeStep.
	 * 
	 * @param name
	 *            name of the new Workflow Step
	 * @param bc
	 *            the {@link BundleContext} which will be used to obtain services from the OSGi environment
	 * @param products
	 *            the {@link Collection} of {@link Product} to which the products that received the temporary pincode are added
	 * @param consumerManager
	 *            the {@link ConsumerManager} used to process requests
	 */
	public RfRelearningSetTemporaryPinCodeStep(final String name, final BundleContext bc, final Collection<Product> products, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.products = products;
	}

	@Override
	void processProducts(final List<Product> relearnedProducts) {
		// Successful products are gathered here first and added to the shared collection in one
		// call once the loop ends.
		final List<Product> productsWithTempPinCode = new ArrayList<Product>();
		for (final Product product : relearnedProducts) {
			// A failure on one product is logged and skipped, so the others still get the
			// temporary pincode.
			try {
				final Request request = RfRequestFactory.createSetPincodeRequest(KnxCommunicationConstants.TEMPORARY_PINCODE, product, product.getIndividualAddress());
				// Waits up to 30 for the answer; the unit is set by processRequestSynchronously.
				processRequestSynchronously(request, Integer.valueOf(30));
				// Only reached when the request did not throw, so the collection holds only
				// products that accepted the pincode.
				productsWithTempPinCode.add(product);
			} catch (final RfException e) {
				logger.error("Could not execute the Set temporary Pincode request", e);
			}
		}
		// Adds to the collection handed in by the caller, which keeps it after this step; earlier
		// entries are never removed.
		products.addAll(productsWithTempPinCode);
	}
}
