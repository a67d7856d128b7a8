/*
 * Runs product workers one at a time on a single-thread executor and keeps a map from each
 * worker's exclusive-operation key to the worker, so a second worker with the same key is refused
 * while the first is queued or not yet removed. start checks the KNX bus, rejects duplicates, then
 * queues and records the worker. Keys stay mapped after a run ends until remove is called, as the
 * download manager does on its FINISHED event. stop asks every mapped worker to stop, shuts the
 * executor down, waits for it and clears the map; the next start builds a fresh executor.
 */
package com.welvera.txa100.easy.installation.executor.impl;

import com.welvera.txa100.easy.installation.ProductWorker;
import com.welvera.txa100.easy.installation.executor.ServiceExecutor;
import com.welvera.txa100.knx.system.KnxMediaService;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ServiceExecutor.class)
public class ServiceExecutorImpl implements ServiceExecutor {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Seconds per wait round in stop; the rounds repeat until the executor terminates.
	 */
	private static final int STOPPING_TIMEOUT_S = 2;

	@Reference
	private KnxMediaService knxMediaService;

	/**
	 * single-thread executor running the queued processes
	 */
	private ExecutorService executorService;

	/**
	 * map (key : exclusive operation key, value : worker) of the queued or running processes
	 */
	private Map<String, ProductWorker> mapOfProcess = new ConcurrentHashMap<String, ProductWorker>();

	// --------------------------------------------------
	// Service life cycle
	// --------------------------------------------------

	@Deactivate
	protected void deactivate() {
		stop();
	}

	@Override
	public synchronized void stop() {

		this.stopAllWorkers();

		if (this.executorService != null) {
			this.executorService.shutdown();
			try {
				// Each 2-second round that ends with a task still active asks all workers to stop
				// again; the loop ends only when the executor terminates or the waiting thread is
				// interrupted.
				while (!executorService.awaitTermination(STOPPING_TIMEOUT_S, TimeUnit.SECONDS)) {
					logger.info("executor can not stop after {} seconds. Trying again ...", STOPPING_TIMEOUT_S);
					this.stopAllWorkers();
					executorService.shutdown();
				}
			} catch (InterruptedException e) {
				// After an interruption the executor reference is still dropped and the map
				// cleared, so a later start creates a new executor.
				logger.error("Error during termination of executorService", e);
			}
			this.executorService = null;
		}
		mapOfProcess.clear();
	}

	// --------------------------------------------------
	// privates methods
	// --------------------------------------------------

	private void stopAllWorkers() {
		Collection<ProductWorker> runnables = mapOfProcess.values();
		for (ProductWorker product : runnables) {
			product.stop();
		}
	}

	/**
	 * Queue the runnable on the executor, creating a new one if needed.
	 */
	private void execute(Runnable runnable) {
		// Recreated lazily after stop nulled it or after a shutdown, so start works again after
		// stop.
		if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
			executorService = Executors.newSingleThreadExecutor();
		}
		executorService.execute(runnable);
	}

	// --------------------------------------------------
	// ServiceExecutor methods
	// --------------------------------------------------

	@Override
	public synchronized boolean start(ProductWorker runnable) {

		// The bus check comes before the duplicate check, so any worker is refused while the bus
		// is not reachable.
		if (!knxMediaService.checkKnxBusState()) {
			logger.error("process aborting because we could not connect to the knx bus.");
			return false;
		}
		// Duplicates are found by key, not identity: a different worker object with the same key
		// is refused too.
		if (runnable == null || contains(runnable)) {
			logger.debug("process is already in queue or running...");
			return false;
		}

		execute(runnable);
		// Queued and mapped under the instance lock, so a concurrent contains sees the key once
		// start returns.
		mapOfProcess.put(runnable.getExclusiveOperationKey(), runnable);
		return true;
	}

	@Override
	public synchronized void remove(ProductWorker run) {
		if (run != null) {
			// An unmapped key is simply ignored.
			mapOfProcess.remove(run.getExclusiveOperationKey());
		}
	}

	@Override
	public synchronized boolean contains(ProductWorker run) {
		if (run != null && mapOfProcess.containsKey(run.getExclusiveOperationKey())) {
			return true;
		} else {
			return false;
		}
	}

	// --------------------------------------------------
	// OSGi
	// --------------------------------------------------

	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	protected void unbindKnxMediaService(KnxMediaService svc) {
		if (this.knxMediaService == svc) {
			this.knxMediaService = null;
		}
	}
}
