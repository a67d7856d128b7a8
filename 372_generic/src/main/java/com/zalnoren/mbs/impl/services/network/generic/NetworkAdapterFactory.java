/*
 * Chooses the adapter class for a NetInterface from the first value the access-type script
 * returns: 0 or no output gives a GenericNetworkAdapter, and 1 gives a GenericWLANAdapter.
 */
package com.zalnoren.mbs.impl.services.network.generic;

/**
 * A factory for the different kind of network adapters (LAN and WLAN).
 * 
 *
 */
public final class NetworkAdapterFactory {
  
  /*
   * Prevent instantiation:
   */
  private NetworkAdapterFactory() {}
  
  public static GenericNetworkAdapter newNetworkAdapter(NetInterface adapter) {
    String rawAccessType[] = Scripts.execScript("NetworkAdapter_getAccessType", new String[]{adapter.getName()}, false); //$NON-NLS-1$
    if ((null == rawAccessType) || (0 == rawAccessType.length)) {
      return new GenericNetworkAdapter(adapter);
    }
    // Any other number throws IllegalStateException, and a non-numeric value makes parseInt throw
    // NumberFormatException.
    switch (Integer.parseInt(rawAccessType[0])) {
      case 0:
        return new GenericNetworkAdapter(adapter);
      case 1:
        return new GenericWLANAdapter(adapter);
      default:
        throw new IllegalStateException("Unknown access type for network adapter: " + adapter.getName()); //$NON-NLS-1$
    }
  }
  
}
