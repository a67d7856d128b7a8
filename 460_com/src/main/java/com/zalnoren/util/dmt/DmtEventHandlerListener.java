package com.zalnoren.util.dmt;

import org.osgi.framework.ServiceReference;

/**
 * Listener interface for
 * services that need to be informed when a DMT event handler service has been 
 * modified, removed or added. Implementing classes should register as listeners 
 * by calling
 * {@link DmtEventHandlerManager#addDmtEventHandlerListener(DmtEventHandlerListener, Dictionary)}.
 */
public interface DmtEventHandlerListener {

    /**
     * Called when DMT event handler is added.
     * @param eventHandler the service reference of the event handler .
     */
    public void eventHandlerAdded(ServiceReference eventHandler);

    /**
     * Called when DMT event handler is removed.
     * @param eventHandler the service reference of the DMT event handler.
     */
    public void eventHandlerRemoved(ServiceReference eventHandler);

    /**
     * Called when DMT event handler is modified.
     * @param eventHandler the service reference of the DMT event handler.
     */
    public void eventHandlerModified(ServiceReference eventHandler);
}
