/*
 * Declarative-services component that switches the request consumer between DIRECT and BATCH
 * processing, and flushes or cancels queued download requests. doHandleEvent reacts to bus connect
 * and disconnect events and to product-found and product-not-found topics by calling
 * updateDownloadMode, which sets the mode on ConsumerManager and posts an UPDATED event.
 * forceBatchMode and forceDirectMode set isForcedMode, and after that doHandleEvent ignores every
 * event. download and cancel drive RequestManager and DownloadItemDAO, and cancel also replays the
 * offline cache through each EntityRestorer from OfflineCacheRestorerFactory. cancel, download and
 * both force methods are synchronized on the instance; doHandleEvent is not.
 */
package com.welvera.txa100.download.mode.impl;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.download.mode.DownloadManager;
import com.welvera.txa100.download.mode.OfflineCacheRestorerFactory;
import com.welvera.txa100.easy.coupler.CouplerDiscoverer;
import com.welvera.txa100.easy.product.CompareInstallationManager;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.requestresponse.common.entity.DownloadItemState;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.welvera.txa100.requestresponse.common.entity.DownloaderState;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.services.caching.EntityRestorer;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event.topics property subscribes this handler to exactly the four topics that doHandleEvent
 * switches on. A topic added here falls to its default branch unless a matching case is added too.
 */
@Component
@Service
@Properties({ @Property(name = "event.topics", value = {
		"com/zalnoren/mbs/services/knx/layerData/DisconnectEvent", "com/zalnoren/mbs/services/knx/layerData/ConnectEvent",
		"productsFoundOnBus", "productsNotFoundOnBus" }) })
public class DownloadManagerImpl extends AbstractAsyncEventHandler implements DownloadManager, EventHandler {

	private Logger logger = LoggerFactory.getLogger(DownloadManagerImpl.class);

	@Reference
	private RequestManager requestManager;

	@Reference
	private ConsumerManager consumerManager;

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private KnxMediaService knxMediaService;

	@Reference
	private CompareInstallationManager compareInstallationManager;

	@Reference
	private OfflineCacheRestorerFactory offlineCacheRestorerFactory;

	@Reference
	private DownloadItemDAO downloadItemDAO;

	@Reference
	private CouplerDiscoverer couplerDiscoverer;

	// Both force methods set this to true, and nothing in this class sets it back to false. After
	// the first forced switch, event-driven mode changes stop for the life of the instance.
	private boolean isForcedMode;

	public synchronized void cancel() throws RequestResponseException {

		logger.debug("Cancelling items on the DownloadManager");

		// Queued requests are cleared before any cached entity is restored, and the restorers run
		// in the order the factory's collection returns them.
		this.requestManager.clear();

		Collection<EntityRestorer> entityRestorers = this.offlineCacheRestorerFactory.getEntityRestorers();

		// restore the entities from the offline cache
		for (EntityRestorer entityRestorer : entityRestorers) {
			entityRestorer.restore();
		}

		// The posted event reports the DAO's current download state and counters; cancel itself
		// does not change the download state.
		sendDownloaderEvent("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_CANCELED");
	}

	/**
	 * Sends an event to the framework
	 *
	 * @param topic
	 *            the topic to apply to the event
	 */
	private void sendDownloaderEvent(String topic) {
		// Each count is a separate DAO query through getNbItemsProducts. Pending is IDLE plus
		// DOWNLOADING, so 2 idle items and 1 downloading item give nbitemspending 3.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("state", this.downloadItemDAO.getDownloadState().getIntValue());
		// When no flush has been recorded yet, lastflushdate is left out of the map rather than
		// set to null.
		if (this.downloadItemDAO.getLastFlushDate() != null) {
			map.put("lastflushdate", this.downloadItemDAO.getLastFlushDate().toString());
		}
		map.put("nbitemsflushed", this.getNbItemsProducts(DownloadItemState.DONE));
		map.put("nbitemspending", this.getNbItemsProducts(DownloadItemState.IDLE)
				+ this.getNbItemsProducts(DownloadItemState.DOWNLOADING));
		map.put("nbitemserror", this.getNbItemsProducts(DownloadItemState.ERROR));
		// EventAdmin.postEvent delivers asynchronously, so listeners may run after this method
		// returns.
		this.eventAdmin.postEvent(new Event(topic, map));
	}

	// Flushes the queued requests recorded for one product, or marks the product OK when it has
	// none. When the bus is disconnected it throws NO_KNX before touching any state.
	public synchronized void download(Long productId) throws RequestResponseException {

		// Refuse to flush while the KNX bus is disconnected.
		if (!this.knxMediaService.isConnected()) {
			throw new RequestResponseException("Forbidden to flush requests while KNX bus is disconnected.",
					RequestResponseExceptionCode.NO_KNX);
		}

		// The flush date is stamped and the state set to DOWNLOADING before any request work. The
		// finally block puts the state back to IDLE whether the flush succeeds or fails, so
		// DOWNLOADING is visible only while this call runs.
		this.downloadItemDAO.updateFlushDate();
		this.downloadItemDAO.setDownloadState(DownloaderState.DOWNLOADING);

		logger.debug("Downloading items on the DownloadManager");

		Map<String, Object> filterRM = new HashMap<String, Object>();

		// remove remaining requests on the queue

		List<Long> itemRequestIds = this.downloadItemDAO.getProductRequestIds(productId);

		try {
			// A null or empty id list means nothing is queued for the product, so it is marked OK
			// without calling the request manager.
			if (CollectionUtils.isNullOrEmpty(itemRequestIds)) {
				this.downloadItemDAO.updateProductState(productId, ProductState.OK);
			} else {
				// The filter maps "id" to the whole id list. flushRequest returns the requests it
				// found in the queue, and removeRemainingRequests receives both the requested ids
				// and those found requests.
				filterRM.put("id", itemRequestIds);
				List<Request> foundRequestsInQueue = this.requestManager.flushRequest(filterRM);
				logger.debug("Items flushed with the filter {}", filterRM);
				this.requestManager.removeRemainingRequests(itemRequestIds, foundRequestsInQueue);
			}
		} catch (RequestResponseException e) {
			logger.error("Could not flush the requests with the filter {}", filterRM, e);
			throw e;
		} finally {
			this.downloadItemDAO.setDownloadState(DownloaderState.IDLE);
		}
	}

	public Collection<DownloadableItem> getDownloadableItemsExternal(Map<String, Object> filter) {
		return this.downloadItemDAO.getDownloadableItems(filter);
	}

	public DownloaderState getDownloadState() {
		return this.downloadItemDAO.getDownloadState();
	}

	public RequestProcessingMode getDownloadMode() {
		return this.consumerManager.getRequestProcessingMode();
	}

	@Override
	public synchronized void forceBatchMode() throws RequestResponseException {
		// The flag is set before the event is posted. When productsNotFoundOnBus reaches this
		// component's own handler, it is therefore ignored instead of running updateDownloadMode
		// again.
		this.isForcedMode = true;
		this.updateDownloadMode(RequestProcessingMode.BATCH);
		this.eventAdmin.postEvent(new Event("productsNotFoundOnBus", new HashMap<String, Object>()));

	}

	@Override
	public synchronized void forceDirectMode() throws RequestResponseException {
		// The mode and the flag change first. If coupler discovery fails, the KnxCouplerException
		// is wrapped in a RequestResponseException, the mode stays DIRECT and the installation
		// comparison is skipped.
		this.isForcedMode = true;
		this.updateDownloadMode(RequestProcessingMode.DIRECT);

		try {
			this.couplerDiscoverer.resetAndDiscoverCoupler();
		} catch (KnxCouplerException e) {
			throw new RequestResponseException(e);
		}

		this.compareInstallationManager.compareInstallationOnBusAndInConfig();
	}

	private void updateDownloadMode(RequestProcessingMode newMode) throws RequestResponseException {

		// If setting the mode throws, no UPDATED event is posted.
		this.consumerManager.setRequestProcessingMode(newMode);

		sendEvent(newMode);

	}

	/**
	 * Sends an event to the framework
	 *
	 * @param newMode
	 *            the new download mode
	 */
	private void sendEvent(RequestProcessingMode newMode) {

		// Listeners receive the mode both as its integer value and as its enum constant name.
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("mode", newMode.getIntValue());
		params.put("request.processing.mode.name", newMode.name());

		this.eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/UPDATED", params));
	}

	public DateTime getLastFlushDate() {

		return this.downloadItemDAO.getLastFlushDate();
	}

	// Counts items by fetching every item in the given state and taking the size of the list.
	public int getNbItemsProducts(DownloadItemState state) {
		Map<String, Object> filterItems = new HashMap<String, Object>();

		filterItems.put("state", state.getIntValue());

		return this.downloadItemDAO.getDownloadableItems(filterItems).size();
	}

	public void doHandleEvent(Event event) {

		// Once isForcedMode is set, every event is dropped here, including bus connect and
		// disconnect.
		if (!this.isForcedMode) {
			try {
				switch (event.getTopic()) {

				case "productsFoundOnBus": {
					this.updateDownloadMode(RequestProcessingMode.DIRECT);
					break;
				}

				case "productsNotFoundOnBus": {
					this.updateDownloadMode(RequestProcessingMode.BATCH);
					break;
				}

				// A bus connect does not change the mode directly; it only runs the installation
				// comparison.
				case "com/zalnoren/mbs/services/knx/layerData/ConnectEvent": {
					this.compareInstallationManager.compareInstallationOnBusAndInConfig();
					break;
				}

				// A disconnect falls back to BATCH, the same result as productsNotFoundOnBus.
				case "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent": {
					this.updateDownloadMode(RequestProcessingMode.BATCH);
					break;
				}
				default: {
					this.logger.debug("no action for topic {}", event.getTopic());
					break;
				}
				}
			} catch (RequestResponseException e) {
				// A RequestResponseException from any branch is logged and swallowed, so this
				// handler does not rethrow it.
				this.logger.error("error while switching to batch mode on datalink disconnection event", e);
			}
		}
	}

	protected void bindRequestManager(RequestManager manager) {
		this.requestManager = manager;
	}

	// The field is cleared only when it still holds the instance being removed. An unbind that
	// arrives after a replacement bind therefore leaves the new reference in place, and every
	// other unbind method here follows the same rule.
	protected void unbindRequestManager(RequestManager manager) {
		if (requestManager == manager) {
			requestManager = null;
		}
	}

	protected void bindConsumerManager(ConsumerManager consumer) {
		this.consumerManager = consumer;
	}

	protected void unbindConsumerManager(ConsumerManager consumer) {
		if (consumerManager == consumer) {
			consumerManager = null;
		}
	}

	protected void bindEventAdmin(EventAdmin admin) {
		this.eventAdmin = admin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}

	protected void bindKnxMediaService(KnxMediaService media) {
		this.knxMediaService = media;
	}

	protected void unbindKnxMediaService(KnxMediaService media) {
		if (knxMediaService == media) {
			knxMediaService = null;
		}
	}

	protected void bindCompareInstallationManager(CompareInstallationManager manager) {
		this.compareInstallationManager = manager;
	}

	protected void unbindCompareInstallationManager(CompareInstallationManager manager) {
		if (compareInstallationManager == manager) {
			compareInstallationManager = null;
		}
	}

	/**
	 * Binder for the {@link OfflineCacheRestorerFactory}
	 */
	protected void bindOfflineCacheRestorerFactory(OfflineCacheRestorerFactory restorer) {
		this.offlineCacheRestorerFactory = restorer;
	}

	/**
	 * Unbinder for the {@link OfflineCacheRestorerFactory}
	 */
	protected void unbindOfflineCacheRestorerFactory(OfflineCacheRestorerFactory restorer) {
		if (this.offlineCacheRestorerFactory == restorer) {
			this.offlineCacheRestorerFactory = null;
		}
	}

	/**
	 * Binder for the {@link DownloadItemDAO}
	 */
	protected void bindDownloadItemDAO(DownloadItemDAO dao) {
		this.downloadItemDAO = dao;
	}

	/**
	 * Unbinder for the {@link DownloadItemDAO}
	 */
	protected void unbindDownloadItemDAO(DownloadItemDAO dao) {
		if (this.downloadItemDAO == dao) {
			this.downloadItemDAO = null;
		}
	}

	protected void bindCouplerDiscoverer(CouplerDiscoverer couplerDiscoverer) {
		this.couplerDiscoverer = couplerDiscoverer;
	}

	protected void unbindCouplerDiscoverer(CouplerDiscoverer couplerDiscoverer) {
		if (this.couplerDiscoverer == couplerDiscoverer) {
			this.couplerDiscoverer = null;
		}
	}

}
