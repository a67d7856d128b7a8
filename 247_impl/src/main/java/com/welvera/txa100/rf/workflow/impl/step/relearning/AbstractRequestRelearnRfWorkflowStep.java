package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.rf.workflow.RfRelearningConditions;
import com.welvera.txa100.rf.workflow.impl.step.AbstractRequestWorkflowStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

/**
 * Base workflow step for RF relearning, going to the success or error step depending on the state.
 */
public abstract class AbstractRequestRelearnRfWorkflowStep extends AbstractRequestWorkflowStep {

    /**
     * Constructor.
     * 
     * @param name workflow step name
     * @param bc bundle context
     * @param consumerManager consumer manager service
     */
    public AbstractRequestRelearnRfWorkflowStep(String name, BundleContext bc, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
    }

    @Override
    public AbstractWorkflowStep getNextStep() {
        AbstractWorkflowStep nextStep = null;
        // Any state other than SUCCESS, including PROCESSING or ERROR, leads to the ONERROR step,
        // so a subclass that never sets SUCCESS always takes the error branch.
        switch (getState()) {
        case SUCCESS:
            nextStep = getStep(RfRelearningConditions.ONSUCCESS);
            break;
        default:
            nextStep = getStep(RfRelearningConditions.ONERROR);
            break;
        }
        return nextStep;
    }
}
