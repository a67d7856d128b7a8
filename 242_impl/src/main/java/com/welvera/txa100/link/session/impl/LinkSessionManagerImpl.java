/*
 * Manages a link session. Between open and close, a LinkRequestManagerWithPersistenceImpl obtained
 * from the factory gathers link requests. On save or flush the requests are polled and those for
 * excluded channels are dropped. The rest are checked against product capacity and, when every
 * product has room, sent to the RequestManager and persisted as channel addresses and group links.
 * After the null-manager check, each save posts an overflow-prediction event whether it succeeded
 * or not. doClose cleans and drops the manager, so getLinkRequestManager returns null outside an
 * open session. Each service is set through a matching bind/unbind pair.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.requestresponse.optimize.LinkRequestsOptimizerService;
import com.welvera.txa100.link.session.GroupLinkPersister;
import com.welvera.txa100.link.session.LinkRequestManagerFactory;
import com.welvera.txa100.link.session.LinkRequestManagerWithPersistence;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.welvera.txa100.product.capacity.ProductCapacityService;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.session.AbstractSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
@Service(LinkSessionManager.class)
public class LinkSessionManagerImpl extends AbstractSessionManager implements LinkSessionManager {

	@Reference
	private LinkRequestManagerFactory linkRequestManagerFactory;

	@Reference
	private GroupLinkPersister groupLinkPersister;

	@Reference
	private LinkRequestsOptimizerService linkRequestsOptimizerService;

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private ProductCapacityService productCapacityService;

	@Reference
	private RequestManager requestManager;

	@Reference
	private KnxCouplerDAO knxCouplerDAO;

	@Reference
	private ChannelDAO channelDao;

	/**
	 * The cast when it is set requires the factory to return this concrete class, or doOpen throws
	 * ClassCastException.
	 */
	private LinkRequestManagerWithPersistenceImpl linkRequestManager;

	protected String getOperationId(String linkOperation) {
		// The UUID is appended with no separator, so "write" becomes "write" followed directly by
		// the UUID text.
		String operationId = linkOperation + UUID.randomUUID();
		logger.debug("link session for {}: asked", operationId);
		return operationId;
	}

	protected void doOpen(String linkOperation) {
		DateTime before = DateTime.now();
		// Replaces any manager held before without calling clean on it.
		linkRequestManager = (LinkRequestManagerWithPersistenceImpl) linkRequestManagerFactory.getLinkRequestManagerWithPersistence();
		logger.debug("link session for {}: opened in {} ms", linkOperation, DateTime.now().getMillis() - before.getMillis());
	}

	public LinkRequestManagerWithPersistence getLinkRequestManager() {
		return linkRequestManager;
	}

	public boolean flush() {
		return flushExcept(null);
	}

	public boolean flushExcept(Collection<Long> channelIds) {
		boolean isFlushed = false;
		try {
			isFlushed = saveExcept(channelIds);
		} finally {
			// Closing in finally ends the session even when saving throws or returns false.
			close();
		}
		return isFlushed;

	}

	public boolean save() {
		// A null exclusion list means every polled request is processed.
		return saveExcept((Collection<Long>) null);
	}

	/**
	 * Returns false when there is no manager, a product is full, or an addressing or
	 * request-response exception is thrown while sending or persisting the requests.
	 */
	private boolean saveExcept(Collection<Long> channelIds) {
		if (linkRequestManager == null) {
			logger.error("null linkRequestManager, address can not be written on bus");
			return false;
		}
		Long fullProductId = null;
		try {
			Collection<Request> requests = linkRequestManager.poll();
			// An empty or null poll counts as success and skips the capacity check. The finally
			// block still posts a non-overflow event.
			if (CollectionUtils.isNullOrEmpty(requests)) {
				return true;
			}
			Collection<Request> requestsToProcess = filter(requests, channelIds);
			// Returns the id of a product lacking room, or null when all filtered requests fit.
			fullProductId = productCapacityService.hasEnoughSpace(requestsToProcess);
			// not enough space
			if (fullProductId != null) {
				logger.error("modifications are not flushed as product {} is full", fullProductId);
			} else {
				// The three steps run in order. An exception in a later step leaves the earlier
				// ones done and makes the method return false.
				requestManager.addRequests(requestsToProcess);
				// keep track of assigned addresses
				linkRequestManagerFactory.getChannelAddressPersister().persist(requestsToProcess);
				groupLinkPersister.persist(requestsToProcess);
			}

		} catch (AddressingException | RequestResponseException e) {
			logger.error("error while flushing instance of link request manager", e);
			return false;
		} finally {
			// Runs on every path past the null-manager check, exceptions included. It reports
			// overflow only when the capacity check found a full product.
			sendOverflowEvent(fullProductId);
		}

		return fullProductId == null;
	}

	protected void doClose() {
		logger.debug("link session for {}: closed", currentOperationId);
		// The null check makes closing twice, or closing without opening, harmless.
		if (linkRequestManager != null) {
			linkRequestManager.clean();
			linkRequestManager = null;
		}
	}

	private void sendOverflowEvent(Long productIdWithNotEnoughSpace) {
		Map<String, Object> params = new HashMap<>();
		// IS_OVERFLOW is true exactly when a product id is present. For example, product 7 full
		// gives {IS_OVERFLOW: true, product.id: 7}. EventAdmin.postEvent delivers asynchronously.
		params.put(LinkConstants.IS_OVERFLOW.getValue(), productIdWithNotEnoughSpace != null);
		params.put("product.id", productIdWithNotEnoughSpace);
		eventAdmin.postEvent(new Event(LinkConstants.GROUP_LINK_OVERFLOW_PREDICTION.getValue(), params));
	}

	private Collection<Request> filter(Collection<Request> requests, Collection<Long> channelIds) {
		// With no exclusions the same collection is returned. Otherwise a request is kept when its
		// "channelid" is not contained, so ids match by equals on Long.
		if (CollectionUtils.isNullOrEmpty(channelIds)) {
			return requests;
		}
		Collection<Request> filtered = new ArrayList<>();
		for (Request request : requests) {
			if (!channelIds.contains(request.getProperty("channelid"))) {
				filtered.add(request);
			}
		}
		return filtered;
	}

	protected void bindLinkRequestManagerFactory(LinkRequestManagerFactory linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(LinkRequestManagerFactory factory) {
		// Clears the field only if the departing service is the one bound, so a replacement bound
		// before the old one unbinds is kept. Every unbind method below follows this rule.
		if (linkRequestManagerFactory == factory) {
			linkRequestManagerFactory = null;
		}
	}

	protected void bindGroupLinkPersister(GroupLinkPersister groupLinkPersister) {
		this.groupLinkPersister = groupLinkPersister;
	}

	protected void unbindGroupLinkPersister(GroupLinkPersister persister) {
		if (groupLinkPersister == persister) {
			groupLinkPersister = null;
		}
	}

	protected void bindLinkRequestsOptimizerService(LinkRequestsOptimizerService linkRequestsOptimizerService) {
		this.linkRequestsOptimizerService = linkRequestsOptimizerService;
	}

	protected void unbindLinkRequestsOptimizerService(LinkRequestsOptimizerService service) {
		if (linkRequestsOptimizerService == service) {
			linkRequestsOptimizerService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}

	protected void bindProductCapacityService(ProductCapacityService productCapacityService) {
		this.productCapacityService = productCapacityService;
	}

	protected void unbindProductCapacityService(ProductCapacityService service) {
		if (productCapacityService == service) {
			productCapacityService = null;
		}

	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager manager) {
		if (requestManager == manager) {
			requestManager = null;
		}
	}

	protected void bindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
		this.knxCouplerDAO = knxCouplerDAO;
	}

	protected void unbindKnxCouplerDAO(KnxCouplerDAO dao) {
		if (knxCouplerDAO == dao) {
			knxCouplerDAO = null;
		}
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			channelDao = null;
		}
	}

}
