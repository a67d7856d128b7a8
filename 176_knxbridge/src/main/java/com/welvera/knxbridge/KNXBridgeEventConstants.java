/*
 * Defines the bridge's event topic, three event property keys whose string names come from
 * getName, and a status enum with the values SUCCESS and FAILED.
 */
package com.welvera.knxbridge;

public interface KNXBridgeEventConstants {

  /**
   * The event topic of the KNX bridge.
   */
  public static final String TOPIC = "com/welvera/knx/bridge";

  public enum Property {

    PID("pid"), STATUS("status"), MESSAGE("message");

    private String name;

    private Property(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  public enum Status {

    SUCCESS, FAILED
  }

}
