package com.hg.osgi.fwk.utils.events;

import java.util.Arrays;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * <b> static definition of the barrier parameters. Only the factory can instantiate this class <b/>
 * 
 * @see <code>BlockingEventHandlerFactory</code>
 * 
 *
 */
public class BlockingEventHandlerImpl extends AbstractBlockingEventHandler {

    /**
     * AND, no properties, no filter, listening at once.
     */
    protected BlockingEventHandlerImpl(BundleContext bc, String... topicsToWaitFor) {
        // default is to start listening now, no filter, and an AND strategy
        super(bc, null, Arrays.asList(topicsToWaitFor), false, true);
    }

    /**
     * Listening begins at construction, so events sent before waitForBarrier still count.
     */
    protected BlockingEventHandlerImpl(BundleContext bc, Map<String, Object> propertyMap, boolean orStrategy, String... topicsToWaitFor) {
        // by default, start listening right now
        super(bc, propertyMap, Arrays.asList(topicsToWaitFor), orStrategy, true);
    }

    /**
     * Delegates without a filter; varargs become a fixed-size list.
     */
    protected BlockingEventHandlerImpl(BundleContext bc, Map<String, Object> propertyMap, boolean orStrategy, boolean listenImmediatelly, String... topicsToWaitFor) {
        super(bc, propertyMap, Arrays.asList(topicsToWaitFor), orStrategy, listenImmediatelly);
    }

}
