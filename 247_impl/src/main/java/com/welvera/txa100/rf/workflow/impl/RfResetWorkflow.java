/*
 * Resets one RF product, given by individual address and serial number, in three steps: a reset
 * step, then a check step that receives the checkReset flag, then a wrap-up step. Every result,
 * errors included, ends at the wrap-up step.
 */
package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.rf.workflow.RfDiscoveryConditions;
import com.welvera.txa100.rf.workflow.impl.step.CheckResetStep;
import com.welvera.txa100.rf.workflow.impl.step.ResetRfProductsStep;
import com.welvera.txa100.rf.workflow.impl.step.WrapUpRfResetStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public class RfResetWorkflow extends AbstractRequestWorkflowManager {

    private AbstractWorkflowStep start;

    public RfResetWorkflow(BundleContext bc, IndividualAddress ia, SerialNumber serialNumber, boolean checkReset) {
        super(bc);

        start = new ResetRfProductsStep("reset products step", bc, ia, serialNumber, consumerManager);
        // Named readIABySN but built as a CheckResetStep, which is where the caller's checkReset
        // flag goes.
        AbstractWorkflowStep readIABySN = new CheckResetStep("reset products step", bc, consumerManager, checkReset);
        AbstractWorkflowStep end = new WrapUpRfResetStep("end of Rf reset step", bc, consumerManager);

        start.on(RfDiscoveryConditions.ONSUCCESS, readIABySN);
        start.on(RfDiscoveryConditions.ONERROR, end);
        readIABySN.on(RfDiscoveryConditions.ONSUCCESS, end);
        readIABySN.on(RfDiscoveryConditions.ONERROR, end);
    }

    @Override
    public AbstractWorkflowStep getFirstStep() {
        return start;
    }

    /**
     * Nothing is undone when this run is stopped.
     */
    @Override
    protected void afterStop() {
    }

}
