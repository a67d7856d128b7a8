package com.welvera.txa100.rf.workflow;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.utils.workflow.WorkflowResponse;

/**
 * Entry points that start the RF workflows; the boolean results only tell whether the workflow
 * began, not how it ended.
 */
public interface RfWorkflowService {
    
    /**
     * Launches the RF downloading address workflow
     * 
     * @param individualAddress
     * @param product
     * @return <code>true</code> if the worklow has started, <code>false</code> otherwise
     */
    boolean launchRfDownloadAddressingWorkflow(IndividualAddress individualAddress, Product product);

    /**
     * Launches the RF check reset workflow
     * 
     * @param serialNumber
     * @return <code>true</code> if the worklow has started, <code>false</code> otherwise
     */
    boolean launchRfCheckResetWorkflow(SerialNumber serialNumber);

    /**
     * Launches the RF reset workflow with IA
     * 
     * @param individualAddress
     * @param serialNumber
     * @param withSetConfig
     * @return <code>true</code> if the worklow has started, <code>false</code> otherwise
     */
    boolean launchRfResetWorkflow(IndividualAddress individualAddress, SerialNumber serialNumber, boolean withSetConfig);
    
    /**
     * Launches the RF reset workflow without IA
     * 
     * @return workflow response
     */
    WorkflowResponse launchRfResetWorkflowUnknownProduct();
}
