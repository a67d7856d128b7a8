/*
 * For each product in the input flagged repeatable, asks the product whether it acts as a repeater
 * and records the answer on it, then returns the same collection. Products not flagged are
 * untouched. Request failures are only logged, and the state ends as SUCCESS in every case.
 */
package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * The Class RfRelearningRepeaterStep.
 */
public class RfRelearningRepeaterStep extends AbstractRequestRelearnRfWorkflowStep {

    /**
     * Constructor.
     */
    public RfRelearningRepeaterStep(final String name, final BundleContext bc, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object process(final Object param) {
        setState(WorkflowStepState.PROCESSING);
        final Collection<Product> relearnedRfProducts = (List<Product>) param;
        if (!CollectionUtils.isNullOrEmpty(relearnedRfProducts)) {
            for (Product product : relearnedRfProducts) {
                if (product.isRepeatable()) {
                    sendRequest(product);
                }
            }
        }
        setState(WorkflowStepState.SUCCESS);
        // Returns the input itself, with the products changed in place; a null input is returned
        // as null.
        return relearnedRfProducts;
    }

    private void sendRequest(Product product) {
        Request request = RfRequestFactory.createReadRepeaterRequest(product);
        try {
            final Map<String, Object> props = processRequestSynchronously(request, 10);
            // An empty or null answer leaves the product's repeater flag as it was.
            if (props != null && !props.isEmpty()) {
                // The Boolean under the repeater key is unboxed before being set.
                final boolean isRepeater = (Boolean) props.get("repeater");
                product.setRepeater(isRepeater);
            }
        } catch (RfException e) {
            logger.error("Error during relearning Repeater request of product " + product.getId(), e);
        }
    }

}
