package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider;
import com.zalnoren.mbs.services.network.spi.NetworkManagerSPI;

import org.osgi.framework.BundleContext;

/**
 * GenericNetworkAdapterProvider as Provider service using Scripts
 */
public class GenericNetworkAdapterProvider implements NetworkAdapterProvider {

  /**
   * The rank of the generic adapter provider.
   */
  private static final int PROVIDER_RANKING = 0;
  /**
   * The name of the provider supplied by this bundle.
   */
  private static final String PROVIDER_NAME = "Generic Network Provider";
  /**
   * Supported adapter types.
   */
  private static final int[] SUPPORTED_ADAPTERS = {0, 1};
  /**
   * The list of IP specific property names supported for the NetworkAdapter and NetworkConnection objects.
   */
  static final String[] SUPPORTED_PROPERTIES = {"Hostname", "IP"};

  private NetworkInterfacesManager niManager;
  private final BundleContext bc;

  public GenericNetworkAdapterProvider(BundleContext bc) {
    this.bc = bc;
  }

  public void init(NetworkManagerSPI managerSpi) {
    // Creates the manager only once; repeated init calls keep the first managerSpi.
    synchronized (this) {
      if (null == this.niManager) {
        this.niManager = new NetworkInterfacesManager(managerSpi, this.bc);
      }
    }
  }

  public void deinit() {
    synchronized (this) {
      if (null != this.niManager) {
        // quit runs while holding the lock, so a getNetworkAdapters call at the same moment either
        // sees the old manager or null.
        this.niManager.quit();
        this.niManager = null;
      }
    }
  }

  /**
   * In addition to adapter and connection specific properties the current provider does support "Hostname" and "IP". See
   * the spi API for details.
   */
  public String[] getAllSupportedProperties(int adapterType) {
    return SUPPORTED_PROPERTIES;
  }

  public String[] getAllWritableProperties(int adapterType) {
    return null;
  }

  /**
   * Return list of Network Adapter objects
   * 
   * @return list of Network Adapter objects
   */
  public NetworkAdapter[] getNetworkAdapters() {
    /*
     * The manager is read under the lock, the adapters are fetched outside of it.
     */
    NetworkInterfacesManager tempManager;
    synchronized (this) {
      if (null == this.niManager) {
        return new NetworkAdapter[0];
      } 
      tempManager = this.niManager;
    }
    // Called outside the lock, so it may run against a manager that deinit has just quit.
    return tempManager.getNetworkAdapters();
  }

  public String getProviderName() {
    return PROVIDER_NAME;
  }

  public int getRankingLevel() {
    return PROVIDER_RANKING;
  }

  public int[] getSupportedNetworkAdapters() {
    // The shared array itself is returned, so a caller that changes it changes it for everyone.
    return SUPPORTED_ADAPTERS;
  }

  public void stop() {
    deinit();
  }

}
