/*
 * Supplies the per-product action of the temporary pin code step: each product of the current
 * relearn results gets a SetPincode request carrying the installation pin code.
 */
package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.List;

import org.osgi.framework.BundleContext;

public class RfRelearningSetPinCodeToTempStep extends AbstractRfRelearningSetTemporaryPinCodeStep {

    private KnxCouplerDAO couplerDAO;

    public RfRelearningSetPinCodeToTempStep(String name, BundleContext bc, KnxCouplerDAO couplerDAO,
            ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.couplerDAO = couplerDAO;
    }

    @Override
    void processProducts(List<Product> relearnedProducts) {
        // The base step calls this only with a non-empty list and sets SUCCESS afterwards. A
        // failed request below is therefore logged, and it neither changes the step's outcome nor
        // stops the loop.
        for (Product product : relearnedProducts) {
            try {
                Request request = RfRequestFactory.createSetPincodeRequest(couplerDAO.getInstallPinCode(), product,
                        product.getIndividualAddress());

                processRequestSynchronously(request, 30);
            } catch (RfException e) {
                logger.error("Could not execute the SetPincode request", e);
            }
        }

    }
}
