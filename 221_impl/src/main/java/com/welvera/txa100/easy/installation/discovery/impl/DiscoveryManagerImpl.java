/*
 * Runs on-demand product discovery through one worker created from a component factory with
 * isCyclicDiscovery set to false. startDiscovery creates the worker on first use and hands it to
 * the shared product executor; state, progress and finish requests are forwarded to it while it
 * exists, with IDLE or null returned otherwise. Discovery events other than STARTED remove the
 * worker from the executor but keep the reference; stopDiscovery stops and drops it, and clean
 * drops it without stopping it.
 */
package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.txa100.easy.installation.discovery.DiscoveryManager;
import com.welvera.txa100.easy.installation.discovery.ProductDiscoveryWorker;
import com.welvera.txa100.easy.installation.executor.ServiceExecutor;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.utils.services.ServiceUtils;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;

/*
 *
 * This class manages the product discovery
 * 
 */
@Component
@Service
@Properties({ @Property(name = "event.topics", value = "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/*") })
public class DiscoveryManagerImpl extends AbstractAsyncEventHandler implements DiscoveryManager {
	@Reference(name = "referenceDiscovery", target = "(component.factory=productDiscoveryWorker)")
	private ComponentFactory productDiscoveryWorkerFactory;
	@Reference
	private ServiceExecutor productExecutorService;
	@Reference
	private ProductDiscoveryAdmin serialNumberDiscoveryService;
	// Null before the first start and after stopDiscovery or clean; each query method checks it
	// before forwarding.
	private ProductDiscoveryWorker productDiscoveryWorker;

	@Override
	public synchronized void startDiscovery() {
		// Synchronized so concurrent starts cannot create two workers; a start while a worker is
		// held hands that same instance to the executor again.
		if (productDiscoveryWorker == null) {
			productDiscoveryWorker = getProductDiscoveryWorker();
		}
		productExecutorService.start(productDiscoveryWorker);
	}

	@Override
	public void stopDiscovery() {
		if (productDiscoveryWorker != null) {
			productDiscoveryWorker.stop();
			productDiscoveryWorker = null;
		}
	}

	@Override
	public DiscoveryState getDiscoveryState() {
		if (productDiscoveryWorker != null) {
			return productDiscoveryWorker.getState();
		} else {
			return DiscoveryState.IDLE;
		}
	}

	@Override
	public DateTime getLastDiscoveryDate() {
		// Comes from the serial-number discovery service, not from the worker, so it is available
		// even when no worker is held.
		return serialNumberDiscoveryService.getLastDiscoveryDate();
	}

	// Returns a new component instance on each call; callers keep it in productDiscoveryWorker.
	protected ProductDiscoveryWorker getProductDiscoveryWorker() {
		java.util.Properties factoryProps = new java.util.Properties();
		factoryProps.put("isCyclicDiscovery", false);

		return (ProductDiscoveryWorker) ServiceUtils.getNewInstanceFromComponentFactory(productDiscoveryWorkerFactory, factoryProps);
	}

	/**
	 * Any discovery event other than STARTED indicates that the discovery
	 * process terminated (normally or not).
	 */
	@Override
	public void doHandleEvent(Event event) {
		if ("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED".equals(event.getTopic())) {
			return;
		}

		// Because the reference is kept, getDiscoveryState and getDiscoveryProgressInfo still
		// report on the finished run until stop or clean.
		productExecutorService.remove(productDiscoveryWorker);
	}

	@Override
	public DiscoveryProgressInfo getDiscoveryProgressInfo() {
		if (productDiscoveryWorker != null) {
			return productDiscoveryWorker.getDiscoveryProgressInfo();
		} else {
			return null;
		}
	}

	@Override
	public void finishDiscovery() {
		if (productDiscoveryWorker != null) {
			productDiscoveryWorker.finishDiscovery();
		}
	}

	@Override
	public void clean() {
		// After this, getDiscoveryState answers IDLE and the next startDiscovery creates a new
		// worker.
		productDiscoveryWorker = null;
	}

	protected void bindReferenceDiscovery(ComponentFactory productDiscoveryWorkerFactory) {
		this.productDiscoveryWorkerFactory = productDiscoveryWorkerFactory;
	}

	// Clears the field only while it still holds the factory being unbound, so a newer binding
	// survives a late unbind.
	protected void unbindReferenceDiscovery(ComponentFactory factory) {
		if (this.productDiscoveryWorkerFactory == factory) {
			this.productDiscoveryWorkerFactory = null;
		}
	}

	protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
		this.productExecutorService = productExecutorService;
	}

	protected void unbindProductExecutorService(ServiceExecutor executor) {
		if (this.productExecutorService == executor) {
			this.productExecutorService = null;
		}
	}

	protected void bindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
		this.serialNumberDiscoveryService = serialNumberDiscoveryService;
	}

	protected void unbindSerialNumberDiscoveryService(ProductDiscoveryAdmin admin) {
		if (this.serialNumberDiscoveryService == admin) {
			this.serialNumberDiscoveryService = null;
		}
	}

}
