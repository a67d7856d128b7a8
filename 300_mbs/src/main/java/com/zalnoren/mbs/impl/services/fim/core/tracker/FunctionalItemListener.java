package com.zalnoren.mbs.impl.services.fim.core.tracker;

import com.zalnoren.mbs.services.fim.FunctionalItem;

import org.osgi.framework.ServiceReference;

/**
 * Listener that notifies the registered when FI service
 * instance is added and removed.
 * 
 */
public interface FunctionalItemListener {
    
    /**
     * Notifies that a new instance of a 
     * {@link FunctionalItem} was added.
     * 
     * @param ref the registered service reference of the {@link FunctionalItem}
     * @param fi the added {@link FunctionalItem} instance 
     */
    void notifyAdded(ServiceReference<FunctionalItem> ref, FunctionalItem fi);

    /**
     * Notifies that an existing instance of a 
     * {@link FunctionalItem} was removed.
     * 
     * @param ref the registered service reference of the {@link FunctionalItem}
     * @param fi the removed {@link FunctionalItem} instance 
     */
    void notifyRemoved(ServiceReference<FunctionalItem> ref, FunctionalItem fi);
}
