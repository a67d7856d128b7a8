/*
 * Persistable record of whether the user wants the KNX link connected. It is stored under the
 * PlatformConfiguration configurable and the KNXUserConfiguration node. toMap and fromMap convert
 * the single Boolean to and from a property map keyed by KNXUserConnection.
 */
package com.welvera.txa100.knx.system.impl;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

public class KnxUserConfiguration implements MappableEntity {

  private static final long serialVersionUID = -3311466872582497089L;

  /**
   * KnxMediaServiceImpl reads the stored entity with these two keys, and getConfigurable and
   * getNodeName return the same values.
   */
  public static final String PLATFORM_CONFIGURABLE = "PlatformConfiguration";
  public static final String PLATFORM_CONFIGURABLE_NODE = "KNXUserConfiguration";
  public static final String PROP_KNX_USER_STATE = "KNXUserConnection";

  /**
   * Null means the state is not known, and readers then keep their own default.
   */
  private Boolean connectionState;

  /**
   * Constructor of a new KnxUserConfiguration.
   */
  public KnxUserConfiguration() {
    // do nothing
  }

  /**
   * Constructor of a new KnxUserConfiguration.
   *
   * @param connectionState
   *          User connection state
   */
  public KnxUserConfiguration(Boolean connectionState) {
    this.connectionState = connectionState;
  }

  /**
   *
   * @return <code>true</code> if the user want to use the KNX
   */
  public Boolean getConnectionState() {
    return this.connectionState;
  }

  /**
   *
   * @param connectionState
   *          Connection state wanted by User
   */
  public void setConnectionState(Boolean connectionState) {
    this.connectionState = connectionState;
  }

  @Override
  public Map<String, Object> toMap() {
    Map<String, Object> properties = new HashMap<String, Object>();
    // An unset state is stored as a null value under the key.
    properties.put(PROP_KNX_USER_STATE, this.connectionState);
    return properties;
  }

  @Override
  public void fromMap(final Map<String, Object> properties) throws PersistenceException {
    if (properties != null) {
      Object userConnectionProp = null;
      // A missing or null entry leaves the current state unchanged. A non-Boolean value makes the
      // cast throw ClassCastException.
      if ((userConnectionProp = properties.get(PROP_KNX_USER_STATE)) != null) {
        this.setConnectionState((Boolean) userConnectionProp);
      }
    }
  }

  @Override
  public String getConfigurable() {
    return PLATFORM_CONFIGURABLE;
  }

  @Override
  public String getNodeName() {
    return PLATFORM_CONFIGURABLE_NODE;
  }

}
