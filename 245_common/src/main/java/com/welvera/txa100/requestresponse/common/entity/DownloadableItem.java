package com.welvera.txa100.requestresponse.common.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 *
 * The ID of the item is the product ID.
 *
 */
public final class DownloadableItem {

	/**
	 * Creation date of the Item.
	 */
	private DateTime creationDate;

	/**
	 * The product ID of the item.
	 */
	private final Long productId;

	/**
	 * Requests to execute, by request ID.
	 */
	private final Map<Long, Request> pendingRequests = Collections.synchronizedMap(new HashMap<>());

	/**
	 * State of the item
	 */ 
	private DownloadItemState state = DownloadItemState.IDLE;

	/**
	 * Constructor
	 *
	 * @param productId the product ID of the item.
	 */
	public DownloadableItem(long productId){
		this.creationDate = DateTime.now();
		this.productId = productId;
	}
	/**
	 * Download item state
	 */
	public DownloadItemState getState() {
		return state;
	}

	public void setState(DownloadItemState state) {
		this.state = state;
	}

	/**
	 * 
	 * @return the product id to which the item is linked.
	 */
	public Long getProductId() {
		return productId;
	}

	/**
	 * Get the pending requests to process.
	 *
	 * @return an unmodifiable view of the pending requests.
	 */
	public synchronized Collection<Request> getPendingRequests() {
		// The view is backed by the live map; iterating it needs the map lock held, not this
		// object's lock.
		return Collections.unmodifiableCollection(pendingRequests.values());
	}

	/**
	 * Add a pending request.
	 *
	 * @param request the request to execute.
	 */
	public synchronized void add(Request request) {
		pendingRequests.put(request.getId(), request);
	}

	/**
	 * Remove a pending request.
	 *
	 * @param requestFinished the request to remove.
	 * @return the removed request, or null if it was not pending.
	 */
	public synchronized Request remove(Request requestFinished) {
		return this.pendingRequests.remove(requestFinished.getId());
	}

	/**
	 * Remove the given pending requests.
	 *
	 * @param requestsToRemove the requests to remove.
	 * @return true if the pending requests changed.
	 */
	public synchronized boolean removeAll(List<Request> requestsToRemove) {
		// Removes every pending entry whose Request equals one in the list, which means matching
		// by request id.
		return pendingRequests.values().removeAll(requestsToRemove);
	}

	/**
	 * Clear all pending requests.
	 */
	public synchronized void clear() {
		pendingRequests.clear();
	}

	/**
	 * @return the date of the creation.
	 */
	public DateTime getCreationDate() {
		return creationDate;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only productId, matching the class comment that the item's ID is
		// the product ID.
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DownloadableItem)) {
			return false;
		}
		DownloadableItem other = (DownloadableItem) obj;
		return Objects.equals(productId, other.productId);
	}

	@Override
	public String toString() {
		return "DownloadableItem [creationDate=" + creationDate + ", pendingRequest size=" + pendingRequests.size() + ", state=" + state
				+ ", productId=" + productId + "]";
	}

	/**
	 * Unlike add and remove, this and contains rely only on the synchronized map, not on this
	 * object's lock.
	 */
	public Request getRequest(Long requestId) {
		return pendingRequests.get(requestId);
	}

	public boolean contains(Long idRequest) {
		return pendingRequests.containsKey(idRequest);
	}

	public synchronized Request remove(Long requestId) {
		return pendingRequests.remove(requestId);
	}

	/**
	 * This is a live unmodifiable view of the keys, which follows later adds and removes.
	 */
	public Collection<Long> getRequestIds() {
		return Collections.unmodifiableCollection(pendingRequests.keySet());
	}
}
