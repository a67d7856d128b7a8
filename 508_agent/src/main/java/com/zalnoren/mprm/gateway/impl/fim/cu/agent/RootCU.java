/*
 * Registers itself in the OSGi service registry as a ManagedControlUnit on construction,
 * publishing its type, id and version as the mbs.control.type, mbs.control.id and
 * mbs.control.version service properties, and withdraws that registration in close. It exposes no
 * state variables and accepts no actions, so it serves only as a fixed unit identified by its id
 * and type.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import java.util.Properties;

import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RootCU implements ManagedControlUnit {

  private ServiceRegistration cuRegistration;
  private final String id;
  private final String type;

  public RootCU(BundleContext bc, String id, String type, String version) {
    this.id = id;
    this.type = type;

    Properties properties = new Properties();
    properties.put("mbs.control.type", type);
    properties.put("mbs.control.id", id);
    properties.put("mbs.control.version", version);
    cuRegistration = bc.registerService(ManagedControlUnit.class.getName(), this, (java.util.Dictionary) properties);
  }

  public void close() {
    // close nulls the registration after unregistering it, so it is meant to run once after
    // construction.
    cuRegistration.unregister();
    cuRegistration = null;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public Object queryStateVariable(String stateVariableID) {
    return null;
  }

  public Object invokeAction(String actionID, Object argument) throws Exception {
    throw new IllegalArgumentException("Unknown action ID '" + actionID + "'!");
  }

  public void setControlUnitCallback(CUAdminCallback adminCallback) {}
}
