package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;
import java.util.Set;

/**
 * The holder class around {@link ZWaveDeviceClassSpiProvider} instance
 * 
 */
@LogSource
public class ProviderHolder implements Comparable<ProviderHolder> {

  //=================================== Static =========================================//
  
  private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ProviderHolder.class);
  
  /**
   * Dummy {@link ZWaveDeviceClassSpiProvider} implementation that does nothing.
   */
  public static class DummyProvider implements ZWaveDeviceClassSpiProvider {

    /**
     * Every method returns null, so callers must not use this provider for real lookups.
     */
    @Override
    public String getUID() {
      return null;
      }

    @Override
    public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses() {
      return null;
      }

    public Map<Class<?>, Class<? extends ZWaveDeviceClassSpi>> getDeviceClassToSpiMap() {
      return null;
  }
    
    @Override
    public Map<Class<?>, String[]> getSupportedTypes() {
      return null;
    }

    @Override
    public <T extends ZWaveDeviceClassSpi> T createInstance(Class<T> spi) {
      return null;
    }

    @Override
    public Set<Class<?>> getSupportedDeviceClasses() {
      return null;
    }

    @Override
    public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses(Class<? extends ZWaveAggregateDeviceClassSpi> allAgg) {
      return null;
    }
  }
  /**
   * This instance backs the MIN sentinel; the MAX sentinel has its own instance.
   */
  private final static DummyProvider DUMMY_PROVIDER = new DummyProvider(); 
  
  /**
   * The minimum provider
   */
  public static final ProviderHolder MIN_PROVIDER = new ProviderHolder(DUMMY_PROVIDER);

  /**
   * The maximum provider
   */
  public static final ProviderHolder MAX_PROVIDER = new ProviderHolder(new DummyProvider());

  
  //=================================== Instance =======================================//
  
  /**
   * The {@link ZWaveDeviceClassSpiProvider} holder
   */
  public final ZWaveDeviceClassSpiProvider provider;
  
  //a string identifier for the provider used for compare:
  private final String compareString;
  /**
   * Identity hash of the held provider; it is part of both equality and ordering.
   */
  private final int baseHashCode;
  
  //=================================== Constructor/Destructor =========================//
  
  /**
   * Creates new {@link ZWaveDeviceClassSpiProvider} holder based on the given provider,
   * 
   * @param provider - the provider to be held by this holder
   * @throws NullPointerException if the provider is null
   */
  public ProviderHolder(ZWaveDeviceClassSpiProvider provider) {
    // Fails at once so that hashCode, equals and compareTo never have to handle a null provider.
    if (provider == null) {
      throw new NullPointerException("Provider cannot be null");
    }
    this.provider = provider;
    this.baseHashCode = System.identityHashCode(provider);
    // The key is the class name plus the identity hash in hex, for example "a.B@1F". This gives an
    // order that stays stable for the life of the object.
    compareString = String.format("%s@%X", provider.getClass().getName(), baseHashCode);
  }
  
  //=================================== Override methods ===============================//
  
  @Override
  /**
   * The hash code based on the identity hash code of the '{@link ProviderHolder#provider}'
   */
  public int hashCode() {
    // Two holders of the same provider instance hash alike, which matches equals.
    return baseHashCode;
  }
  
  @Override
  public boolean equals(Object o) {
    boolean result = (this == o);
    if (!result && o != null && getClass() == o.getClass()) {
      ProviderHolder ph = (ProviderHolder) o;
      // Equal when the class and the identity hash match. Two different providers of one class
      // that share an identity hash would count as equal.
      result = this.provider.getClass() == ph.provider.getClass() && this.baseHashCode == ph.baseHashCode;
    } 
    return result;
  }
  
  @Override
  public String toString() {
    // Shows the simple class name and an 8-digit hex identity hash for logs.
    return String.format("ProviderHolder(%s@%08X)", provider.getClass().getSimpleName(), System.identityHashCode(provider));
  }
  
  @Override
  public int compareTo(ProviderHolder o) {
    //WE ASSUME: the holder provider are instances with different classes and/or with different identity hashcodes.

    int result = 0;
    
    // The holders are compared against the sentinel holders by reference.
    if (this == MIN_PROVIDER) {
      if (o != MIN_PROVIDER) {
        result = -1;
      } else {
        result = 0;
      }
    } else if (this == MAX_PROVIDER) {
      if (o != MAX_PROVIDER) {
        result = 1;
      } else {
        result = 0;
      }
    } else if (o == MIN_PROVIDER) {
      result = 1;
    } else if (o == MAX_PROVIDER) {
      result = -1;
    } else {
      // Ordering follows the text of the key, so it is lexicographic, not numeric, on the hex
      // hash.
      result = compareString.compareTo(o.compareString);
    }
    
    return result;
  }
}
