/*
 * Runs on its own thread, taking discovered products from the shared blocking queue and passing
 * each to the persister. It ends once a stop has been requested and the queue is empty, or when
 * the thread is interrupted.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.product.model.DiscoveredProduct;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveredProductConsumer implements Runnable {

	Logger logger = LoggerFactory.getLogger(getClass());
	private final BlockingQueue<DiscoveredProduct> discoveredProductQueue;
	private final DiscoveredProductEventPersister discoveredProductEventPersister;
	/**
	 * Set from another thread via setStopConsuming; read on every loop pass in run.
	 */
	private boolean stopConsuming;

	public void setStopConsuming(boolean stopConsuming) {
		logger.debug("Setting stopConsuming to {0}", stopConsuming);
		this.stopConsuming = stopConsuming;
	}

	public boolean isStopConsuming() {
		return stopConsuming;
	}

	public DiscoveredProductConsumer(DiscoveredProductEventPersister serialNumberEventPersister, BlockingQueue<DiscoveredProduct> blockingQueue) {
		this.discoveredProductEventPersister = serialNumberEventPersister;
		this.discoveredProductQueue = blockingQueue;
	}

	@Override
	public void run() {
		try {
			while (true) {
				// The 100 ms timeout lets the loop recheck the stop flag at least that often even
				// when no products arrive.
				final DiscoveredProduct product = discoveredProductQueue.poll(100, TimeUnit.MILLISECONDS);
				// Stopping needs all three conditions, so products still queued when the stop is
				// requested are persisted first.
				if (stopConsuming && product == null && discoveredProductQueue.isEmpty()) {
					logger.debug("Leaving the thread.");
					return;
				}
				persistProduct(product);
			}
		} catch (InterruptedException e) {
			logger.error("SerialNumberConsumer was interrupted while waiting for frames to handle.");
			return;
		}
	}

	private void persistProduct(final DiscoveredProduct product) throws InterruptedException {
		if (product != null) {
			logger.debug("Found a product, persisting it: {0}", product);
			try {
				discoveredProductEventPersister.persistProduct(product);
			} catch (IllegalArgumentException e) {
				logger.error("Could not persist the product.", e);
			}
		}
	}
}
