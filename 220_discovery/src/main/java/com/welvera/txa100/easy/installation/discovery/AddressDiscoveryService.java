package com.welvera.txa100.easy.installation.discovery;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.rf.workflow.DiscoveryStep;
import com.welvera.txa100.rf.workflow.ProductWorkflowStep;

import java.util.Collection;

/**
 * Service that locks/reinit the products addresses
 */
public interface AddressDiscoveryService extends ProductWorkflowStep, DiscoveryStep {

    /**
     * Products handled by this step; callers should not assume an order, since only a Collection
     * is promised.
     */
    Collection<Product> getProducts();

	/**
	 * @return true if the discovery is finished
	 */
	boolean isTreatmentFinished();

}
