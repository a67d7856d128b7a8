/*
 * Holds an IPv4 address on top of Int4Bit and checks that it can serve as a host address under a
 * given netmask.
 */
package com.zalnoren.mbs.services.network.utils;

public class IPAddress extends Int4Bit {
  
  public IPAddress(String address) throws Exception {
    super(address);
  }
  
  public IPAddress(int address) {
    super(address);
  }
  
  public void matchesNetmask(Netmask netmask) throws Exception {
    int hostPart = intValue() & ~netmask.intValue();
    if (hostPart == 0 && !netmask.allBitsSet()) {
      throw new IllegalArgumentException("All host bits of the IP address are set to zero.\n" +
          "IP address: " + toString() + '(' + toBitString() + ')' + '\n' +
          "Netmask: " + netmask.toString() + '(' + netmask.toBitString() + ')');
    }
    if (hostPart == ~netmask.intValue() && !netmask.allBitsSet()) {
      throw new IllegalArgumentException("All host bits of the IP address are set to one.\n" +
          "IP address: " + toString() + '(' + toBitString() + ')' + '\n' +
          "Netmask: " + netmask.toString() + '(' + netmask.toBitString() + ')');
    }
  }
  
}
