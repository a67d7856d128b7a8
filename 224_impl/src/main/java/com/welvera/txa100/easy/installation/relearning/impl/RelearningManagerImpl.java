/*
 * Exposes relearning control as an OSGi service. startRelearning obtains a worker from a component
 * factory, configured with the current thread count, and hands it to the executor service. stop,
 * stopScanning, finishRelearning and getRelearningInfo forward to that same worker when one
 * exists. The worker field is the shared state: it stays null until the first start and returns to
 * null after clean, so the next start builds a fresh worker. Every relearning event except STARTED
 * makes the executor drop the worker, and configuration changes update the stored thread count and
 * push it to a live worker.
 */
package com.welvera.txa100.easy.installation.relearning.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.installation.model.MappableRelearning;
import com.welvera.easy.services.common.RunnableManager;
import com.welvera.txa100.easy.dao.RelearningDAO;
import com.welvera.txa100.easy.installation.executor.ServiceExecutor;
import com.welvera.txa100.easy.installation.relearning.ProductRelearningWorker;
import com.welvera.txa100.easy.installation.relearning.RelearningManager;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.utils.services.ServiceUtils;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link RelearningManager} service. This class uses {@link ProductRelearningWorker} service.
 */
@Component(metatype = true)
@Service
@Properties({
		@Property(label = "discovery thread count", description = "Count of threads reading products on bus during discovery.", name = "discoveryThreadCount", intValue = 4),
		@Property(name = "event.topics", value = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/*") })
public class RelearningManagerImpl extends AbstractAsyncEventHandler implements RelearningManager {
	private Logger logger = LoggerFactory.getLogger(getClass());

	
	@Reference
	private ServiceExecutor productExecutorService;

	// Current worker shared by every operation; while it is null, stop, stopScanning and
	// finishRelearning do nothing and getRelearningInfo falls back to the DAO.
	private ProductRelearningWorker productRelearningWorker;

	// Factory selected by its component.factory property; each call to
	// getMultiThreadRelearningWorker asks it for a new worker instance.
	@Reference(name = "referenceRelearning", target = "(component.factory=productRelearningWorker)")
	private ComponentFactory productRelearningWorkerFactory;

	@Reference
	private RelearningDAO relearningDAO;

	/**
	 * number of discovery threads.
	 */
	private int threadCount;

	/**
	 * Method which is called when this OSGI component is activated.
	 * 
	 * @param bc
	 *            the current {@link BundleContext}
	 * 
	 * @param properties
	 *            the properties of the current OSGI component.
	 */
	@Activate
	protected void activate(BundleContext bc, Map<String, Object> properties) {
		// Only the count is read here; no worker exists yet, so the value takes effect when
		// startRelearning first builds one.
		threadCount = RunnableManager.getThreadCount(properties);
	}

	/**
	 * Method which is called when this OSGI component is modified.
	 * 
	 * @param properties
	 *            the properties of the current OSGI component.
	 */
	@Modified
	protected void modified(Map<String, Object> properties) {
		// If the associated configuration is modified, reload the properties from it
		threadCount = RunnableManager.getThreadCount(properties);

		// A live worker got the old count in its factory properties, so the new count must be
		// pushed to it directly.
		if (productRelearningWorker != null) {
			productRelearningWorker.setThreadCount(threadCount);
		}
	}


	@Override
	public synchronized void startRelearning() {
		// Synchronized so two concurrent starts cannot each create a worker; an existing worker is
		// reused, so a second start resubmits the same instance.
		if (productRelearningWorker == null) {
			productRelearningWorker = getMultiThreadRelearningWorker();
		}
		productExecutorService.start(productRelearningWorker);
	}

	/**
	 * Retrieve a new component instance of the relearning worker.
	 * 
	 * @return the new relearning worker
	 */
	private ProductRelearningWorker getMultiThreadRelearningWorker() {
		// The count is written into the new component's properties, so the worker starts with the
		// value current at creation time.
		java.util.Properties factoryProps = new java.util.Properties();
		RunnableManager.setThreadCount(factoryProps, threadCount);

		return (ProductRelearningWorker) ServiceUtils.getNewInstanceFromComponentFactory(productRelearningWorkerFactory,
				factoryProps);
	}

	@Override
	public void stopRelearning() {
		if (productRelearningWorker != null) {
			productRelearningWorker.stop();
		}
	}

	@Override
	public void doHandleEvent(Event event) {
		// Every relearning topic other than STARTED removes the current worker from the executor;
		// the null check covers an unbound executor reference.
		if (!"com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED".equals(event.getTopic())) {
			if (productExecutorService != null) {
				productExecutorService.remove(productRelearningWorker);
			}
		}
	}

	@Override
	public void stopScanning() {
		if (productRelearningWorker != null) {
			productRelearningWorker.stopScanning();
		}

	}

	@Override
	public MappableRelearning getRelearningInfo() {
		if (productRelearningWorker != null) {
			return productRelearningWorker.getRelearningInfo();
		}
		// Without a live worker the info comes from the persisted relearning record.
		return relearningDAO.get();
	}

	@Override
	public void clean() {
		// The reference is dropped before the delete, so a DAO failure, which is only logged,
		// still leaves the next start free to build a fresh worker.
		productRelearningWorker = null;
		try {
			relearningDAO.delete();
		} catch (DAOException e) {
			logger.error("impossible to clean configuration", e);
		}
	}

	@Override
	public void finishRelearning() {
		if (productRelearningWorker != null) {
			productRelearningWorker.finishRelearning();
		}
	}

	protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
		this.productExecutorService = productExecutorService;
	}

	// Clears the field only when the unbound instance is the one held, so a replacement bound
	// before this unbind is kept; the other unbind methods follow the same rule.
	protected void unbindProductExecutorService(ServiceExecutor executor) {
		if (this.productExecutorService == executor) {
			this.productExecutorService = null;
		}
	}

	protected void bindReferenceRelearning(ComponentFactory productRelearningWorkerFactory) {
		this.productRelearningWorkerFactory = productRelearningWorkerFactory;
	}

	protected void unbindReferenceRelearning(ComponentFactory factory) {
		if (this.productRelearningWorkerFactory == factory) {
			this.productRelearningWorkerFactory = null;
		}
	}

	protected void bindRelearningDAO(RelearningDAO relearningDAO) {
		this.relearningDAO = relearningDAO;
	}

	protected void unbindRelearningDAO(RelearningDAO dao) {
		if (this.relearningDAO == dao) {
			this.relearningDAO = null;
		}
	}

}
