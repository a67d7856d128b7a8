/*
 * Runs a fixed-size pool of request consumers and decides which request queue each consumer works
 * on. Activation loads the processing mode from persistence, builds the pool from the
 * consumerCount property, and resumes. Media connected and disconnected events then drive resume
 * and pause, and a consumer-finished event hands that consumer its next queue. The private
 * consume(consumer, queue) is the single gate: it refuses non-flush queues while not downloading,
 * ignores queues already in use, lets the high-priority queue stop all other work, and otherwise
 * starts workflow queues at once and normal queues only when no high-priority queue runs.
 * runningState, requestProcessingMode and consumerPool are shared by all these paths; the public
 * consume, consumeNextQueue and consumeWorkflow serialize their queue selection on this instance.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.QueueManager;
import com.welvera.knxng.services.requestresponse.queue.ProductRequestQueue;
import com.welvera.knxng.services.requestresponse.queue.RequestQueue;
import com.welvera.knxng.services.requestresponse.queue.RequestQueueType;
import com.welvera.txa100.easy.configuration.RequestManagerConfiguration;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.requestresponse.common.constants.RunningState;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * consumerCount defaults to DEFAULT_CONSUMER_COUNT and is editable through metatype, and
 * event.topics subscribes this handler to exactly the three topics that doHandleEvent switches on.
 */
@Component(metatype = true)
@Service
@Properties({
        @Property(label = ConsumerManagerImpl.PRODUCT_CONSUMERS_COUNT_LABEL, description = ConsumerManagerImpl.PRODUCT_CONSUMERS_COUNT_DESC,
                name = ConsumerManagerImpl.PRODUCT_CONSUMERS_COUNT_NAME, intValue = ConsumerManagerImpl.DEFAULT_CONSUMER_COUNT),
        @Property(name = "event.topics", value = {
                "com/welvera/knxng/services/media/connected", "com/welvera/knxng/services/media/disconnected",
                "CONSUMER_FINISHED_TOPIC"})
})
public class ConsumerManagerImpl extends AbstractAsyncEventHandler implements ConsumerManager, EventHandler {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Label for OSGi property representing consumerCount.
     */
    public static final String PRODUCT_CONSUMERS_COUNT_LABEL = "consumer(s) count";

    /**
     * OSGi properties naming for consumerCount.
     */
    public static final String PRODUCT_CONSUMERS_COUNT_NAME = "consumerCount";

    /**
     * Description for OSGi property representing consumerCount.
     */
    public static final String PRODUCT_CONSUMERS_COUNT_DESC = "count of simultaneous requests consumers";
    /**
     * Specifies number of maximum consumers running simultaneoulsy.
     */
    private static final int MAX_CONSUMER_COUNT = 10;

    /**
     * Specifies number of default consumers running simultaneoulsy.
     */
    public static final int DEFAULT_CONSUMER_COUNT = 4;

    @Reference
    private KnxMediaService knxMediaService;

    @Reference
    private EventAdmin eventAdminService;

    @Reference
    private PersistenceService configTreePersistenceService;

    @Reference
    private ConsumerBuilder consumerBuilder;

    @Reference
    private QueueManager queueManager;

    @Reference
    private DownloadItemDAO downloadItemDAO;

    // PAUSED or RUNNING once pause or resume has run, and one of the three conditions checked by
    // isDownloading.
    private RunningState runningState;

    // DIRECT lets consumers run, BATCH stops them and optimizes the queued requests; it keeps the
    // default mode when persistence has no entry or fails.
    private RequestProcessingMode requestProcessingMode;

    // Built by setConsumerPoolSize; getConsumerPoolSize reports 0 while it is still null.
    private Collection<RequestConsumer> consumerPool;

    // The mode must be loaded before resumeRequesting, because setConsumerMode switches on it and
    // a switch on a null enum throws NullPointerException. When the pool is rebuilt,
    // setConsumerPoolSize also ends with a resume, so activation then posts the resume event
    // twice.
    @Activate
    protected void activate(BundleContext bc, Map<String, Object> map) {
        loadConfigurationFromPersistence();
        initPoolFromProperties(map);
        resumeRequesting();
    }

    // The property is read as an Integer and capped at MAX_CONSUMER_COUNT: 15 becomes 10 and 3
    // stays 3; when the property is absent, the pool is left as it is.
    private void initPoolFromProperties(Map<String, Object> map) {
        if (map.get(PRODUCT_CONSUMERS_COUNT_NAME) != null) {
            int countProperty = (Integer) map.get(PRODUCT_CONSUMERS_COUNT_NAME);
            int newConsumerCount = countProperty > MAX_CONSUMER_COUNT ? MAX_CONSUMER_COUNT
                    : countProperty;
            // Rebuilds only on the first call or when the size changes, so a pool of 4 with a
            // property of 4 does nothing.
            if (consumerPool == null || newConsumerCount != consumerPool.size()) {
                setConsumerPoolSize(newConsumerCount);
            }
        }
    }

    // Rebuilding a pool first pauses (stopping running consumers and posting the pause event), so
    // no consumer keeps working after it is dropped from the pool. poolSize is not capped here,
    // and zero or a negative value leaves an empty pool.
    public void setConsumerPoolSize(int poolSize) {
        if (consumerPool == null) {
            consumerPool = new ArrayList<>();
        } else {
            pauseRequesting();
            consumerPool.clear();
        }

        for (int i = 0; i < poolSize; i++) {

            // The queue is fixed at construction. getConsumedQueues counts only consumers flagged
            // as running, so only queues held by running pool members are excluded.
            RequestQueue nextQueue = queueManager.getNextQueue(getConsumedQueues());
            consumerPool.add(consumerBuilder.getRequestConsumer(nextQueue));
        }
        // Sets RUNNING and applies the processing mode, which in DIRECT resumes every consumer if
        // the media is connected.
        resumeRequesting();
    }

    public int getConsumerPoolSize() {
        return consumerPool == null ? 0 : consumerPool.size();
    }

    @Deactivate
    protected void deactivate() {
        // Deactivation only pauses: the consumers stay in the pool and the pause event is posted.
        pauseRequesting();
    }

    // PAUSED is set before the consumers are stopped, so isDownloading is false from then on and
    // consume refuses non-flush queues.
    @Override
    public void pauseRequesting() {
        runningState = RunningState.PAUSED;
        stopConsumers();
        eventAdminService.postEvent(new Event("com/welvera/knxng/services/requestResponse/runningState/pause",
                new HashMap<String, Object>()));
    }

    // RUNNING is set before setConsumerMode, so isDownloading can become true for later consume
    // calls. In BATCH mode this call stops consumers rather than starting them.
    @Override
    public void resumeRequesting() {
        runningState = RunningState.RUNNING;
        setConsumerMode();
        eventAdminService.postEvent(new Event("com/welvera/knxng/services/requestResponse/runningState/resume",
                new HashMap<String, Object>()));
    }

    // The queues of running consumers serve as the exclusion list for getNextQueue and as the
    // input for the already-consumed and high-priority checks; consumers without a queue are
    // skipped.
    private Collection<RequestQueue> getConsumedQueues() {
        Collection<RequestQueue> consumedQueues = new ArrayList<>();
        for (RequestConsumer consumer : consumerPool) {
            if (consumer.isRunning && consumer.getQueue() != null) {
                consumedQueues.add(consumer.getQueue());
            }
        }
        return consumedQueues;
    }

    // Returns the first idle consumer in pool order, or null when all are running.
    private RequestConsumer getAvailableConsumer() {
        for (RequestConsumer consumer : consumerPool) {
            if (!consumer.isRunning) {
                return consumer;
            }
        }
        return null;
    }

    // Does nothing while the media is disconnected; a later connected event calls resumeRequesting
    // and comes back here.
    private void start() {
        if (knxMediaService.isConnected()) {
            for (RequestConsumer consumer : consumerPool) {
                consumer.resume();
            }
        }
    }

    // Reports whether any consumer was running; no caller in this class uses the result.
    private boolean stopConsumers() {
        boolean consumersStopped = false;
        for (RequestConsumer consumer : consumerPool) {
            if (consumer.isRunning) {
                consumersStopped = true;
                consumer.stop();
            }
        }
        return consumersStopped;
    }

    /**
     * Stops all consumers and optimizes the queued requests.
     */
    private void stop() {
        stopConsumers();
        queueManager.optimizeRequests();
    }

    @Override
    public RunningState getRunningState() {
        return runningState;
    }

    /**
     * Load RequestManager configuration from persistence service.
     */
    private void loadConfigurationFromPersistence() {
        // The default is set first so the mode still has a value when the entity is missing or
        // loading throws.
        requestProcessingMode = RequestManagerConfiguration.DEFAULT_PROCESS_MODE;
        try {
            // Only the RequestManager sub-map of the returned entity is used to fill the
            // configuration.
            Map<String, Map<String, Object>> conf = configTreePersistenceService.getEntity("PlatformConfiguration", "RequestManager");
            if (conf != null && conf.containsKey("RequestManager")) {
                RequestManagerConfiguration rMCfg = new RequestManagerConfiguration();
                rMCfg.fromMap(conf.get("RequestManager"));
                requestProcessingMode = rMCfg.getProcessingMode();
            }
        } catch (PersistenceException e) {
            logger.debug("RequestManager: An error occured while trying to load component configuration.", e);
        }
        logger.debug("RequestManager: After initialization from peristence processing mode is: {}", requestProcessingMode);
    }

    @Override
    public synchronized boolean consume(RequestQueue queue) throws RequestResponseException {
        return consume(getAvailableConsumer(), queue);
    }

    /**
     * Get the request processing mode
     *
     * @return the requestProcessingMode
     */
    public RequestProcessingMode getRequestProcessingMode() {
        return requestProcessingMode;
    }

    /**
     * Set the request processing mode
     *
     * @param mode the requestProcessingMode to set
     * @throws RequestResponseException
     */
    public void setRequestProcessingMode(RequestProcessingMode mode) throws RequestResponseException {
        // Setting the same mode again is a no-op, with no persistence write and no consumer
        // change; a null mode throws NullPointerException at the equals call.
        if (!mode.equals(this.requestProcessingMode)) {
            requestProcessingMode = mode;
            // The field is updated before saving, and a save failure is only logged, so the new
            // mode applies for this run even if it was not persisted.
            saveConfigurationToPersistence(new RequestManagerConfiguration(mode));
            setConsumerMode();
        }
    }

    // DIRECT resumes consumers if the media is connected, BATCH stops them and optimizes queued
    // requests, and any other mode leaves the consumers untouched.
    private void setConsumerMode() {
        logger.debug("switch processing mode");
        switch (requestProcessingMode) {
            case DIRECT:
                start();
                break;

            case BATCH:
                stop();
                break;

            default:
                break;
        }
    }

    private void saveConfigurationToPersistence(RequestManagerConfiguration requestManagerConfiguration) {
        try {
            configTreePersistenceService.addOrUpdateEntity(requestManagerConfiguration);
        } catch (PersistenceException e) {
            logger.debug("RequestManager: an error occured while trying to persist Request Manager Configuration.", e);
        }
    }

    // Connected resumes and disconnected pauses; an unknown topic is only logged.
    public void doHandleEvent(Event event) {
        switch (event.getTopic()) {
            case "com/welvera/knxng/services/media/connected":
                resumeRequesting();
                break;

            case "com/welvera/knxng/services/media/disconnected":
                pauseRequesting();
                break;

            // The finished queue is read from the "queue" property and the consumer from
            // "CONSUMER"; the product state is marked OK before that consumer takes its next
            // queue.
            case "CONSUMER_FINISHED_TOPIC":
                setProductStateToOk(event);
                consumeNextQueue((RequestConsumer) event.getProperty("CONSUMER"));

                break;
            default:
                logger.error("no action for event topic {}", event.getTopic());
                break;
        }
    }

    private void setProductStateToOk(Event event) {
        RequestQueue queue = (RequestQueue) event.getProperty("queue");
        // Only product queues update state; their queue id is used as the product id.
        if (queue instanceof ProductRequestQueue) {
            Long productId = Long.valueOf(queue.getId());
            downloadItemDAO.updateProductState(productId, ProductState.OK);
        }
    }

    // The previous queue is read before consume, so the comparison below uses the queue that just
    // finished.
    private synchronized void consumeNextQueue(RequestConsumer consumer) {
        RequestQueue previousQueue = consumer.getQueue();
        RequestQueue nextQueue = queueManager.getNextQueue(getConsumedQueues());

        consume(consumer, nextQueue);
        // A running high-priority queue makes consume stop all other consumers, so when it ends
        // and the next queue is normal the others must be given work again. Example: with four
        // consumers, A finishes HIGH_PRIORITY and gets Q1, then B, C and D are each handed a
        // queue.
        if (isHighPriority(previousQueue) && !isHighPriority(nextQueue)) {
            restartOtherConsumers(consumer, nextQueue);
        }
    }

    /**
     * method restart all consumers except the one that called
     *
     * @param consumer the one to not restart
     */
    private void restartOtherConsumers(RequestConsumer consumer, RequestQueue nextQueue) {
        Collection<RequestQueue> consumedQueues = new ArrayList<>();
        for (RequestConsumer otherConsumer : consumerPool) {
            if (!otherConsumer.equals(consumer)) {
                // The list grows with each queue handed out, so every getNextQueue call excludes
                // earlier picks: B is chosen with Q1 excluded and gets Q2, then C is chosen with
                // Q1 and Q2 excluded.
                consumedQueues.add(nextQueue);
                nextQueue = queueManager.getNextQueue(consumedQueues);
                consume(otherConsumer, nextQueue);
            }
        }
    }

    // A null queue counts as not high priority; otherwise the queue id is compared with the
    // HIGH_PRIORITY type id.
    private boolean isHighPriority(RequestQueue queue) {
        return queue != null && RequestQueueType.HIGH_PRIORITY.getId().equals(queue.getId());
    }

    // Returns false only for a null queue or for a non-flush queue while not downloading; every
    // other outcome returns true, including when the queue is left waiting.
    private boolean consume(RequestConsumer consumer, RequestQueue queue) {
        if (queue == null) {
            return false;
        }
        // do not treat requests queues in offline mode
        if (!isDownloading() && !queue.isFlush()) {
            logger.debug("queue {} is not consumed in offline mode as it is not a flush queue", queue.getId());
            return false;
            // if the queue is already running just do nothing
        } else if (isAlreadyConsumed(queue)) {
            logger.debug("queue {} is already consumed", queue.getId());
            return true;
            // consume an high priority queue immediately
        } else if (queue.isHighPriorityQueue()) {
            // stop all consuming and consume only high priority queue
            stopConsumers();
            // When no consumer was passed in, the lookup happens after stopConsumers; if none is
            // found, nothing starts but true is still returned.
            if (consumer == null) {
                consumer = getAvailableConsumer();
            }
            // consume can have failed if there is not anymore consumer available so check the consumer is not null
            if (consumer != null) {
                logger.debug("high priority queue {} is consumed", queue.getId());
                consumer.start(queue);
            }
            return true;
            // consumers can be not busy
        } else if (consumer != null) {
            // workflow queue is always consumed immediately even if a regular queue is under running
            if (queue.isAWorkflowQueue()) {
                logger.debug("workflow queue {} is consumed", queue.getId());
                consumer.start(queue);
                return true;
                // normal queue is consumed only if there is no high priority queue under consuming
            } else if (!isHighPriorityRunning()) {
                logger.debug("queue {} is consumed", queue.getId());
                consumer.start(queue);
                return true;
            }
        }
        // Reached when no consumer was given for a non-high-priority queue, or for a normal queue
        // while high priority runs; the queue waits until a finish event makes consumeNextQueue
        // select it.
        logger.debug("queue {} will be consumed when a consumer is available and high priority queue is not running", queue.getId());
        return true;
    }

    // Matches by queue id rather than by object identity.
    private boolean isAlreadyConsumed(RequestQueue queue) {
        for (RequestQueue consumedQueue : getConsumedQueues()) {
            if (Objects.equals(queue.getId(), consumedQueue.getId())) {
                return true;
            }
        }
        return false;
    }

    // All three conditions must hold: for example, connected and RUNNING but in BATCH mode gives
    // false, so only flush queues are consumed.
    protected boolean isDownloading() {
        return knxMediaService.isConnected()
                && RequestProcessingMode.DIRECT.equals(requestProcessingMode)
                && RunningState.RUNNING.equals(runningState);
    }

    // With a timeout the offer waits up to that many seconds; without one it returns at once. The
    // queue is then run through consume under the lock whether or not the offer succeeded, and the
    // return value reports only whether the request was accepted.
    public boolean consumeWorkflow(Request request, Integer timeOut) throws RequestResponseException {
        boolean offered = false;
        RequestQueue workflowQueue = queueManager.getWorkflowQueue();
        if (timeOut != null) {
            offered = workflowQueue.offer(request, timeOut, TimeUnit.SECONDS);
        } else {
            offered = workflowQueue.offer(request);
        }

        synchronized (this) {
            consume(getAvailableConsumer(), workflowQueue);
        }
        return offered;
    }

    // Applies the same id check as isHighPriority to the queues of running consumers only.
    protected boolean isHighPriorityRunning() {
        for (RequestQueue pq : getConsumedQueues()) {
            if (RequestQueueType.HIGH_PRIORITY.getId().equals(pq.getId())) {
                return true;
            }
        }
        return false;
    }

    public boolean consumeWorkflow(Request request) throws RequestResponseException {
        return consumeWorkflow(request, null);
    }

    // Busy means at least one running consumer holds a queue.
    public boolean isBusy() {
        return !getConsumedQueues().isEmpty();
    }

    protected void bindKnxMediaService(KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    // Same conditional clearing as the other unbind methods: only the currently held media service
    // is removed.
    protected void unbindKnxMediaService(KnxMediaService knxMediaService) {
        if (this.knxMediaService == knxMediaService)
            this.knxMediaService = null;
    }

    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    protected void unbindEventAdminService(EventAdmin eventAdminService) {
        if (this.eventAdminService == eventAdminService)
            this.eventAdminService = null;
    }

    protected void bindConfigTreePersistenceService(PersistenceService configTreePersistenceService) {
        this.configTreePersistenceService = configTreePersistenceService;
    }

    protected void unbindConfigTreePersistenceService(PersistenceService configTreePersistenceService) {
        if (this.configTreePersistenceService == configTreePersistenceService)
            this.configTreePersistenceService = null;
    }

    protected void bindConsumerBuilder(ConsumerBuilder consumerBuilder) {
        this.consumerBuilder = consumerBuilder;
    }

    protected void unbindConsumerBuilder(ConsumerBuilder consumerBuilder) {
        if (this.consumerBuilder == consumerBuilder)
            this.consumerBuilder = null;
    }

    protected void bindQueueManager(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    protected void unbindQueueManager(QueueManager queueManager) {
        if (this.queueManager == queueManager)
            this.queueManager = null;
    }

    protected void bindDownloadItemDAO(DownloadItemDAO downloadItemDAO) {
        this.downloadItemDAO = downloadItemDAO;
    }

    protected void unbindDownloadItemDAO(DownloadItemDAO downloadItemDAO) {
        if (this.downloadItemDAO == downloadItemDAO)
            this.downloadItemDAO = null;
    }
}
