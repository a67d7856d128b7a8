package com.zalnoren.util.dmt;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;

/**
 * This interface provides method to manage {@link DmtEvent DmtEvent} handlers.
 * <b>The order of notifications for a given {@link DmtEvent DmtEvent} are the following:</b>
 * <ul>
 * 	<li>After all {@link DmtEventHandlerListener DmtEventHandlerListener.eventHandlerAdded()} have been called, 
 * 		the corresponding event must be dispatched to all matched event handlers.</li>
 *  <li>After all {@link DmtEventHandlerListener DmtEventHandlerListener.eventHandlerModified()} have been called, 
 * 		the corresponding event must be dispatched to newly matched event handlers.</li>
 *  <li>The event must be notified to all matched event handlers</li>
 *  <li>After all {@link DmtEventHandlerListener DmtEventHandlerListener.eventHandlerRemoved()} have been called, 
 * 		the corresponding event must be dispatched to still active event handlers.</li>
 * </ul> 
 * 
 * <b>Note:</b> When a single modification to the standard OSGi framework occurs,
 * legacy handlers could receive duplicated events. This is because the service Event handlers 
 * can register using the whiteboard pattern by proving multiple service properties of 
 * type <code>interface org.osgi.service.event.EventHandler</code> and therefore register multiple 
 * service instances of the event handler. 
 * For each service instance must be sent separate event.
 */
public interface DmtEventHandlerManager {
    /**
     * Property for registering an event handler which need to process <code>DmtEvent</code>-s 
     * for specified dmt nodes.
     */
    public static final String PROP_KEY_TOPIC = "event.topics"; //$NON-NLS-1$
 
    /**
     * Property for listing the dmt nodes, associated with an event handler. This property
     * should store a list of the full dmt paths that the handler is interested for.
     */
    public static final String PROP_KEY_NODES = "nodes"; //$NON-NLS-1$

    /**
     * Registers a listener that will be notified when a DMT event handler service
     * is added, removed or modified. After this method is called all
     * requests concerning DMT events will be queued for post-processing. 
     * <p>
     * The same listener can be registered with different filters and will be 
     * notified for services matching each of the filters. 
     * <p>
     * If the same listener is registered with the same filter then a second 
     * registration is ignored.
     * <p>
     * The service event listener will be called before the dispatching <code>DmtEvent</code> handler 
     * for notification modifications related to DMT nodes. The dispatcher handler is 
     * responsible for actual dispatching a newly created <code>DmtEvent</code> to the managed 
     * event handlers.
     * <p>
     * Note: A DMT event handler service will only be registered if its<br>
     * {@link #PROP_KEY_NODES PROP_KEY_NODES}<br>
     * and<br>
     * {@link #PROP_KEY_TOPIC PROP_KEY_TOPIC}<br>
     * service properties are not <code>null</code>. 
     * 
     * @param listener Not <code>null</code> listener object 
     * @param filter defines the set of services about which the listener will be notified.
     * @throws Exception if the listener cannot be registered
     */
    public void addDmtEventHandlerListener(DmtEventHandlerListener listener, Dictionary filter) throws Exception;

    /**
     * Removes a previously registered DMT event handler listener. After this method is called all
     * requests concerning DMT events will be processed online. 
     * The method silently ignores the removal of an unregistered listener.
     * 
     * @param listener the DMT event handler listener to be removed
     * @throws Exception 
     */
    public void removeDmtEventHandlerListener(DmtEventHandlerListener listener) throws Exception;
    
    /**
     * Checks if the corresponding event handler can process <code>DmtEvent</code> 
     * for a node specified by the <code>filter</code>.
     * The caller can predict if some <code>DmtEvent</code> handler can process events for specified node.
     * @param filter specified service properties for which the manager initiates seeking DMT 
     * event handler service.
     * @return <code>true</code> if a DMT event handler service satisfies the search,
     * <code>false</code> otherwise.
     */
    public boolean isAvailableDmtEventHandler(Dictionary filter) throws Exception;

    
    /**
     * Returns all well processed DMT event handlers for a specified filter which should 
     * contain <code>PROP_KEY_NODES</code> and <code>PROP_KEY_TOPIC</code> filter values.
     * 
     * @param filter specified service properties for which the manager initiates seeking DMT 
     * event handler service.
     * @return an array of service references of DMT event handlers which can process
     * successfully events associated by the specified DMT nodes.
     */
    public ServiceReference[] getDmtEventHandlers(Dictionary filter) throws Exception;
}
