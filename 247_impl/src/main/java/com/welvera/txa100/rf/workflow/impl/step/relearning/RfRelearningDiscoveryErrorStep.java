/*
 * Marks every product in a list input as DISCOVERY_KO and appends them to the collection given at
 * construction, when there is one. The input is then passed on unchanged; a non-list input is
 * passed on with nothing done.
 */
package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Step marking the given relearned products as failed in discovery and adding them to the relearned products.
 */
public class RfRelearningDiscoveryErrorStep extends AbstractRequestRelearnRfWorkflowStep {

    /** RF relearned products. */
    Collection<Product> relearnedRfProducts;
    private Collection<Product> relearnedProducts;

    /** Constructor. */
    public RfRelearningDiscoveryErrorStep(final String name, final BundleContext bc, 
            ConsumerManager consumerManager, Collection<Product> relearnedProducts) {
        super(name, bc, consumerManager);
        this.relearnedProducts = relearnedProducts;
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public Object process(final Object param) {
        setState(WorkflowStepState.PROCESSING);

        if (param instanceof List<?>) {
            // The field keeps the last list input.
            relearnedRfProducts = (List<Product>) param;
            for (Product relearnedProduct : relearnedRfProducts) {
                relearnedProduct.setRelearningState(RelearningState.DISCOVERY_KO);
            }
            
            if (relearnedProducts != null)
                relearnedProducts.addAll(relearnedRfProducts);
        }
        // State is left at PROCESSING here, so the inherited getNextStep takes its default branch
        // and returns the ONERROR step.
        return param;
    }
}
