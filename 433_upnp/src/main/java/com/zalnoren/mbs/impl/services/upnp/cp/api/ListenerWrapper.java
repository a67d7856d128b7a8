/*
 * Mutable public-field holder that pairs a UPnP event listener with a vector of sources and an id.
 */
package com.zalnoren.mbs.impl.services.upnp.cp.api;

import java.util.Vector;

import org.osgi.service.upnp.UPnPEventListener;

public class ListenerWrapper {
    public UPnPEventListener listener;
    /**
     * Starts as an empty vector rather than null.
     */
    public Vector sources = new Vector();
    public Integer id;
}
