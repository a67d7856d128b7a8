/*
 * Component that lets a caller block until one of the given topics is posted, or until the timeout
 * in seconds runs out.
 */
package com.hg.osgi.fwk.utils.events;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the <code>SynchronizerService</code>.
 *
 */
@Component(service = { SynchronizerService.class })
public class SynchronizerServiceImpl implements SynchronizerService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Bundle context.
     */
    private BundleContext bc;

    @Activate
    protected void activate(BundleContext bc) {
        this.bc = bc;
    }

    @Override
    public void synchronize(int timeout, String... topics) {
        // The null map selects the property-matching overload, which builds an OR barrier with no
        // property filter that listens at once. The first event on any listed topic opens it.
        BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc, null, topics);
        try {
            // A timeout or interruption is logged and swallowed, so synchronize returns normally
            // either way. The barrier's handler is unregistered in both cases.
            blockingEventHandler.waitForBarrier(timeout);
        } catch (EventNotReceivedException e) {
            logger.error("The event of end of add of channels was not received after {0} seconds, continuing with what was received.", 5, e);
        }

    }
}
