package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.utils.PersistenceChannelConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consume product channels to persist thanks to {@link ChannelDAO}. Send an event to inform upper layer that all products channels have been persisted.
 * 
 * 
 */
@Component
@Service(PersistenceChannelConsumer.class)
public class PersistenceChannelConsumerImpl implements Runnable, PersistenceChannelConsumer {

    /** The LOGGER. */
    Logger logger = LoggerFactory.getLogger(getClass());

    /** RequestsConsumer's queue max size. */
    private static final int SIZE_CHANNELS_QUEUE = 2000;

    @Reference
    private EventAdmin eventAdmin;

    @Reference
    private ChannelDAO channelDao;

    /**
     * Queue used to exchange messages between consumer and producer.
     */
    private BlockingQueue<Channel> contextQueue;

    /**
     * The channels ids are updated before each batch channels creation.
     */
    private Map<Long, List<Long>> productChannels;

    /**
     * Running thread.
     */
    private Thread consumerThread;

    /**
     * The flag determining the state of the consumer.
     */
    private boolean isRunning;

    /** Number of new inputs retrieved after DD2 of product (product id as key) */
    private Map<Long, Integer> productNewInputsCount = new HashMap<Long, Integer>();

    /** Number of new outputs retrieved after DD2 of product (product id as key) */
    private Map<Long, Integer> productNewOutputsCount = new HashMap<Long, Integer>();

    /** Output count during current RDD2 */
    private Integer newOutputsCount = 0;

    /** input count during current RDD2 */
    private Integer newInputsCount = 0;

    @Activate
    protected void activate() {
        // The queue is kept if it already exists, so channels offered before a reactivation are
        // not lost; it holds at most 2000 channels.
        if (contextQueue == null) {
            contextQueue = new ArrayBlockingQueue<Channel>(SIZE_CHANNELS_QUEUE);
        }
        productChannels = new HashMap<Long, List<Long>>();
    }

    @Override
    public void run() {
        // The loop ends only when take() is interrupted; isRunning is never cleared elsewhere, so
        // the thread otherwise blocks on the queue forever.
        while (isRunning) {
            try {
                Channel channel = contextQueue.take();

                channelDao.create(channel);

                // The channel is created before it is removed from the pending ids, so the ADDED
                // event is posted only after every listed channel has been persisted.
                sendEventIfProductFinished(channel);
            }
            catch (InterruptedException e) {
                logger.info("RequestConsumer was interrupted while waiting for requests to handle.", e);
                isRunning = false;
            }
        }

    }

    /**
     * Check if all product's channels have been created.
     * 
     * @param channel
     */
    private synchronized void sendEventIfProductFinished(Channel channel) {
        Long productId = channel.getProductId();

        // Channels of a product never passed to initProduct, or already finished, have no entry
        // here and are persisted without any event.
        if (productChannels.get(productId) != null) {
            productChannels.get(productId).remove(channel.getId());
            // The event fires once per initProduct call, when the last pending id is removed; a
            // channel offered twice or not listed has no effect on the count.
            if (productChannels.get(productId).isEmpty()) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("product.id", productId);
                params.put("newInputsCount", productNewInputsCount.get(productId));
                params.put("newOutputsCount", productNewOutputsCount.get(productId));
                logger.debug("All Channels ADDED for product {}", productId);
                // The properties carry the counts stored by initProduct for this product;
                // ProductChannelsCreatorImpl waits for this topic filtered on product.id.
                eventAdmin.postEvent(new Event("com/welvera/knxng/services/channels/ChannelEvent/ADDED", params));

                // Remove the saved channels for the product and reset the number of new inputs/outputs.
                this.productChannels.remove(productId);
                this.productNewInputsCount.remove(productId);
                this.productNewOutputsCount.remove(productId);
            }
        }
    }

    /**
     * Initialises the channels from product DD2
     * 
     * @param productId Identifier of product whose channels were created
     * @param channels List of channels to create
     */
    @Override
    public synchronized void initProduct(Long productId, List<Channel> channels) {
        // task is launched on first task producing.
        start();
        // Reset the number of new inputs and outputs
        newInputsCount = 0;
        // The counters are shared fields, so initProduct calls are serialised to keep each
        // product's counts separate.
        newOutputsCount = 0;

        // The channel ids must be registered before the channels are offered; a channel consumed
        // before this put is created but not counted toward the event.
        productChannels.put(productId, getChannelIds(channels));
        this.productNewInputsCount.put(productId, this.newInputsCount);
        this.productNewOutputsCount.put(productId, this.newOutputsCount);
    }

    private void start() {
        // A new thread is started only when none exists or the previous one has ended, for example
        // after an interrupt.
        if (consumerThread == null || consumerThread.isAlive() == false) {
            consumerThread = new Thread(this);
            isRunning = true;
            consumerThread.start();
        }
    }

    /**
     * Side effect: this also increments newInputsCount or newOutputsCount, which initProduct then
     * stores for the product. A channel that is both input and output counts only as an input.
     */
    private List<Long> getChannelIds(List<Channel> channels) {
        List<Long> channelIds = new ArrayList<Long>();
        for (Channel channel : channels) {
            // Increment the number of new inputs/outputs only when the channel is displayed
            // (channel not displayed can be a result of an RDD2 launched after an IP change)
            if (channelDao.isDisplayed(channel) == true) {
                if (Boolean.TRUE.equals(channel.isInput())) {
                    this.newInputsCount++;
                }
                else if (Boolean.TRUE.equals(channel.isOutput())) {
                    this.newOutputsCount++;
                }
            }
            channelIds.add(channel.getId());
        }
        return channelIds;
    }

    @Override
    public void offer(Channel channel) {
        // put() waits while the queue already holds 2000 channels, so no channel is dropped.
        try {
            contextQueue.put(channel);
        }
        catch (InterruptedException e) {
            logger.warn("Interrupted while offering channel {}", channel.getId(), e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Bind {@link EventAdmin}.
     * 
     * @param eventAdmin
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Unbind {@link EventAdmin}.
     * 
     * @param admin
     */
    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

    /**
     * Bind {@link ChannelDAO}.
     * 
     * @param channelDao
     */
    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    /**
     * Unbind {@link ChannelDAO}.
     * 
     * @param dao
     */
    protected void unbindChannelDao(ChannelDAO dao) {
        if (channelDao == dao) {
            channelDao = null;
        }
    }

}
