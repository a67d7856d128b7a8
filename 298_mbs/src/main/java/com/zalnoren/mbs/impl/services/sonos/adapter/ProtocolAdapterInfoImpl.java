/*
 * Describes the Sonos protocol adapter to the home device admin: a fixed name, the bundle's
 * version captured once at construction, the three device class interfaces it serves and a minimal
 * polling interval read from a system property. Per-device-class metadata queries return null and
 * the operations value is zero.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Implementation of HDM's {@link ProtocolAdapterInfo} interface.
 */
public class ProtocolAdapterInfoImpl implements ProtocolAdapterInfo {

  /**
   * Filled once from the OSGi bundle's version in the constructor; getVersion returns this string
   * unchanged.
   */
  private String version;

  /**
   * Fully qualified names of the PlayControl, PlaylistControl and GroupManagerControl interfaces,
   * taken from the SonosControl constants; getDeviceClasses hands out this same array instance
   * rather than a copy.
   */
  private static final String[] SUPPORTED_DCS = new String[] {
      SonosControl.PLAY_CONTROL.getClazz().getName(),
      SonosControl.PLAYLIST_CONTROL.getClazz().getName(),
      SonosControl.GROUP_MANAGER_CONTROL.getClazz().getName()
  };

  public static final String SYS_PROP_sonos_position_updaterate_ms = "sonos.position.updaterate.ms";
  /**
   * Read once when the class is initialized, in milliseconds: with the property unset the default
   * "10000" gives 10000, i.e. ten seconds, while a value such as "2500" gives 2500; a non-numeric
   * value makes Long.parseLong throw NumberFormatException during class initialization.
   */
  public static final long POLL_PERIOD = Long.parseLong(System.getProperty(SYS_PROP_sonos_position_updaterate_ms, "10000"));

  public ProtocolAdapterInfoImpl(BundleContext context) {
    version = context.getBundle().getVersion().toString();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo#getName()
   */
  @Override
  public String getName() {
    return "Sonos";
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo#getVersion()
   */
  @Override
  public String getVersion() {
    return version;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo#getProperties(java.lang.String)
   */
  @Override
  public Map getProperties(String deviceClass) {
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo#getPropertyMetaData(java.lang.String)
   */
  @Override
  public Map getPropertyMetaData(String propertyName) {
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo#getDeviceClasses()
   */
  @Override
  public String[] getDeviceClasses() {
    return SUPPORTED_DCS;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo#getDeviceClassTypes(java.lang.String)
   */
  @Override
  public String[] getDeviceClassTypes(String deviceClass) {
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo#getOperations()
   */
  @Override
  public int getOperations() {
    return 0;
  }

  @Override
  public long getMinimalPollingInterval() {
    return POLL_PERIOD;
  }

}
