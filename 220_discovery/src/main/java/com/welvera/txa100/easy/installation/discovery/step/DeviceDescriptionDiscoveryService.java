package com.welvera.txa100.easy.installation.discovery.step;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.rf.workflow.DiscoveryStep;
import com.welvera.txa100.rf.workflow.LinearWorkflowStep;

import java.util.Collection;

/**
 * Service that read the devices description
 *
 */
public interface DeviceDescriptionDiscoveryService extends LinearWorkflowStep, DiscoveryStep {

    /**
     * Products whose device description this step reads.
     */
    Collection<Product> getProducts();

    /**
     * @return true if the discovery is finished
     */
    boolean isTreatmentFinished();

}
