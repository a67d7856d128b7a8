package com.zalnoren.mbs.impl.services.network.generic;

import java.net.NetworkInterface;
import java.util.Dictionary;
import java.util.Vector;

/**
 * A common for the generic network stack interface between two
 * worlds The 'native' network interfaces represented by the classes
 * implementing this interface do support only the network interfaces related
 * operations.
 * 
 *
 */
public interface NetInterface {

  public String getName();
  
  public boolean isEnabled();
  
  public boolean isLinked();
  
  public boolean isLoopback();
  
  public boolean isVirtual();
  
  public Dictionary getProperties();
  
  /**
   * Implementations must never return null; JavaNetInterface hands back its live list, while
   * ExternalInterface returns a fresh empty one.
   */
  public Vector getConnections();
  
  /**
   * Implementations may ignore this call; ExternalInterface does.
   */
  public void setNetworkInterface(NetworkInterface netInterface);

}
