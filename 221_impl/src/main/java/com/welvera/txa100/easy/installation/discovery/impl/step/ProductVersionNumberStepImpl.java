/*
 * Reads the version number of each discovered product as a linear discovery workflow step,
 * reporting progress as it goes. processList resets the per-run counter, announces the start with
 * a STARTED event unless the component was activated as a cyclic discovery, and hands the list to
 * the inherited processing. process then takes one product per call, reads its version and
 * publishes the running count. The cyclic flag is fixed at activation, and getVersionedProducts
 * returns the products held by the base step.
 */
package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.installation.discovery.ProductVersionNumberService;
import com.welvera.txa100.easy.installation.discovery.step.ProductVersionNumberStep;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.DiscoveryStepEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

/**
 * The Class ProductVersionNumberStepImpl.
 */
@Component(factory = "ProductVersionNumberStepFactory")
public class ProductVersionNumberStepImpl extends AbstractGenericLinearWorkflowStep
		implements ProductVersionNumberStep {

	/** The is cyclic discovery. */
	private boolean isCyclicDiscovery = false;

	/** The product version number service. */
	@Reference
	private ProductVersionNumberService productVersionNumberService;

	/** The processed product number. */
	private int processedProductNumber;

	protected String getServiceDescription() {
		return "getting version numbers";
	}

	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/VersionNumber/";
	}

	/**
	 * Advances the iterator exactly once, so each call handles one product. The counter grows
	 * whatever readVersion does, so after three calls the progress shows 3.
	 */
	protected void process(ListIterator<Product> it) {
		productVersionNumberService.readVersion(it.next());
		processedProductNumber++;
		if (discoveryProgressInfo != null) {
			discoveryProgressInfo.setProcessedProductsCount(processedProductNumber);
		}
	}

	@Override
	protected void processList(List<Product> events) {
		// Reset here so a second run of the same instance counts from zero instead of adding to
		// the previous total.
		processedProductNumber = 0;
		final DateTime start = DateTime.now();
		sendStartProductVersion();
		super.processList(events);

		logger.debug("End of ReadVersion of all Products : " + (DateTime.now().getMillis() - start.getMillis()));

	}

	/**
	 * Send start product version.
	 */
	private void sendStartProductVersion() {
		// Cyclic runs send no STARTED event. Otherwise the event carries an empty property map,
		// and sendEvent delivers it synchronously as OSGi EventAdmin defines.
		if (!isCyclicDiscovery) {
			eventAdmin.sendEvent(new Event("com/welvera/knxng/services/product/VersionNumber/STARTED",
					new HashMap<String, Object>()));
		}
	}

	@Override
	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
		super.activate(componentContext, properties);
		// A missing property means false, and the null check avoids unboxing null into a boolean.
		isCyclicDiscovery = properties.get("isCyclicDiscovery") != null
				&& (Boolean) properties.get("isCyclicDiscovery");
	}

	@Override
	public Collection<Product> getVersionedProducts() {
		return getProducts();
	}

	public DiscoveryProgressInfo getProgressInfo() {
		return discoveryProgressInfo;
	}

	@Override
	protected void beforeProcess() {
		super.beforeProcess();
		// Progress info may be absent, so every progress update here and in process is guarded by
		// this null check.
		if (discoveryProgressInfo != null) {
			discoveryProgressInfo.setDiscoveryStep(DiscoveryStepEnum.PRODUCT_VERSION_READING);
			discoveryProgressInfo.setProcessedProductsCount(0);
		}
	}

	// Bind & unbind methods for OSGi DS.
	// /////////////////////////////////////////////////////////////////

	/**
	 * Bind product version number service.
	 *
	 * @param productVersionNumberService
	 *            the product version number service
	 */
	protected void bindProductVersionNumberService(final ProductVersionNumberService productVersionNumberService) {
		this.productVersionNumberService = productVersionNumberService;
	}

	/**
	 * Unbind product version number service.
	 *
	 * @param productVersionNumberService
	 *            the product version number service
	 */
	protected void unbindProductVersionNumberService(final ProductVersionNumberService productVersionNumberService) {
		// Clears the field only when the unbound instance is the one held, so unbinding an old
		// service after a newer one was bound keeps the newer reference.
		if (this.productVersionNumberService == productVersionNumberService) {
			this.productVersionNumberService = null;
		}
	}

}
