/*
 * Its own worker thread takes incoming pairs and re-queues each onto one of two child consumers
 * chosen by topic, so each category is handled on a separate thread. activate must run before any
 * event is dispatched, because the children are created there. deactivate stops this dispatcher
 * first, then each child.
 */
package com.welvera.utils.events.impl;

import com.welvera.utils.events.EventAndHandler;
import com.welvera.utils.events.EventConsumer;
import com.welvera.utils.events.EventConsumerManager;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;

/**
 * Dispatches queued events to one of two consumers: bus frame events
 * go to the bus consumer, all other events to the txa100 consumer.
 */
@Component
@Service(EventConsumerManager.class)
public class EventConsumerManagerImpl extends AbstractEventConsumer implements EventConsumerManager {

    protected static final String BUS_FRAME_EVENT = "com/zalnoren/mbs/services/knx/layerData/FrameEvent";

    private EventConsumer txa100EventsHandler;
    private EventConsumer busEventsHandler;

    @Activate
    protected void activate() {
        // Neither child starts a thread here; a child's first queue call starts its worker.
        txa100EventsHandler = new EventConsumerImpl();
        busEventsHandler = new EventConsumerImpl();
    }

    @Deactivate
    protected void deactivate() {
        // Stopping the dispatcher first ends forwarding; a queue call on a stopped child would
        // start its worker again.
        stop();
        if (txa100EventsHandler != null) {
            txa100EventsHandler.stop();
            txa100EventsHandler = null;
        }
        if (busEventsHandler != null) {
            busEventsHandler.stop();
            busEventsHandler = null;
        }
    }

    @Override
    protected void handleEvent(EventAndHandler eventAndHandler) {
        // A null pair arrives when the one-second poll times out and is not forwarded.
        if (eventAndHandler != null) {
            if (isBusPriority(eventAndHandler.getEvent())) {
                busEventsHandler.queue(eventAndHandler.getHandler(), eventAndHandler.getEvent());
            } else {
                txa100EventsHandler.queue(eventAndHandler.getHandler(), eventAndHandler.getEvent());
            }
        }
    }

    private boolean isBusPriority(Event event) {
        // Exact string match only, so any other topic, including related frame topics, goes to the
        // txa100 consumer.
        return BUS_FRAME_EVENT.equals(event.getTopic());
    }
}
