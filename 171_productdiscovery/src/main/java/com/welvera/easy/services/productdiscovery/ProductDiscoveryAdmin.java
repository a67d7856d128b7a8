/*
 * Declares the admin contract for product discovery, which is also a linear workflow step and a
 * discovery step: start a run from parameters, read the last run's date and products, and clear
 * them.
 */
package com.welvera.easy.services.productdiscovery;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.DiscoveredProduct;
import com.welvera.txa100.rf.workflow.DiscoveryStep;
import com.welvera.txa100.rf.workflow.LinearWorkflowStep;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;

public interface ProductDiscoveryAdmin extends LinearWorkflowStep, DiscoveryStep
{

	DiscoveryState start(Map<String, Object> parameters);
	
	DateTime getLastDiscoveryDate();
	
	Collection<DiscoveredProduct> getLastDiscoveredProducts();

	void clearDiscoveredProducts(Map<String, Object> parameters);

}
