package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Class that represents the composite Peripheral Preferred Connection Parameters type. It contains
 * the values of 4 parameters, including minimum connection interval, maximum connection interval,
 * slave latency and connection supervision timeout multiplier.
 */
public class PeripheralPreferredConnectionParameters {

  private final int minimumConnectionInterval;
  private final int maximumConnectionInterval;
  private final int slaveLatency;
  private final int connectionSupervisionTimeoutMultiplier;

  // byte array that initialize this PPCP object
  private final byte[] data;

  /**
   * Constructor that creates <code>PeripheralPreferredConnectionParameters</code> object. It parses
   * the Peripheral Preferred Connection Parameters characteristic value.
   * 
   * @param bytesData input Peripheral Preferred Connection Paramaeters data in byte array
   */
  public PeripheralPreferredConnectionParameters(byte[] bytesData) {
    // There is no null or length check here. Fields are read forward from index 0 at offsets 0, 2,
    // 4 and 6, which requires eight bytes.
    this.data = bytesData;
    // The same format code is used for all four values, each two bytes wide, so the offsets
    // advance by 2.
    this.minimumConnectionInterval = BtUtils.characteristicGetIntValue(bytesData,
        18, 0);
    this.maximumConnectionInterval = BtUtils.characteristicGetIntValue(bytesData,
        18, 2);
    this.slaveLatency = BtUtils.characteristicGetIntValue(bytesData,
        18, 4);
    this.connectionSupervisionTimeoutMultiplier = BtUtils.characteristicGetIntValue(bytesData,
        18, 6);
  }

  /**
   * Returns the minimum connection interval as int value.
   * 
   * @return the minimum cconnection interval as int value
   */
  public int getMinimumConnectionInterval() {
    return this.minimumConnectionInterval;
  }

  /**
   * Returns the maximum connection interval as int value.
   * 
   * @return the maximum cconnection interval as int value
   */
  public int getMaximumConnectionInterval() {
    return this.maximumConnectionInterval;
  }

  /**
   * Returns the slave latency as int value.
   * 
   * @return the slave latency
   */
  public int getSlaveLatency() {
    return this.slaveLatency;
  }

  /**
   * Returns the connection supervision timeout multiplier as int value.
   * 
   * @return the connection supervision timeout multiplier
   */
  public int getConnectionSupervisionTimeoutMultiplier() {
    return this.connectionSupervisionTimeoutMultiplier;
  }

  /**
   * Returns the byte array that this Peripheral Preferred Connection Parameters object is
   * initialized with.
   * 
   * 
   * @return the byte array
   */
  public byte[] getBytesData() {
    return this.data;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    sb.append("[PeripheralPreferredConnectionParameters] ").append("min: ").append(
        this.minimumConnectionInterval).append(", max: ").append(this.maximumConnectionInterval)
        .append(", slave: ").append(this.slaveLatency).append(", conn: ").append(
            this.connectionSupervisionTimeoutMultiplier);
    return sb.toString();
  }
}
