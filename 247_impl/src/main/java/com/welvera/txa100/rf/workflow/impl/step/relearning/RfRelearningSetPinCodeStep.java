/*
 * Sends a SetPincode request with the installation pin code to each product in the collection
 * given at construction, ignoring the step input. An empty or null collection sets ERROR, so the
 * inherited getNextStep goes to ONERROR. Otherwise the state is SUCCESS even when every request
 * failed.
 */
package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.Collection;

import org.osgi.framework.BundleContext;

/**
 * The Class RfRelearningSetPinCodeStep.
 */
public class RfRelearningSetPinCodeStep extends AbstractRequestRelearnRfWorkflowStep {

    /** RF relearned products. */
    private Collection<Product> relearnedRfProducts;

    /** KNX coupler dao. */
    private KnxCouplerDAO couplerDAO;

    /**
     * Constructor.
     * 
     * @param name the name
     * @param bc the bc
     * @param relearnedRfProducts the relearned rf products
     * @param couplerDAO the coupler DAO
     * @param consumerManager consumer manager service
     */
    public RfRelearningSetPinCodeStep(String name, BundleContext bc, Collection<Product> relearnedRfProducts, KnxCouplerDAO couplerDAO,
            ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.relearnedRfProducts = relearnedRfProducts;
        this.couplerDAO = couplerDAO;
    }

    @Override
    public Object process(final Object param) {
        setState(WorkflowStepState.PROCESSING);

        if (!CollectionUtils.isNullOrEmpty(relearnedRfProducts)) {

            for (Product product : relearnedRfProducts) {
                try {
                    // The install pin code is fetched from the coupler DAO again for each product.
                    Request request = RfRequestFactory.createSetPincodeRequest(couplerDAO.getInstallPinCode(), product, product.getIndividualAddress());

                    // 30 is the wait passed to processRequestSynchronously; the response is not
                    // used.
                    processRequestSynchronously(request, 30);
                } catch (RfException e) {
                    logger.error("Could not execute the SetPincode request", e);
                }
            }
            setState(WorkflowStepState.SUCCESS);
        } else {
            setState(WorkflowStepState.ERROR);
        }
        // The next step always receives null.
        return null;
    }
}
