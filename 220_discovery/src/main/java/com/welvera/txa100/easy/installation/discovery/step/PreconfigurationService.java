package com.welvera.txa100.easy.installation.discovery.step;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.rf.workflow.DiscoveryStep;
import com.welvera.txa100.rf.workflow.ProductWorkflowStep;

import java.util.Collection;

/**
 * Service that Set the products addresses and device descriptions
 */
public interface PreconfigurationService extends ProductWorkflowStep, DiscoveryStep {

    /**
     * Products whose address and device description this step sets.
     */
    Collection<Product> getProducts();

}
