/*
 * Declares persistence access for request handling: storing, listing, updating and removing
 * Request objects, with filters passed as string-keyed maps. It also covers product state,
 * downloadable items, the downloader state and a last flush date, and marks download items in
 * error from an OSGi Event.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.welvera.txa100.requestresponse.common.entity.DownloaderState;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;

public interface DownloadItemDAO {

	List<Long> getProductRequestIds(Long productId);

	Collection<DownloadableItem> getDownloadableItems(Map<String, Object> filter);

	void removeRequestById(Long reqId);

	boolean setDownloadItemsInError(Event event);

	void updateProductState(Long productId, ProductState productState);

	DownloaderState getDownloadState();

	/**
	 * Joda-Time DateTime, read here and refreshed through updateFlushDate.
	 */
	DateTime getLastFlushDate();

	void clear();

	void updateFlushDate();

	void setDownloadState(DownloaderState downloaderState);

	void persistRequest(Request request) throws RequestResponseException;

	List<Request> getFilteredWaitingRequestsFromPersistence(Map<String, Object> params);

	Collection<Request> getAllFromPersistence();

	void removeRequests(Map<String, Object> filter);

	void update(Collection<Request> requests);
}
