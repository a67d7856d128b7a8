/*
 * Holds the configuration service PID and display name, and ConfigProperty, whose constants map
 * each bridge setting to the dictionary key that KNXBridgeConfiguration reads.
 */
package com.welvera.knxbridge;

public interface KNXBridgeConfigurationConstants {

  /**
   * Service Persistent ID
   */
  public static String PID = "knx.protocol.bridge";

  public static String NAME = "KNX to IoT Protocol Bridge Configuration";

  public enum ConfigProperty {

    /**
     * KNXBridgeConfiguration requires every key except functionalItemPropertyArg.
     */
    GROUP_ADDRESS("knxGroupAddress"), DATAPOINT_TYPE("knxDatapointType"), FUNCTIONAL_ITEM_UID_LIST(
        "functionalItemUIDList"), FUNCTIONAL_ITEM_PROPERTY("functionalItemProperty"), FUNCTIONAL_ITEM_PROPERTY_ARG(
            "functionalItemPropertyArg");

    private final String name;

    private ConfigProperty(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

  }

}
