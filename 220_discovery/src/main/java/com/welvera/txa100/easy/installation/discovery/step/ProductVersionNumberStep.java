/*
 * A product workflow step that also acts as a discovery step, and exposes the products it has
 * versioned as a collection.
 */
package com.welvera.txa100.easy.installation.discovery.step;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.rf.workflow.DiscoveryStep;
import com.welvera.txa100.rf.workflow.ProductWorkflowStep;

import java.util.Collection;

/**
 * Service that read the versions of the microprogram
 */
public interface ProductVersionNumberStep extends ProductWorkflowStep, DiscoveryStep {

    Collection<Product> getVersionedProducts();

}
