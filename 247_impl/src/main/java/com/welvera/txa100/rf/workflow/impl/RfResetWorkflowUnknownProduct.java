/*
 * Resets an RF product that the caller does not identify, in a five-step chain: read the pin code,
 * get products with it, reset, check the reset, then wrap up. No step receives product data in its
 * constructor, so the inherited consumerManager, passed to every step, is the only shared object
 * shown here. Any failure jumps straight to the wrap-up step and skips the steps between.
 */
package com.welvera.txa100.rf.workflow.impl;

import com.welvera.txa100.rf.workflow.RfDiscoveryConditions;
import com.welvera.txa100.rf.workflow.impl.step.CheckResetStep;
import com.welvera.txa100.rf.workflow.impl.step.ReadCodePinStep;
import com.welvera.txa100.rf.workflow.impl.step.ReadDoARecordStep;
import com.welvera.txa100.rf.workflow.impl.step.ResetRfProductsStep;
import com.welvera.txa100.rf.workflow.impl.step.WrapUpRfResetStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public class RfResetWorkflowUnknownProduct extends AbstractRequestWorkflowManager {

    private AbstractWorkflowStep start;

    public RfResetWorkflowUnknownProduct(BundleContext bc) {
        super(bc);

        start = new ReadCodePinStep("read code pin step", bc, consumerManager);
        AbstractWorkflowStep getProduct = new ReadDoARecordStep("get products with code pin", bc,
                consumerManager);
        AbstractWorkflowStep resetProducts = new ResetRfProductsStep("reset products step", bc, consumerManager);
        // The check flag is fixed to true here, whereas RfResetWorkflow takes it from the caller.
        AbstractWorkflowStep sendIAReadBySN = new CheckResetStep("reset products step", bc, consumerManager, true);
        AbstractWorkflowStep end = new WrapUpRfResetStep("end of Rf reset step", bc, consumerManager);

        start.on(RfDiscoveryConditions.ONSUCCESS, getProduct);
        start.on(RfDiscoveryConditions.ONERROR, end);
        getProduct.on(RfDiscoveryConditions.ONSUCCESS, resetProducts);
        getProduct.on(RfDiscoveryConditions.ONERROR, end);
        resetProducts.on(RfDiscoveryConditions.ONSUCCESS, sendIAReadBySN);
        resetProducts.on(RfDiscoveryConditions.ONERROR, end);
        sendIAReadBySN.on(RfDiscoveryConditions.ONSUCCESS, end);
        sendIAReadBySN.on(RfDiscoveryConditions.ONERROR, end);
    }

    @Override
    public AbstractWorkflowStep getFirstStep() {
        return start;
    }

    @Override
    protected void afterStop() {
    }

}
