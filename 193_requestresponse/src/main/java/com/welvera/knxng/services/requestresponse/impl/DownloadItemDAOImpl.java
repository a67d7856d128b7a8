/*
 * Keeps an in-memory index of requests grouped by product id into DownloadableItem entries, and
 * mirrors it to the "Messages" configurable of RequestsConfiguration. Most reading and removing
 * methods first rebuild the index from persistence, but only once after each activation, restore
 * or clear; the isLoadedFromPersistence flag guards this. Adding a request persists it and then
 * files it under its product. A product's first request creates its item and moves the product to
 * DOWNLOADING. Removing requests deletes them from persistence; an item left with no pending
 * requests is dropped, its product is moved towards OK, and events are posted. Public methods are
 * synchronized on the instance, so the map, flags and state change under one lock.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.configurable.RequestsConfiguration;
import com.welvera.knxng.services.requestresponse.filtering.ResourceFilterDownloadableItem;
import com.welvera.knxng.services.requestresponse.filtering.ResourceFilterRequest;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.AbstractMessage;
import com.welvera.txa100.requestresponse.common.entity.DownloadItemState;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.welvera.txa100.requestresponse.common.entity.DownloaderState;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as both DownloadItemDAO and Restorable, so restore() can reset the index and reload
 * it from persistence.
 */
@Component
@Service({DownloadItemDAO.class, Restorable.class})
public class DownloadItemDAOImpl implements DownloadItemDAO, Restorable {


	private Logger logger = LoggerFactory.getLogger(getClass());


	@Reference
	private ProductMemoryService productService;

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private ProductDAO productDAO;

	@Reference
	private RequestsConfiguration messageConfiguration;


	// Keyed by product id, and each item holds that product's requests; initialize replaces it and
	// loadFromPersistence clears it before rebuilding.
	private Map<Long, DownloadableItem> listDownloadableItems = Collections.synchronizedMap(new HashMap<Long, DownloadableItem>());
	private ResourceFilterDownloadableItem resourceFilterDownloadableItem = new ResourceFilterDownloadableItem();
	// Null until updateFlushDate is first called, and set back to null by initialize.
	private DateTime lastFlushDate;
	// Sent as the "state" property of every download item event; only setDownloadState and
	// initialize change it.
	private DownloaderState state = DownloaderState.IDLE;

	// While false, the next loadFromPersistence call discards the map contents and reloads them;
	// clear sets it back to false.
	private boolean isLoadedFromPersistence = false;

	// ================================================================================
	// =============================== N G   C Y C L E ================================
	// ================================================================================
	@Activate
	protected void activate() {
		// Activation only resets fields; reading persistence is deferred until the first method
		// that calls loadFromPersistence.
		initialize();
	}

	/* (non-Javadoc)
	 * @see com.welvera.txa100.easy.dao.restore.Restorable#restore()
	 */
	@Override
	public void restore() {
		// The reset comes first so the flag is false, which lets the following load really read
		// persistence and rebuild the map.
		initialize();
		loadFromPersistence();
	}

	private void initialize() {
		listDownloadableItems = Collections.synchronizedMap(new HashMap<Long, DownloadableItem>());
		resourceFilterDownloadableItem = new ResourceFilterDownloadableItem();
		lastFlushDate = null;
		state = DownloaderState.IDLE;
		isLoadedFromPersistence = false;
	}



	@Override
	public synchronized List<Long> getProductRequestIds(Long productId) {
		loadFromPersistence();
		List<Long> requestIds = new ArrayList<Long>();
		// A null product id collects request ids across every item; an unknown id gives an empty
		// list rather than null.
		if (productId == null) {
			for (DownloadableItem item : listDownloadableItems.values()) {
				requestIds.addAll(item.getRequestIds());
			}
		}
		else {
			DownloadableItem item = listDownloadableItems.get(productId);
			if (item != null) {
				requestIds.addAll(item.getRequestIds());
			}
		}

		return requestIds;
	}

	@Override
	public synchronized Collection<DownloadableItem> getDownloadableItems(Map<String, Object> filter) {
		loadFromPersistence();
		return resourceFilterDownloadableItem.filter(listDownloadableItems.values(), filter);
	}

	@Override
	public synchronized boolean setDownloadItemsInError(Event event) {
		// Expects a Long "productId" property; when it is missing the id is null, nothing changes
		// and the method returns false.
		Long idProduct = (Long) event.getProperty("productId");
		Collection<Request> productRequests = setRequestsToErrorInMemory(idProduct);
		setRequestsToErrorInPersistence(productRequests);
		// True only when at least one pending request was switched to WAIT.
		return !productRequests.isEmpty();
	}

	private Collection<Request> setRequestsToErrorInMemory(Long idProduct) {
		Collection<Request> requests = new ArrayList<Request>();

		if (idProduct != null) {
			DownloadableItem item = listDownloadableItems.get(idProduct);

			if (item != null) {
				changeItemState(item, DownloadItemState.ERROR);

				for (Request pendingRequest : item.getPendingRequests()) {
					// Pending requests go to WAIT, not to an error state, so
					// getFilteredWaitingRequestsFromPersistence can hand them out again later.
					pendingRequest.setState(MessageState.WAIT);
					requests.add(pendingRequest);
				}
			}
		}

		return requests;
	}

	private void changeItemState(DownloadableItem item, DownloadItemState state)
	{
		// Only a real change logs and posts UPDATED. The event is built before setState, so its
		// "itemstate" property carries the state the item had before the change.
		if (!item.getState().equals(state)){
			logger.debug("put item to state : {} by {}", state, Arrays.toString(Thread.currentThread().getStackTrace()));
			this.sendDownloadItemEvent("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_UPDATED", item);
			item.setState(state);
		}
	}

	private void setRequestsToErrorInPersistence(Collection<Request> requests) {
		for (Request request : requests) {
			try {
				// Each request is written on its own; a failure is logged and the remaining
				// requests are still updated.
				messageConfiguration.updateProperty("Messages", request.getId(), "state", MessageState.WAIT.toString());
			} catch (ConfigurationException e) {
				logger.error("Could not set the state " + MessageState.WAIT + " for the message with id " + request.getId(), e);
			}
		}
	}

	@Override
	public synchronized void updateProductState(Long productId, ProductState newState) {
		// A missing product or a null newState only logs a message. A BLACKLISTED product can only
		// move to OK; for example, BLACKLISTED with newState DOWNLOADING changes nothing. Any
		// other state moves to any newState that differs from it.
		Product product = productDAO.findById(productId);

		if (product != null && newState != null) {
			switch (product.getState()) {
			case BLACKLISTED:
				if (ProductState.OK.equals(newState)) {
					updateState(product, newState);
				}
				break;
			default:
				if (!newState.equals(product.getState())) {
					updateState(product, newState);
				}

				break;
			}
		}

		else {
			logger.debug("product of id {} not found, state is not updated to {}", productId, newState);
		}
	}

	/**
	 * Does not update state to OK if product has pendings requests
	 * @param product
	 * @param newState
	 */
	protected void updateState(Product product, ProductState newState) {
		try {
			// A non-OK state is always written. OK is written only when the product has no item or
			// its item has no pending requests; for example, product 7 with two pending requests
			// asked to become OK stays as it is.
			if (!ProductState.OK.equals(newState) || (ProductState.OK.equals(newState) && hasNoMorePendingRequests(product.getId()))) {
				productService.updateProductState(product.getId(), newState);
			}
		} catch (ProductException e) {
			logger.error("error while updating product {} to state to {}", product.getId(), newState, e);
		}
	}

	private boolean hasNoMorePendingRequests(Long productId) {
		return listDownloadableItems.get(productId) == null || listDownloadableItems.get(productId).getPendingRequests().isEmpty();
	}

	private void sendDownloadItemEvent(String topic, DownloadableItem item)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("state", this.state.toString());
		map.put("id", item.getProductId());
		map.put("itemstate", item.getState().getIntValue());
		// Posted asynchronously with the downloader state, the product id, and the item state as
		// its integer value.
		eventAdmin.postEvent(new Event(topic, map));
	}

	  private void sendDownloadingProductFinished(DownloadableItem item)
	  {
	    Map<String, Object> map = new HashMap();
	    map.put("productId", item.getProductId());

	    // The OK update still goes through updateState's pending-request check before
	    // RequestingFinished is posted with the product id.
	    updateProductState(item.getProductId(), ProductState.OK);

	    eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/RequestingFinished", map));
	  }

	private DownloadableItem getItemWithRequest(Long requestId) {
		// Linear scan over all items; the first item containing the id wins, and null means no
		// item holds it.
		for (DownloadableItem item : listDownloadableItems.values()) {
			if (item.contains(requestId)) {
				return item;
			}
		}
		return null;
	}


	// ---------------------------- utils ---------------------------------
	/**
	 * Extracts the product id from the request group.
	 * @param group
	 * @return
	 */
	private Long getProductId(String group) {
		// Long.valueOf throws NumberFormatException when the "product" part of the group is absent
		// or not numeric, so a request with such a group cannot be indexed.
		return Long.valueOf(EasyGroupFormatter.getIdOf(group, "product"));
	}

	/**
	 * Add the request to the downloadItem.
	 * if no downloadItem exists for this id, it create one
	 * @param request
	 */
	protected DownloadableItem addToDownloadItem(Request request) {
		long productId = getProductId(request.getGroup());
		DownloadableItem item = listDownloadableItems.get(getProductId(request.getGroup()));

		// A product's first request creates its item, stores it under the id, moves the product to
		// DOWNLOADING and posts CREATED; later requests are only appended.
		if (item == null) {
			item = new DownloadableItem(productId);
			listDownloadableItems.put(productId, item);
			updateProductState(productId, ProductState.DOWNLOADING);
			sendDownloadItemEvent("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_CREATED", item);
		}

		logger.debug("add request {} to downloadable item {}", request.getId(), item.getProductId());
		item.add(request);

		return item;
	}

	@Override
	public synchronized DownloaderState getDownloadState() {
		return state;
	}

	@Override
	public synchronized DateTime getLastFlushDate() {
		return lastFlushDate;
	}

	// ........................... setters ..................................

	private void cleanPersistence()
	{
		try {
			// Drops the whole "Messages" configurable in one call rather than message by message;
			// a failure is only logged.
			messageConfiguration.removeConfigurable("Messages");
		} catch (ConfigurationException e) {
			logger.error("Error when remove all message", e);
		}
	}

	@Override
	public synchronized void updateFlushDate() {
		lastFlushDate = DateTime.now();
	}

	public synchronized void setDownloadState(DownloaderState state) {
		this.state = state;
	}

	// ================================================================================
	// =============================== R E Q U E S T   R E S P O N S E ================
	// ================================================================================

	@Override
	public synchronized void persistRequest(Request request) throws RequestResponseException {
		logger.debug("request {} is saved into persistence", request.getId());
		try {
			// The request is persisted before it is indexed; if add throws, it is not indexed and
			// the error is rethrown with PERSISTENCE_ERROR.
			messageConfiguration.add(request);
			addToDownloadItem(request);
		} catch (ConfigurationException e) {
			logger.error("Error when trying to add request in the persistency layer",e);
			throw new RequestResponseException("Persistence error when adding a request", e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
	}

	@Override
	public synchronized List<Request> getFilteredWaitingRequestsFromPersistence(Map<String, Object> filter) {
		loadFromPersistence();
		// Works on the in-memory items filled by loadFromPersistence, not on a fresh read of the
		// configuration.
		List<Request> waitingRequestsFromPersistence = getWaitingRequests();
		Collection<Request> filteredWaitingRequests = new ResourceFilterRequest().filter(waitingRequestsFromPersistence, filter);
		ArrayList<Request> filteredWaitingRequestsList = new ArrayList<Request>(filteredWaitingRequests);
		for (Request request : filteredWaitingRequestsList) {
			// The returned requests are marked IDLE; this state is not written to the
			// configuration here.
			request.setState(MessageState.IDLE);
		}
		return filteredWaitingRequestsList;
	}

	private List<Request> getWaitingRequests() {
		List<Request> waitingRequests = new ArrayList<Request>();

		// Keeps only requests in WAIT.
		for (Request request : getRequests()) {
			if (MessageState.WAIT.equals(request.getState())) {
				waitingRequests.add(request);
			}
		}
		return waitingRequests;
	}

	@Override
	public synchronized Collection<Request> getAllFromPersistence() {
		loadFromPersistence();
		return getRequests();
	}

	private Collection<Request> getRequests() {
		Collection<Request> requests = new ArrayList<Request>();
		// Gathers the pending requests of every item into one new collection.
		for (DownloadableItem item : listDownloadableItems.values()) {
			requests.addAll(item.getPendingRequests());
		}
		return requests;
	}



	private void loadFromPersistence() {
		if (!isLoadedFromPersistence) {
			// The flag is set first, so the rebuild runs once per reset. The map is cleared so
			// stale entries are not mixed with the reloaded ones.
			isLoadedFromPersistence = true;
			listDownloadableItems.clear();
			List<AbstractMessage> messages = messageConfiguration.getAll();

			for (AbstractMessage message : messages) {
				// Only Request messages are indexed and other AbstractMessage kinds are skipped.
				// Re-indexing goes through addToDownloadItem, so each product met here is set to
				// DOWNLOADING and a CREATED event is posted.
				if (message instanceof Request) {
					Request request = (Request) message;
					addToDownloadItem(request);
				}
			}

			setItemsState();
		}
	}

	private void setItemsState() {
		for (DownloadableItem item : listDownloadableItems.values()) {
			// Looks at the first pending request of each item; the first item whose first request
			// is WAIT is set to ERROR, and the scan stops there.
			if (MessageState.WAIT.equals(item.getPendingRequests().iterator().next().getState())) {
				changeItemState(item, DownloadItemState.ERROR);
				return;
			}
		}
	}

	@Override
	public synchronized void removeRequests(Map<String, Object> filter) {
		// A null filter means remove everything, which clear handles, including wiping
		// persistence.
		if (filter == null) {
			clear();
		}
		else {
			loadFromPersistence();
			Collection<Request> requests = new ResourceFilterRequest().filter(getRequests(), filter);

			if (!CollectionUtils.isNullOrEmpty(requests)) {
				for (Request request : requests) {
					// Each matched request is removed from persistence first, by id; failures are
					// logged per request.
					removeInPersistence(request.getId());
				}

				// Every item that lost any of the requests is checked for emptiness, one at a
				// time.
				List<Request> requestsToRemove = new ArrayList<Request>(requests);
				DownloadableItem item;
				// Each pass strips the matched requests from the first item holding any of them
				// and returns that item; for example, requests of products 3 and 5 give item 3,
				// then item 5, then null, which ends the loop.
				while ((item = removeRequestsFromDowloadItem(requestsToRemove)) != null) {
					clearItemIfEmpty(item);
				}
			}
		}
	}

	@Override
	public synchronized void removeRequestById(Long requestId) {
		if (requestId == null) {
			logger.error("null parameter, request is not removed");
		}
		loadFromPersistence();
		// Memory is changed first. Persistence is removed only when some item held the request, so
		// an id found in no item stays in the configuration.
		DownloadableItem item = removeRequestFromDownloadItem(requestId);
		if (item != null) {
			removeInPersistence(requestId);
			clearItemIfEmpty(item);
		}
		else {
			logger.debug("no item found with request {}. Request is not removed from download items. It may happen for rf workflow requests", requestId);
		}
	}

	private void removeInPersistence(Long requestId) {

		try {
			// The persisted message is addressed by its request id in string form.
			messageConfiguration.remove("Messages", String.valueOf(requestId));
		} catch (ConfigurationException e) {
			logger.error("Error when trying to remove request in the persistency layer",e);
		}
	}

	private DownloadableItem removeRequestFromDownloadItem(Long requestId) {
		DownloadableItem itemWithRequest = getItemWithRequest(requestId);
		// The item is returned only when it both holds the id and remove reports a removed
		// request.
		if (itemWithRequest != null && itemWithRequest.remove(requestId) != null) {
			return itemWithRequest;
		}
		return null;
	}

	/**
	 * remove all requests and clear database
	 */
	@Override
	public synchronized void clear() {
		// Iterates over a copy because clearItemIfEmpty removes entries from the map. Each emptied
		// item moves its product to OK and posts the REMOVED and RequestingFinished events.
		for (DownloadableItem item : new ArrayList<DownloadableItem>(listDownloadableItems.values())) {
			item.clear();
			clearItemIfEmpty(item);
		}

		cleanPersistence();
		// After persistence is wiped, the next read reloads from the now empty configuration.
		isLoadedFromPersistence = false;
	}

	/**
	 *
	 * @param requestsToRemove
	 * @return the DownloadableItem from which requests were removed
	 */
	private DownloadableItem removeRequestsFromDowloadItem(List<Request> requestsToRemove) {

		// Iterates over a copy for the same reason as clear; it returns after the first item that
		// reports a change.
		for (DownloadableItem item : new ArrayList<DownloadableItem>(listDownloadableItems.values())) {
			if (item.removeAll(requestsToRemove)) {
				return item;
			}
		}
		return null;
	}

	private DownloadableItem clearItemIfEmpty(DownloadableItem item) {
		// Events and state updates run while the item is still in the map; it is empty by now, so
		// updateState allows OK. The removed item is returned, or null if it still has requests.
		if (item != null && item.getPendingRequests().isEmpty()) {
			logger.debug("item {} is removed", item.getProductId());
			updateProductState(item.getProductId(), ProductState.OK);
			sendDownloadItemEvent("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_REMOVED", item);
			sendDownloadingProductFinished(item);
			return listDownloadableItems.remove(item.getProductId());
		}
		else {
			return null;
		}
	}

	@Override
	public synchronized void update(Collection<Request> requests) {
		if (requests != null) {
			for (Request request : requests) {
				try {
					// Each request is persisted and then indexed on its own; a persistence failure
					// skips indexing that request and the loop goes on.
					messageConfiguration.update(request);
					addToDownloadItem(request);
				} catch (ConfigurationException e) {
					logger.error("error while updating request of id {} in persistence", request == null ? null : request.getId(), e);
				}
			}
		}
	}

	// ================================================================================
	// ================================ S E R V I C E S ===============================
	// ================================================================================

	// ========================================= Reference  product service ===========
	protected void bindProductService(ProductMemoryService productService) {
		this.productService = productService;
	}

	protected void unbindProductService(ProductMemoryService productService) {
		// Unbinding clears the field only for the bound instance, so a late unbind of a replaced
		// service keeps the new one; the other unbind methods follow the same rule.
		if (this.productService == productService) { // NOSONAR
			this.productService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin)
	{
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin)
	{
		if (this.eventAdmin == eventAdmin) { // NOSONAR
			this.eventAdmin = null;
		}
	}

	// ========================================= Reference product DAO ================
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) { // NOSONAR
			this.productDAO = null;
		}
	}

	// ========================================= Reference message configuration ================
	protected void bindMessageConfiguration(RequestsConfiguration messageConfiguration) {
		this.messageConfiguration = messageConfiguration;
	}

	protected void unbindMessageConfiguration(RequestsConfiguration messageConfiguration) {
		if (this.messageConfiguration == messageConfiguration) {
			this.messageConfiguration= null;
		}
	}
}
