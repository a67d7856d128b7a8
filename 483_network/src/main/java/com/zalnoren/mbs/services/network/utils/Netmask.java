package com.zalnoren.mbs.services.network.utils;

public class Netmask extends Int4Bit {
  
  public Netmask(String mask) throws Exception {
    super(mask);
  }
  
  public Netmask(int mask) throws Exception {
    super(mask);
  }

  /**
   * Validates that both addresses match this netmask and lie in the same subnet.
   * @param address
   * @param addressToCheck
   * @throws Exception
   */
  public void validate(IPAddress address, IPAddress addressToCheck) throws Exception {
    address.matchesNetmask(this);
    addressToCheck.matchesNetmask(this);
    if ((this.intValue() & address.intValue()) != (this.intValue() & addressToCheck.intValue())) {
      throw new IllegalArgumentException(address + " and " + addressToCheck + " are not in the same subnet described by " + this);
    }
  }
  
  /**
   * Validates a netmask's format.
   * @throws Exception
   */
  public void validate() throws Exception {
    boolean unsetBitFound = false;
    // A valid mask has no set bit after the first clear bit as getBit walks i upward, so each mask
    // must be one run of ones then zeros.
    for (int i = 0; i < 32; i++) {
      if (getBit(i)) {
        if (unsetBitFound) {
          throw new IllegalArgumentException("Netmask " + toString() + " is not continuous: " + toBitString());
        }
      } else {
        unsetBitFound = true;
      }
    }
  }

}
