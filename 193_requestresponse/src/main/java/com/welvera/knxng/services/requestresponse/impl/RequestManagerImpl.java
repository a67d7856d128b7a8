/*
 * Routes each incoming request to a consumer, and keeps an in-memory queue and a persistent
 * download-item store in step. DIRECT requests are flushed and consumed at once. Non-persisted
 * requests are queued, then consumed. Persisted requests are validated and saved first, and are
 * queued only when their product is not blacklisted. Synchronous variants register a blocking
 * event listener before adding a request and wait for a result event. Product, channel, request
 * and coupler events prune both stores, mark queued requests WAIT or rewrite coupler serial
 * numbers. Most public methods synchronize on the instance, so queue and persistence changes do
 * not interleave.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.LinkRequestTypeEnum;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.QueueManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.event.RequestFinishedEvent;
import com.welvera.knxng.services.requestresponse.queue.QueueRequestComparator;
import com.welvera.knxng.services.requestresponse.utils.RequestsBlockingEventHandler;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.requestresponse.provider.RequestProviderFactory;
import com.welvera.txa100.requestresponse.common.constants.EasyGroupConstants;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.constants.OverrideMode;
import com.welvera.txa100.requestresponse.common.constants.RunningState;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.welvera.utils.session.CouplerSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyOption;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Entry point to do all request operation within KnxNg.
 * <p/>
 * the Request Manager handles the adding of request into the queue manager
 * and the sending of the requests to the consumer manager.
 * <p/>
 * if the offer request mode is DIRECT it is directly flushed and sent to the
 * consumer manager, otherwise it is queued before being consumed.
 * <p/>
 * Persisted requests are stored in the DownloadItemDAO, so that they can be
 * reloaded into the queue from persistence.
 *
 * @see ConsumerManager
 * @see QueueManager
 * @see DownloadItemDAO
 */
@Component(metatype = true)
@Service(RequestManager.class)
@Properties({
        // CyclicTimer defaults to 300 * 1000 = 300000 milliseconds; only CyclicTimer is read back
        // by loadConfigurationProperties.
        @Property(label = "ProcessMode", description = "Mode of processing", name = "ProcessMode", value = "DIRECT", options = {
                @PropertyOption(name = "DIRECT", value = "Direct"),
                @PropertyOption(name = "BATCH", value = "Batch"),
                @PropertyOption(name = "CYCLIC", value = "Cyclic") }),
        @Property(label = "CyclicTimer", description = "Time between flush in millis", name = "CyclicTimer", intValue = 300 * 1000) })
public class RequestManagerImpl extends AbstractAsyncEventHandler implements RequestManager {

    /** Logger for this class */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Timeout used when waiting for the response of synchronous requests
     */
    private static final int REQUEST_TIMEOUT = 60;
    // Logged when a DELETED event carries no id property, in which case nothing is removed.
    private static final String NO_ID_IN_EVENT = "Could not find an id in the received event. Doing nothing.";

    // Captured in activate; event registration and every blocking handler depend on it being set.
    private BundleContext bc;

    // Set from the CyclicTimer property; stays 0 when the map lacks that key.
    private long cyclicTime;

    // Used both for synchronous sendEvent (NOT_PROCESSED, QUEUES_CLEARED) and for asynchronous
    // postEvent of finished events during a flush.
    @Reference
    EventAdmin eventAdminService;
    // Kept so activate registers the handler once and deactivate can unregister it.
    private ServiceRegistration<?> eventRegistration;
    @Reference
    private ProductDAO productDAO;
    @Reference
    private RequestProviderFactory requestProviderFactory;
    @Reference
    private ConsumerManager consumerManager;
    @Reference
    private QueueManager queueManager;
    @Reference
    private DownloadItemDAO downloadItemDAO;
    @Reference
    private CouplerSessionManager couplerSessionManager;

    // Starts true so the first loadFromPersistence call reloads; clear sets it back to true so the
    // next call reloads again.
    private boolean isNeedReloadFromPersistence = true;

    @Activate
    public void activate(ComponentContext ctxt, Map<String, Object> map) {
        logger.debug("RequestManagerImpl : Activate");

        bc = ctxt.getBundleContext();

        //  read properties from osgi browser
        loadConfigurationProperties(map);

        // Guards against a second registration if activate runs again before deactivate.
        if (eventRegistration == null) {
            eventRegistration = registerEventHandling();
        }

    }

    @Deactivate
    public void deactivate() {
        if (eventRegistration != null) {
            eventRegistration.unregister();
            // Reset to null so a later activate registers the handler afresh.
            eventRegistration = null;
        }
    }

    @Override
    public Event processRequestSynchronously(Request request) throws RequestResponseException {
        // The topic set ending the wait depends on the product lookup. For a request whose group
        // names an existing product, a BLACKLISTED event ends it. Otherwise an ERROR event does.
        // FINISHED and NOT_PROCESSED end it in both cases.
        if (isRequestOnExistingProduct(request)) {
            return processRequestSynchronously(request, REQUEST_TIMEOUT, "com/welvera/knxng/services/requestEvent/Request/FINISHED",
                    "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED", "com/welvera/knxng/services/requestEvent/Request/NOT_PROCESSED");
        } else {
            return processRequestSynchronously(request, REQUEST_TIMEOUT, "com/welvera/knxng/services/requestEvent/Request/FINISHED",
                    "com/welvera/knxng/services/requestEvent/Request/ERROR", "com/welvera/knxng/services/requestEvent/Request/NOT_PROCESSED");
        }
    }

    private boolean isRequestOnExistingProduct(Request request) {
        // The product is found through the product id embedded in the request group, not through a
        // productId property.
        return getProduct(request) != null;
    }

    private Event processRequestSynchronously(Request request, int timeout, String... topics)
            throws RequestResponseException {
        Map<String, Object> properties = new HashMap<String, Object>();
        // The id property filters the listener to events carrying this request's id.
        properties.put("id", request.getId());

        // The listener is created before addRequest because addRequest can send NOT_PROCESSED
        // synchronously through sendEvent; a listener made afterwards would miss it.
        BlockingEventHandler blocker = BlockingEventHandlerFactory.getBlockingEventHandler(bc, properties, topics);
        addRequest(request);

        logger.debug("wait for request of id {} type {} and group {}", new Object[] { request.getId(),
                request.getType(), request.getGroup() });

        // Throws when the consumer is not RUNNING, even though the request has already been added
        // above.
        waitForBarrier(timeout, blocker);

        // Only the first matching event is returned, or null when none was collected.
        return CollectionUtils.isNullOrEmpty(blocker.getEvents()) ? null : blocker.getEvents().get(0);
    }

    private void waitForBarrier(int timeout, BlockingEventHandler blocker) throws RequestResponseException {

        // The wait happens only while the consumer is RUNNING; any other state fails at once with
        // CANCEL_REQUEST_ERROR, showing the current state in the message.
        if (RunningState.RUNNING.equals(consumerManager.getRunningState())) {
            try {
                // On a timeout, EventNotReceivedException is turned into RESPONSE_NOT_RECEIVED so
                // callers see a single exception type.
                blocker.waitForBarrier(timeout);
            } catch (EventNotReceivedException e) {
                throw new RequestResponseException("Response of request was not received in time", e,
                        RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED);
            }
        } else {
            throw new RequestResponseException("Synchronous request cannot be consumed as consumer is in "
                    + consumerManager.getRunningState() + " state", RequestResponseExceptionCode.CANCEL_REQUEST_ERROR);
        }
    }

    /**
     * Load parameters used by the request manager. The configuration parameters
     * are
     * <ul>
     * <li>cyclic time period</li>
     * </ul>
     *
     * @param map dictionary containing into the OSGI browser.
     */
    private void loadConfigurationProperties(Map<String, Object> map) {
        logger.debug("RequestManagerImpl : loadConfigurationProperties");
        // A null map leaves cyclicTime unchanged.
        if (map == null) {
            return;
        }

        if (map.get("CyclicTimer") != null) {
            // The value is cast to Integer; a value of another type throws ClassCastException
            // during activation.
            cyclicTime = (Integer) map.get("CyclicTimer");
            logger.debug("cyclicTime : " + cyclicTime);
        }
    }

    /**
     * register this handler for the product, channel, request and coupler events
     *
     */
    private ServiceRegistration<?> registerEventHandling() {

        // Built as a Hashtable because registerService takes a Dictionary of service properties.
        Dictionary<String, Object> dict = new Hashtable<String, Object>();

        String[] topics = {
                "com/welvera/knxng/services/product/ProductEvent/REMOVED",
                "com/welvera/knxng/services/product/ProductEvent/RESET",
                "com/welvera/knxng/services/channel/ChannelEvent/REMOVED",
                "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/CLEAR_QUEUES",
                "com/welvera/knxng/services/requestEvent/Request/DELETED",
                "com/welvera/knxng/services/requestEvent/Request/FINISHED",
                "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED",
                "com/welvera/knxng/services/coupler/REPLACED"
        };
        // event.topics is the standard Event Admin handler property; each of these eight topics
        // has its own case in doHandleEvent.
        dict.put("event.topics", topics);

        // Registered under the EventHandler interface name with this instance as the service
        // object.
        return bc.registerService(EventHandler.class.getName(), this, dict);
    }

    /**
     * Send a requests to the RequestManager overrideMode test done :
     * <ul>
     * <li>if DIRECT mode then it is directly sent to the ConsumerManager</li>
     * <li>if dont want to persist the request then add it to the queue and and
     * return</li>
     * <li>else persist the request in the DownloadItemDao, and queue it unless
     * its product is blacklisted</li>
     * </ul>
     * When the request is not consumed, a NOT_PROCESSED event is sent.
     *
     * @param request of type {@link Request} the request to send.
     * @throws RequestResponseException
     */
    @Override
    public void addRequest(Request request) throws RequestResponseException {
        // Stays false if consumeRequest throws or returns false, so the finally block then sends
        // NOT_PROCESSED.
        boolean isCallerNotified = false;
        // Evaluated once before the try so that opening and closing the coupler session follow the
        // same decision.
        boolean isCouplerConfigurationRequest = queueManager.isCouplerConfigurationRequest(request);

        try {
            if (isCouplerConfigurationRequest) {
                // The coupler session brackets only the consumption of coupler configuration
                // requests and is closed in finally even on failure.
                couplerSessionManager.open(this);
            }

            isCallerNotified = consumeRequest(request);
        } finally {
            if (isCouplerConfigurationRequest) {
                couplerSessionManager.close();
            }

            // For a null request, consumeRequest throws NO_REQUEST and no event is sent. For a
            // persisted request on a blacklisted product, consumeRequest returns false and this
            // sends NOT_PROCESSED with id and productId. Because sendEvent is synchronous,
            // listeners get it before addRequest returns.
            if (request != null && !isCallerNotified) {
                logger.debug("request of id {} and type {} is not processed by request manager", request.getId(),
                        request.getType());
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("id", request.getId());
                params.put("productId", request.getProductId());
                eventAdminService.sendEvent(new Event("com/welvera/knxng/services/requestEvent/Request/NOT_PROCESSED", params));
            }
        }
    }

    // Synchronized so consumption is serialized with the other synchronized methods; the coupler
    // session in addRequest is opened outside this lock.
    private synchronized boolean consumeRequest(Request request) throws RequestResponseException {
        if (request == null) {
            throw new RequestResponseException("Null request, can not be processed by request manager",
                    RequestResponseExceptionCode.NO_REQUEST);
        } else {
            logger.debug("Add new request id {} type {} to requestManager", request.getId(), request.getType());
        }
        // DIRECT messages are flushed and consumed immediately
        if (OverrideMode.DIRECT.equals(request.getOverrideMode())) {
            // DIRECT requests skip persistence and the blacklist check, whatever their persist
            // flag says.
            return consumerManager.consume(queueManager.flush(request));
        } else if (!request.isPersist()) {
            logger.debug("request {} is not persisted", request.toString());
            return consumerManager.consume(queueManager.queue(request));
        } else {
            // Runs before persisting, so a request whose group does not match the format, or which
            // skips downloadable items, never reaches the DAO.
            checkRequest(request);
            downloadItemDAO.persistRequest(request);

            // verify if device blacklisted is present
            if (!isMasterReset(request) && isOnBlacklistedProduct(request)) {
                logger.debug("request {} is not consumed as product {} is blacklisted", request.getId(),
                        request.getProductId());
                // The request stays persisted in WAIT state without being queued. On a later
                // reload from persistence it is queued only if its product is no longer
                // blacklisted.
                request.setState(MessageState.WAIT);
            } else {
                return consumerManager.consume(queueManager.queue(request));
            }
        }

        // Reached only on the blacklisted path, which makes addRequest send NOT_PROCESSED.
        return false;
    }

    private void checkRequest(Request request) throws RequestResponseException {
        // Both conditions reject the request with NO_REQUEST before anything is persisted.
        if (!EasyGroupConstants.GROUP_FORMAT_REGEXP.matcher(request.getGroup()).matches() || request.isSkipDownloadableItem()) {
            throw new RequestResponseException("Null request, can not be processed by request manager",
                    RequestResponseExceptionCode.NO_REQUEST);
        }

    }

    private boolean isMasterReset(Request request) {
        // A master reset is recognized only by the exact type string factoryReset.
        return "factoryReset".equals(request.getType());
    }

    /**
     * Check if the request is on an Existing and Blacklisted product.
     *
     * @param request
     * @return
     */
    private boolean isOnBlacklistedProduct(Request request) {
        // Besides answering, this marks the request WAIT when its product is blacklisted;
        // queueRequests relies on the same side effect.
        boolean isOnBlacklistedProduct = false;
        Product product = getProduct(request);

        if (product != null && product.getState() == ProductState.BLACKLISTED) {
            isOnBlacklistedProduct = true;
            logger.debug("Request {} is on a Blacklisted Product: state is set to wait", request.getId());
            request.setState(MessageState.WAIT);
        }
        return isOnBlacklistedProduct;
    }

    private Product getProduct(Request request) {
        Product product = null;

        // When the group carries no product id there is no DAO lookup and the result is null. A
        // non-numeric id makes Long.valueOf throw NumberFormatException.
        String productId = EasyGroupFormatter.getIdOf(request.getGroup(), "product");
        if (productId != null) {
            product = productDAO.findById(Long.valueOf(productId));
        }

        return product;
    }

    /**
     * Remove matching requests
     *
     * @param filter to find queued requests to remove
     */
    @Override
    public synchronized void removeRequests(Map<String, Object> filter) {
        //  delete pending queued Requests from the memory queue
        queueManager.removeRequests(filter);
        //  delete persisted requests from the base
        downloadItemDAO.removeRequests(filter);
    }

    // Takes matching requests out of the memory queue, adds waiting ones from persistence, orders
    // and optimizes them, then flushes each survivor to the consumer.
    @Override
    public synchronized List<Request> flushRequest(Map<String, Object> filter) throws RequestResponseException {
        logger.debug("flush requests");
        //  Read request from memory queue
        List<Request> pendingRequests = queueManager.getRequestsFromQueues(filter);

        //  Remove requests from memory queue
        queueManager.removeFromQueues(pendingRequests);
        // Waiting persisted requests are added only after the queued ones have been removed from
        // the memory queue.
        pendingRequests.addAll(downloadItemDAO.getFilteredWaitingRequestsFromPersistence(filter));

        // Sorting with the queue comparator makes flush order follow queue priority rather than
        // source order.
        Collections.sort(pendingRequests, new QueueRequestComparator());
        // A snapshot taken before optimization, so the returned list also contains requests the
        // optimizer drops; removeRemainingRequests uses such a list to decide which ids to keep.
        final List<Request> foundRequests = new ArrayList<>(pendingRequests);

        // RequestOptimizer iterates its own copy of the list, so onRemove can remove from
        // pendingRequests without disturbing that iteration.
        new RequestOptimizer(pendingRequests, requestProviderFactory).execute(new RequestOptimizerAction() {
            @Override
            public void onRemove(Request request) {
                pendingRequests.remove(request);
                queueManager.removeRequest(request);
                // A dropped request is reported through an asynchronous RequestFinishedEvent with
                // a null second argument, so waiters are released even though it is never
                // consumed.
                eventAdminService.postEvent(new RequestFinishedEvent(request, null));
            }
        });

        for (Request request : pendingRequests) {
            // Results of consume are ignored here, so no NOT_PROCESSED event is sent for flushed
            // requests.
            consumerManager.consume(queueManager.flush(request));
        }

        return foundRequests;
    }

    @Override
    public synchronized void doHandleEvent(Event event) {
        switch (event.getTopic()) {
        case "com/welvera/knxng/services/requestEvent/Request/FINISHED":
            // The persisted row is deleted only for a finished request whose state is not WAIT and
            // whose persist flag is true. A finished WAIT request keeps its row.
            if (!isWaitingRequest(event) && isPersistedRequest(event)) {
                downloadItemDAO.removeRequestById((Long) event.getProperty("id"));
            }
            break;
        case "com/welvera/knxng/services/requestEvent/Request/DELETED":
            onRequestDeleted(event);
            break;
        case "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED":
            onProductBlacklisted(event);
            break;
        case "com/welvera/knxng/services/product/ProductEvent/REMOVED":
        case "com/welvera/knxng/services/product/ProductEvent/RESET":
            // REMOVED and RESET read the product.id property, whereas the BLACKLISTED handling
            // reads productId.
            onProductRemoved((Long) event.getProperty("product.id"));
            break;
        case "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/CLEAR_QUEUES":
            onMasterResetEndedEvent();
            break;
        case "com/welvera/knxng/services/channel/ChannelEvent/REMOVED":
            onChannelRemoved(event);
            break;
        case "com/welvera/knxng/services/coupler/REPLACED":
            replaceCouplerSerialNumber(event);
            break;
         // Only reached for a topic outside the registered list.
         default:
            logger.error("The topic of the received event is not known.");
            break;
        }
    }

    private boolean isWaitingRequest(Event event) {
        // A missing state property counts as not waiting.
        return MessageState.WAIT.equals(event.getProperty("state"));
    }

    private void replaceCouplerSerialNumber(Event event) {
        SerialNumber oldSerialNumber = (SerialNumber) event.getProperty("oldSerialNumber");
        SerialNumber newSerialNumber = (SerialNumber) event.getProperty("newSerialNumber");

        // Both serial numbers are required; if either is missing only an error is logged and no
        // request is rewritten.
        if (oldSerialNumber == null || newSerialNumber == null) {
            logger.error("Impossible to replace coupler serialNumber {} by {} in requests", oldSerialNumber, newSerialNumber);
        } else {
            //  Update memory queue
            replaceSerialNumberInQueuesRequests(oldSerialNumber.toString(), newSerialNumber.toString());
            //  Update Download Item persistence
            replaceSerialNumberInPersistenceRequests(oldSerialNumber.toString(), newSerialNumber.toString());
        }
    }

    private void replaceSerialNumberInQueuesRequests(String oldSerialNumber, String newSerialNumber) {
        // Every queued request is read and rebuilt before the queue is cleared, so the rewrite
        // works on a full copy.
        List<Request> newRequests = getNewRequests(queueManager.getRequestsFromQueues(null), oldSerialNumber, newSerialNumber);

        // The queue is cleared, then refilled. A request that fails to queue is logged and no
        // longer held in memory.
        queueManager.clear();
        for (Request newRequest : newRequests) {
            try {
                queueManager.queue(newRequest);
            } catch (RequestResponseException e) {
                logger.error("error while queueing request after coupler serial number replacement", e);
            }
        }
    }

    // Only one address property is rewritten per request, and groupAddress takes precedence over
    // rfGroupAddress. String.replace changes every occurrence: with old 123 and new 456,
    // groupAddress A-123-1 becomes A-456-1. Requests without a match are returned as the same
    // objects.
    protected List<Request> getNewRequests(Collection<Request> requests, String oldSerialNumber, String newSerialNumber) {
        List<Request> newRequestsFromQueues = new ArrayList<>();

        for(Request request : requests) {
            if (request.getProperty("groupAddress") != null && ((String)request.getProperty("groupAddress")).contains(oldSerialNumber)) {
                String rfAddress = ((String) request.getProperty("groupAddress")).replace(oldSerialNumber, newSerialNumber);
                newRequestsFromQueues.add(new RequestBuilder(request).withProperty("groupAddress", rfAddress).build());
            } else if (request.getProperty("rfGroupAddress") != null && ((String)request.getProperty("rfGroupAddress")).contains(oldSerialNumber)) {
                String rfAddress = ((String) request.getProperty("rfGroupAddress")).replace(oldSerialNumber, newSerialNumber);
                newRequestsFromQueues.add(new RequestBuilder(request).withProperty("rfGroupAddress", rfAddress).build());
            } else {                                
                newRequestsFromQueues.add(request);
            }
        }

        return newRequestsFromQueues;
    }

    private void replaceSerialNumberInPersistenceRequests(String oldSerialNumber, String newSerialNumber) {
        List<Request> newRequests = getNewRequests(downloadItemDAO.getAllFromPersistence(), oldSerialNumber, newSerialNumber);

        // All persisted requests are passed to update, including those left unchanged.
        downloadItemDAO.update(newRequests);
    }

    private boolean isPersistedRequest(Event event) {
        // A missing or non-Boolean persist property counts as not persisted.
        return Boolean.TRUE.equals(event.getProperty("persist"));
    }

    private void onChannelRemoved(Event event) {
        Map<String, Object> filter = new HashMap<>();
        // Matching requests are removed from both the memory queue and persistence through
        // removeRequests.
        filter.put("group_contains_channel", event.getProperty("channel.id"));

        removeRequests(filter);
    }

    private void onMasterResetEndedEvent() {
        logger.debug("Calling removeAllRequestFromDownloadItem");

        // Clearing runs first; QUEUES_CLEARED is then sent synchronously with no properties, so
        // listeners run only after both stores are empty.
        clear();
        eventAdminService.sendEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/QUEUES_CLEARED",
                (Map<String, ?>) null));
    }

    @Override
    public synchronized void onProductRemoved(Long productId) {
        Map<String, Object> filter = new HashMap<String, Object>();
        // Removes from both stores the requests whose group contains the product or its linked
        // entries, per the filter key.
        filter.put("group_contains_product_and_linked", productId);

        removeRequests(filter);
    }

    private void onProductBlacklisted(Event event) {
        // Persisted download items are put in error only when the event is flagged persist, but
        // queued requests are marked WAIT in every case.
        if (isPersistedRequest(event)) {
            downloadItemDAO.setDownloadItemsInError(event);
        }
        changeRequestStateInQueue(event);
    }

    private void changeRequestStateInQueue(Event event) {
        Long idProduct = (Long) event.getProperty("productId");

        if (idProduct != null) {
            Map<String, Object> filter = new HashMap<String, Object>();
            // Unlike product removal, this filter matches the product only, not linked entries.
            filter.put("group_contains_product_only", idProduct);

            List<Request> pendingRequestsToUpdate = queueManager.getRequestsFromQueues(filter);
            for (Request request : pendingRequestsToUpdate) {
                // States are changed in place; the requests stay queued.
                request.setState(MessageState.WAIT);
            }
        } else {
            logger.error("id of blacklisted product is not in event");
        }
    }

    /**
     * Remove the request of the id received through the event from the queue
     * and from the persistence DownloadItemDAO.
     */
    private void onRequestDeleted(Event event) {
        // Cast directly to Long; a property of another type throws ClassCastException here.
        Long idRequest = (Long) event.getProperty("id");

        if (idRequest == null) {
            logger.error(NO_ID_IN_EVENT);
        } else {
            // delete persisted requests from the base
            // delete pending queued Requests from the memory queue
            removeRequestById(idRequest);
        }
    }

    /**
     * Remove the remaining requests
     *
     * @see com.welvera.knxng.services.requestresponse.RequestManager#removeRemainingRequests(java.util.List,
     *      java.util.List)
     *
     * @param ids ids of the requests, those not found are removed
     * @param foundRequests found requests, they are skipped
     */
    @Override
    public synchronized void removeRemainingRequests(List<Long> ids, List<Request> foundRequests) {
        // Removes from the caller's list the ids of the given requests, so the list passed in is
        // modified.
        for (Request request : foundRequests) {
            ids.remove(request.getId());
        }

        if (!ids.isEmpty()) {
            // remove the remaining Request
            for (long idRequest : ids) {
                // Each id left over is removed from both the memory queue and persistence.
                removeRequestById(idRequest);
            }
        }
    }

    private void removeRequestById(Long idRequest) {
        Map<String, Object> filter = new HashMap<>();
        // The id filter takes a list of ids, so a single id is wrapped in one.
        filter.put("id", Arrays.asList(idRequest));

        removeRequests(filter);
    }

    @Override
    public synchronized void clear() {
        // Consuming is paused while both stores are emptied, then resumed.
        try {
            consumerManager.pauseRequesting();
            downloadItemDAO.clear();
            queueManager.clear();
            consumerManager.resumeRequesting();
        } finally {
            // Set in finally so a reload is requested even if clearing throws.
            isNeedReloadFromPersistence = true;
        }

    }

    @Override
    public void loadFromPersistence() {
        // The flag is cleared before reading, so a second call does nothing until clear sets it
        // again.
        if (isNeedReloadFromPersistence) {
            isNeedReloadFromPersistence = false;

            Collection<Request> requests = downloadItemDAO.getAllFromPersistence();

            try {
                // Reloaded requests are queued inside a coupler session that is closed in finally.
                couplerSessionManager.open(this);
                queueRequests(requests);
            } finally {
                couplerSessionManager.close();
            }
        }
    }

    private void queueRequests(Collection<Request> requests) {
        for (Request request : requests) {
            // Requests on blacklisted products are marked WAIT by the check and left only in
            // persistence.
            if (!isOnBlacklistedProduct(request)) {
                try {
                    queueManager.queue(request);
                } catch (RequestResponseException e) {
                    // A failing request is logged and skipped, and the rest still get queued.
                    logger.error("error while queueing request {}", request.getId(), e);
                }
            }
        }
    }

    @Override
    public synchronized void addRequests(Collection<Request> requests) throws RequestResponseException {
        // Null or empty collections are a no-op.
        if (!CollectionUtils.isNullOrEmpty(requests)) {
            for (Request request : requests) {
                // Link add and remove requests on an RF one-way product are skipped silently and
                // get no NOT_PROCESSED event. A productId with no matching product is not treated
                // as one-way, so its request is added.
                if (!isUnidirModification(request)) {
                    // An exception from one request stops the loop; requests before it have
                    // already been added.
                    addRequest(request);
                }
            }
        }
    }

    private boolean isUnidirModification(Request request) {
        boolean isUnidirChannel = false;

        // Types that map to no enum value skip the one-way check.
        LinkRequestTypeEnum requestType = LinkRequestTypeEnum.getEnum(request.getType());
        if (requestType != null) {
            switch (requestType) {
            case ADD_GROUPADDRESS:
            case REMOVE_GROUPADDRESS:
                // Uses the productId property of the request, not the product id parsed from its
                // group as getProduct does.
                Long productId = (Long) request.getProperty("productId");
                Product product = productDAO.findById(productId);
                isUnidirChannel = product != null && product.isRfUnidir();
                break;
            default:
                logger.debug("no action for enum value");
                break;
            }
        }

        return isUnidirChannel;
    }

    @Override
    public Collection<Event> processRequestSynchronously(Collection<Request> requests) throws RequestResponseException {
        // The listener is keyed by the full list of request ids and ends on FINISHED or
        // BLACKLISTED events only.
        BlockingEventHandler blocker = new RequestsBlockingEventHandler(bc, getProperties(requests),
                "com/welvera/knxng/services/requestEvent/Request/FINISHED", "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED");

        addRequests(requests);
        // The same RUNNING check as the single-request variant applies after all requests are
        // added.
        waitForBarrier(REQUEST_TIMEOUT, blocker);

        // Returns whatever events were collected, in the listener's order.
        return blocker.getEvents();
    }

    private Map<String, Object> getProperties(Collection<Request> requests) {
        Map<String, Object> properties = new HashMap<String, Object>();
        Collection<Long> requestIds = new ArrayList<>();

        for (Request request : requests) {
            requestIds.add(request.getId());
        }
        // Stored under id as a collection, unlike the single-request variant, which stores one id.
        properties.put("id", requestIds);

        return properties;
    }

    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    protected void unbindEventAdminService(EventAdmin eventAdminService) {
        // Each unbind clears the field only for the instance currently held, so a replacement
        // bound first is not wiped.
        if (this.eventAdminService == eventAdminService) {
            this.eventAdminService = null;
        }
    }

    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO productDAO) {
        if (this.productDAO == productDAO) {
            this.productDAO = null;
        }
    }

    protected void bindRequestProviderFactory(RequestProviderFactory requestProviderFactory) {
        this.requestProviderFactory = requestProviderFactory;
    }

    protected void unbindRequestProviderFactory(RequestProviderFactory requestProviderFactory) {
        if (this.requestProviderFactory == requestProviderFactory) {
            this.requestProviderFactory = null;
        }
    }

    protected void bindConsumerManager(ConsumerManager consumerManager) {
        this.consumerManager = consumerManager;
    }

    protected void unbindConsumerManager(ConsumerManager consumerManager) {
        if (this.consumerManager == consumerManager) {
            this.consumerManager = null;
        }
    }

    protected void bindQueueManager(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    protected void unbindQueueManager(QueueManager queueManager) {
        if (this.queueManager == queueManager) {
            this.queueManager = null;
        }
    }

    protected void bindDownloadItemDAO(DownloadItemDAO downloadItemDAO) {
        this.downloadItemDAO = downloadItemDAO;
    }

    protected void unbindDownloadItemDAO(DownloadItemDAO downloadItemDAO) {
        if (this.downloadItemDAO == downloadItemDAO) {
            this.downloadItemDAO = null;
        }
    }

    // Used by addRequest for coupler configuration requests and by loadFromPersistence around
    // requeuing.
    protected void bindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
        this.couplerSessionManager = couplerSessionManager;
    }

    protected void unbindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
        if (this.couplerSessionManager == couplerSessionManager) {
            this.couplerSessionManager = null;
        }
    }
}
