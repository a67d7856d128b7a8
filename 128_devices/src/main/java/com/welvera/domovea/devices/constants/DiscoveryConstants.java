/*
 * Shared keys for peripheral bundle details, start and stop commands, and controller and adapter
 * names, as static constants; the private constructor blocks instances.
 */
package com.welvera.domovea.devices.constants;

public class DiscoveryConstants {

  public static final String PERIPHERAL_SYMBOLIC_NAME_KEY = "SymbolicName";

  public static final String PERIPHERAL_BUNDLE_ID = "BundleID";

  public static final String PERIPHERAL_BUNDLE_STATE = "BundleState";

  public static final String PERIPHERAL_START = "start";

  public static final String PERIPHERAL_STOP = "stop";

  /**
   * A single int state value, not a string like the other keys here.
   */
  public static final int PERIPHERAL_ACTIVATED_STATE = 32;

  public static final String CONTROLLER_ID = "controller.id";

  public static final String ADAPTER_NAME = "adapter.name";

  private DiscoveryConstants() {
    // Should not be instanciated.
  }
}
