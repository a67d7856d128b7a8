/*
 * Exposes a NetInterface as a NetworkAdapter. State queries, properties and connections are passed
 * to the wrapped interface. Enabling, disabling and property-name lookups run named scripts with
 * the interface name as the only argument. setInterface can replace the interface, and each call
 * uses the current one. The access type and the network type are both fixed at 0.
 */
package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.mbs.services.network.NetworkAdapter;

import java.net.NetworkInterface;
import java.util.Dictionary;
import java.util.Vector;

/**
 * GenericNetworkAdapter is a script based implementation of NetworkAdapter. 
 */
public class GenericNetworkAdapter implements NetworkAdapter {

  private NetInterface iface;

  public GenericNetworkAdapter(NetInterface iface) {
    this.iface = iface;
  }

  NetInterface getInterface() {
    return this.iface;
  }

  void setInterface(NetInterface iface) {
    this.iface = iface;
  }

  public void setNetworkInterface(NetworkInterface netInterface) {
    this.iface.setNetworkInterface(netInterface);
  }

  public void disable() {
    Scripts.runScript("NetworkAdapter_disable", new String[]{this.iface.getName()}); //$NON-NLS-1$
  }

  public void enable() {
    Scripts.runScript("NetworkAdapter_enable", new String[]{this.iface.getName()}); //$NON-NLS-1$
  }

  public int getAccessType() {
    return 0; /* by default */
  }

  public Dictionary getAdapterProperties() {
    return this.iface.getProperties();
  }

  /*
   * Creates a snapshot for the connections associated with this adapter. 
   * Never returns null.
   */
  public Vector getConnections() {
    return (Vector) this.iface.getConnections().clone();
  }

  /**
   * Returns the interface's Vector itself rather than a copy, so package code can change the list
   * that getConnections copies.
   */
  Vector getMutableConnections() {
    return this.iface.getConnections();
  }

  public int getNetworkType() {
    return 0;
  }

  public boolean isEnabled() {
    return this.iface.isEnabled();
  }

  public boolean isLinked() {
    return this.iface.isLinked();
  }

  public boolean isLoopback() {
    return this.iface.isLoopback();
  }

  public boolean isVirtual() {
    return this.iface.isVirtual();
  }

  public String toString() {
    return this.iface.toString();
  }

  public String getName() {
    return this.iface.getName();
  }

  public String[] getAllSupportedProperties() {
    String props[] = Scripts.execScript("NetworkAdapter_getAllSupportedProperties", new String[]{this.iface.getName()}, false); //$NON-NLS-1$
    // A null script result falls back to the provider's Hostname and IP list; an empty array from
    // the script is returned as is.
    return (props != null) ? props : GenericNetworkAdapterProvider.SUPPORTED_PROPERTIES;
  }

  public String[] getAllWritableProperties() {
    String props[] = Scripts.execScript("NetworkAdapter_getAllWritableProperties", new String[]{this.iface.getName()}, false); //$NON-NLS-1$
    // There is no fallback here: a null from the script reaches the caller, as with the provider's
    // null writable list.
    return props;
  }

}
