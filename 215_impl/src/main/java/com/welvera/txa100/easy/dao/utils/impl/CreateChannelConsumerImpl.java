package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.utils.CreateChannelConsumer;
import com.welvera.txa100.easy.dao.utils.PersistenceChannelConsumer;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Request consumer. Based on channel request queue, dequeues and creates channel objects in the system
 */
@Component
@Service(CreateChannelConsumer.class)
public class CreateChannelConsumerImpl implements Runnable, CreateChannelConsumer {

    /**
     * The default size of the queue.
     */
    private static final int SIZE_QUEUE = 1000;

    /**
     * The Logger
     */
    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The Event admin.
     */
    @Reference
    private EventAdmin eventAdmin;

    /**
     * The Channel dao.
     */
    @Reference
    private ChannelDAO channelDAO;

    /**
     * The persistence channel consumer.
     */
    @Reference
    private PersistenceChannelConsumer persistenceChannelConsumer;

    /**
     * The context queue.
     */
    private BlockingQueue<Map<String, Object>> contextQueue;

    /**
     * The Consumer thread.
     */
    private Thread consumerThread;

    /**
     * The Is running.
     */
    private boolean isRunning;


    /**
     * Activate.
     */
    @Activate
    protected void activate() {
        // Created once with a fixed capacity of 1000; offer waits while the queue is full.
        if (this.contextQueue == null) {
            this.contextQueue = new ArrayBlockingQueue<>(SIZE_QUEUE);
        }
    }

    @Override
    public void run() {
        // Loops until interrupted; isRunning is not volatile and is only cleared by this thread
        // itself.
        while (isRunning) {
            try {
                // Take is thread-safe and if queue is empty, it's waiting until an new context comes.
                createProductChannels(contextQueue.take());
            } catch (InterruptedException e) {
                logger.info("RequestConsumer was interrupted while waiting for requests to handle.", e);
                isRunning = false;
            }
        }
    }

    /**
     * Create product channels.
     *
     * @param context the context
     */
    private void createProductChannels(final Map<String, Object> context) {
        logger.debug("Take Context in Channel Creation Queue");
        // Null or empty contexts are taken from the queue and ignored.
        if ((context != null) && (!context.isEmpty())) {
            logger.debug("Finish creating Channels for product : " + context.get("product.id"));

            // Create channels
            final List<Channel> channels = channelDAO.createChannelsFromContext(context);
            // The product.id entry must be a Long, or this cast fails on the consumer thread and
            // ends the loop.
            final Long createdProductId = (Long) context.get("product.id");

            if (!CollectionUtils.isNullOrEmpty(channels)) {
                addChannels(channels, createdProductId);
            } else {
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("product.id", createdProductId);

                // Case of a product without channel
                logger.debug("Case of a product with no channels : {}", createdProductId);
                // A product without channels still posts the ADDED event, so listeners are told
                // about it anyway.
                eventAdmin.postEvent(new Event("com/welvera/knxng/services/channels/ChannelEvent/ADDED", params));
            }
        }
    }

    /**
     * Add channels.
     *
     * @param channels          the channels
     * @param createdProductId the created productID
     */
    private void addChannels(final List<Channel> channels, final Long createdProductId) {
        // Init the given product with its channels
        persistenceChannelConsumer.initProduct(createdProductId, channels);

        for (final Channel channel : channels) {
            // The product is initialised with the full list before any null entry is rejected, so
            // a null part way through leaves earlier channels offered and later ones not.
            Preconditions.getInstance().checkNotNull("channel", channel);
            logger.debug("Add Channel {}", channel.getId());
            persistenceChannelConsumer.offer(channel);
        }
    }

    @Override
    public void offer(final Map<String, Object> context) {
        // The consumer thread starts lazily on the first offer and is restarted if it died. Two
        // offers at the same moment can each start a thread.
        if ((consumerThread == null) || !consumerThread.isAlive()) {
            start();
        }
        // put() waits while the queue already holds 1000 contexts, so no context is dropped.
        try {
            contextQueue.put(context);
        }
        catch (InterruptedException e) {
            logger.warn("Interrupted while offering context of product {}", context.get("product.id"), e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Deactivate.
     */
    @Deactivate
    protected void deactivate() {
        if (consumerThread != null) {
            consumerThread.interrupt();
            consumerThread = null;
        }
    }

    /**
     * Start.
     */
    private void start() {
        if ((consumerThread == null) || !consumerThread.isAlive()) {
            consumerThread = new Thread(this);
            isRunning = true;
            consumerThread.start();
        }
    }

    /**
     * Container lifecycle management
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO dao) {
        if (this.channelDAO == dao) {
            this.channelDAO = null;
        }
    }

    protected void bindPersistenceChannelConsumer(PersistenceChannelConsumer persistenceChannelConsumer) {
        this.persistenceChannelConsumer = persistenceChannelConsumer;
    }

    protected void unbindPersistenceChannelConsumer(PersistenceChannelConsumer consumer) {
        if (this.persistenceChannelConsumer == consumer) {
            this.persistenceChannelConsumer = null;
        }
    }

}
