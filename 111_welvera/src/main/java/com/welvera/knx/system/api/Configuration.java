package com.welvera.knx.system.api;

import com.welvera.knx.system.api.abstractclasses.AbstractKnxEntity;

import java.util.Arrays;

/**
 * Defines the configuration of a KNX system.
 */
public class Configuration extends AbstractKnxEntity {

  private byte[] physicalAddress;
  private byte[] domainAdress;
  private byte[] pinCode;

  /**
   * Basic configuration.
   */
  public Configuration() {
    // Entity name shared by every Configuration.
    super("configuration");
  }

  /**
   * Configuration of the KNX system.
   *
   * @param physicalAddress the physical address of the device.
   * @param domainAdress the domain address of the device.
   * @param pinCode the pin code.
   */
  public Configuration(byte[] physicalAddress, byte[] domainAdress, byte[] pinCode) {
    // The no-argument constructor sets the entity name before the setters copy each array.
    this();

    setPhysicalAddress(physicalAddress);
    setDomainAdress(domainAdress);
    setPinCode(pinCode);
  }

  public byte[] getPhysicalAddress() {
    // Returns the stored array itself, so a caller that writes into it changes this configuration.
    return physicalAddress;
  }

  public final void setPhysicalAddress(byte[] physicalAddress) {
    // Copies the array, so later changes to the caller's array do not reach this object. A null
    // argument throws NullPointerException when its length is read.
    this.physicalAddress = Arrays.copyOf(physicalAddress, physicalAddress.length);
  }

  public byte[] getDomainAdress() {
    return domainAdress;
  }

  public final void setDomainAdress(byte[] domainAdress) {
    this.domainAdress = Arrays.copyOf(domainAdress, domainAdress.length);
  }

  public byte[] getPinCode() {
    return pinCode;
  }

  public final void setPinCode(byte[] pinCode) {
    this.pinCode = Arrays.copyOf(pinCode, pinCode.length);
  }

}
