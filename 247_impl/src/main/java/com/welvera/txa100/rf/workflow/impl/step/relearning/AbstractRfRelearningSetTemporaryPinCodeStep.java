package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.google.common.collect.Iterables;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.rf.workflow.RfRelearningConditions;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Abstract workflow step to process before SetPincodeToTemp or RazPincode.
 *
 */
public abstract class AbstractRfRelearningSetTemporaryPinCodeStep extends AbstractRequestRelearnRfWorkflowStep {

    /** Minimum number of loop in workflow. */
    protected static final int NB_MIN_LOOP = 2;
    /** Maximum number of loop in workflow. */
    protected static final int NB_MAX_LOOP = 64;

    /** total number of result from last ReadRelearnResults. */
    int nbResults;

    /** All discovered products. */
    private Collection<Product> newProducts;

    /** New products were found at last loop. */
    private List<Boolean> newProductsFound;

    /**
     * Constructor.
     * 
     * @param name workflow step name
     * @param bc bundle context
     * @param consumerManager consumer manager service
     */
    public AbstractRfRelearningSetTemporaryPinCodeStep(final String name, final BundleContext bc, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        newProductsFound = new ArrayList<>();
    }

    /**
     * Process workflow step.
     * <p>
     * It records whether the given products contain new ones, processes the given products and returns the
     * parameter unchanged.
     * 
     * @return Object the given parameter
     */
    @Override
    @SuppressWarnings({ "unchecked" })
    public Object process(final Object parameter) {
        setState(WorkflowStepState.PROCESSING);
        List<Product> relearnedProducts = null;

        if (parameter instanceof List<?>) {
            relearnedProducts = (List<Product>) parameter;

            nbResults = relearnedProducts.size();
        }

        // The first call seeds the set and always counts as having found new products. Later calls
        // count as new only if the set grew, so products seen before add nothing.
        if (newProducts == null) {
            newProducts = (relearnedProducts == null) ? new HashSet<Product>() : new HashSet<>(relearnedProducts);
            newProductsFound.add(true);
        } else {
            int size = newProducts.size();
            // relearnedProducts is null here when the parameter was not a List; addAll would then
            // throw.
            newProducts.addAll(relearnedProducts);
            newProductsFound.add(newProducts.size() > size);
        }

        logger.debug("newProductsFound : " + Iterables.getLast(newProductsFound));

        if (!CollectionUtils.isNullOrEmpty(relearnedProducts)) {

            processProducts(relearnedProducts);

        }
        setState(WorkflowStepState.SUCCESS);
        return parameter;
    }

    /**
     * Process relearned product to set pin code to temporary or to raz pin code.
     * 
     * @param relearnedProducts list of relearned product
     */
    abstract void processProducts(List<Product> relearnedProducts);

        

    @Override
    public AbstractWorkflowStep getNextStep() {
        
            // With NB_MIN_LOOP 2, discovery always restarts once. For example, after calls that
            // recorded [true], the size 1 is below 2, so it loops again.
            if (isFirstRun() || isNeedRestartDiscovery()) {
                logger.debug("STARTDISCOVERYAGAIN");
                return getStep(RfRelearningConditions.STARTDISCOVERYAGAIN);
            }
            
        logger.debug("FINISH");
        return super.getNextStep();
    }

        /**
         * First run.
         *
         * @return true, if successful
         */
        // First run
        private boolean isFirstRun() {
            return newProductsFound.size() < NB_MIN_LOOP;
        }

        /**
         * Need restart discovery.
         *
         * @return true, if successful
         */
        // End of loop or new product discovered
        private boolean isNeedRestartDiscovery() {
            // This loops while either of the last two runs found products and fewer than 64 runs
            // were recorded. For example, [true, false] restarts, while [true, false, false]
            // finishes. The size is at least 2 here because isFirstRun is checked first.
            return newProductsFound.size() < NB_MAX_LOOP && // lower than limit of loop
                    (Iterables.getLast(newProductsFound) || // require restart loop if last loop find new products
                            newProductsFound.get(newProductsFound.size() - 2)); // or penultimate loop find new products
        }
        

}
