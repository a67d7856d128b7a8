/*
 * Hands a product's DD2 parameter events, built by DD2Utils, to the channel-creation consumer,
 * either returning at once or blocking until channel creation for that product is reported. The
 * blocking path listens for the channel ADDED topic filtered on product.id. That is the same
 * topic, with the same property keys, that the persistence consumer posts when a product's last
 * channel is stored. The new input and output counts carried by that event are added to the
 * caller's relearning progress.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.installation.DD2Utils;
import com.welvera.txa100.easy.dao.utils.CreateChannelConsumer;
import com.welvera.txa100.easy.dao.utils.ProductChannelsCreator;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offer product to create its channels.
 */
@Component
@Service(ProductChannelsCreator.class)
public class ProductChannelsCreatorImpl implements ProductChannelsCreator {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private CreateChannelConsumer createChannelConsumer;

    /**
     * Bundle context saved at activation and needed to register the blocking event handler; it
     * stays null until activate runs.
     */
    private BundleContext bc;

    /**
     * Activate DS.
     * 
     * @param bc
     */
    @Activate
    protected void activate(BundleContext bc) {
        this.bc = bc;
    }

    /**
     * Returns as soon as the events are queued; nothing waits for the channels to be created.
     */
    public void createChannelsAsynchronously(Product product) {
        createChannelConsumer.offer(DD2Utils.createParamEvents(product));
    }

    public void createChannelsSynchronously(Product product, RelearningProgressInfo relearningProgressInfo) {
        Map<String, Object> propertyMap = new HashMap<String, Object>();
        propertyMap.put("product.id", product.getId());
        // The handler is registered before the events are offered, so an ADDED event posted as
        // soon as creation ends is still caught.
        BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc, propertyMap, new String[] { "com/welvera/knxng/services/channels/ChannelEvent/ADDED" });
        createChannelConsumer.offer(DD2Utils.createParamEvents(product));

        try {
            // intentionnaly test synchronously channel creation
            blockingEventHandler.waitForBarrier();
            // Only the first received event is read, and its count properties may be absent, hence
            // the null checks below.
            if (!CollectionUtils.isNullOrEmpty(blockingEventHandler.getEvents())) {
                Integer newInputsRelearned = (Integer)blockingEventHandler.getEvents().get(0).getProperty("newInputsCount");
                Integer newOutputsRelearned = (Integer)blockingEventHandler.getEvents().get(0).getProperty("newOutputsCount");

                if (relearningProgressInfo != null && newInputsRelearned != null) {
                    // Counts accumulate across calls: 3 inputs already relearned plus an event
                    // carrying 2 gives 5.
                    relearningProgressInfo.setNewInputsRelearned(relearningProgressInfo.getNewInputsRelearned() + newInputsRelearned);
                }
                if (relearningProgressInfo != null && newOutputsRelearned != null) {
                    relearningProgressInfo.setNewOutputsRelearned(relearningProgressInfo.getNewOutputsRelearned() + newOutputsRelearned);
                }
            }
        }
        catch (EventNotReceivedException e) {
            // On failure the error is only logged; the relearning info is left unchanged and
            // nothing is thrown to the caller.
            logger.error("Error while creating channels with DD2 on product " + product.getId(), e);
        }
    }

    /**
     * Bind {@link CreateChannelConsumer} to be aware of creation order.
     * 
     * @param createChannelConsumer
     */
    protected void bindCreateChannelConsumer(CreateChannelConsumer createChannelConsumer) {
        this.createChannelConsumer = createChannelConsumer;
    }

    /**
     * Unbind {@link CreateChannelConsumer}.
     * 
     * @param consumer
     */
    protected void unbindCreateChannelConsumer(CreateChannelConsumer consumer) {
        if (createChannelConsumer == consumer) {
            createChannelConsumer = null;
        }
    }
}
