package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Workflow step for ReadRelearnResults request.
 * 
 */
public class RfRelearningReadResultsStep extends AbstractRequestRelearnRfWorkflowStep {

    /**
     * Constructor.
     * 
     * @param name workflow step name
     * @param bc bundle context
     * @param consumerManager consumer manager service
     */
    public RfRelearningReadResultsStep(String name, BundleContext bc, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
    }

    /**
     * Process workflow step.
     * <p>
     * This step executes a ReadRelearnResults request synchronously and returns the given products together with
     * the results as an object list.
     * 
     * @return Object
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);

        // The Set removes duplicates between the given products and the read results, so the
        // returned list has no guaranteed order.
        Set<Product> discoveredRfProducts = (param instanceof List) ?
                new HashSet<>((List<Product>) param) :
                new HashSet<Product>();

        Request request = RfRequestFactory.createReadRelearnResultsRequest(); 
        try {
            // A 10 is passed with this request; the results list under "product.products" is
            // merged into the input set.
            Map<String, Object> results = processRequestSynchronously(request, 10);
            discoveredRfProducts.addAll((List<Product>) results.get("product.products"));
            setState(WorkflowStepState.SUCCESS);
        } catch (RfException e) {
            setState(WorkflowStepState.ERROR);
            logger.error("Could not execute the ReadRelearnResults request", e);
        }
        // On error the input products are still returned, without new results, and the state is
        // ERROR.
        return new ArrayList<>(discoveredRfProducts);
    }

}
