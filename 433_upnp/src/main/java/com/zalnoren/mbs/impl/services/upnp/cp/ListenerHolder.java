/*
 * Wraps one UPnPEventListener in a final field that only the constructor sets.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import org.osgi.service.upnp.UPnPEventListener;

/**
 * Holds a UPnPEventListener.
 */
public class ListenerHolder{

  public final UPnPEventListener listener;

  public ListenerHolder(UPnPEventListener l){
    listener = l;
  }

}
