/*
 * Worker that runs each pair's handler on its event, skipping null pairs, null handlers and null
 * events, including the null an idle one-second poll yields.
 */
package com.welvera.utils.events.impl;

import com.welvera.utils.events.EventAndHandler;
import com.welvera.utils.events.EventConsumer;

public class EventConsumerImpl extends AbstractEventConsumer implements EventConsumer {
    @Override
    protected void handleEvent(EventAndHandler eventAndHandler) {
        if (eventAndHandler != null
                && eventAndHandler.getHandler() != null
                && eventAndHandler.getEvent() != null) {
            eventAndHandler.getHandler().doHandleEvent(eventAndHandler.getEvent());
        }
    }
}
