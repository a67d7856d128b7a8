/*
 * Linear step that also exposes the products it works on and its event service.
 */
package com.welvera.txa100.rf.workflow;

import com.welvera.easy.product.model.Product;

import java.util.Collection;

import org.osgi.service.event.EventAdmin;

public interface ProductWorkflowStep extends LinearWorkflowStep {
    
    Collection<Product> getProducts();
    
    EventAdmin getEventAdmin();

}
