package com.zalnoren.mbs.services.network.utils;

/**
 * A 32-bit value written as four dotted decimal bytes ("192.168.1.1"), the common base of
 * IP addresses and netmasks. Bit 0 is the most significant bit.
 */
public class Int4Bit {

  private final int value;

  public Int4Bit(String dotted) throws Exception {
    // The limit of -1 keeps trailing empty parts, so "1.2.3." splits into four parts and then
    // fails in parseInt.
    String[] bytes = dotted.trim().split("\\.", -1);
    if (bytes.length != 4) {
      throw new IllegalArgumentException("Not four dotted bytes: " + dotted);
    }
    int v = 0;
    for (int i = 0; i < 4; i++) {
      int b = Integer.parseInt(bytes[i]);
      if (b < 0 || b > 255) {
        throw new IllegalArgumentException("Byte out of range in " + dotted);
      }
      v = (v << 8) | b;
    }
    value = v;
  }

  public Int4Bit(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }

  /** Whether bit i, counted from the most significant bit, is set. */
  public boolean getBit(int i) {
    // i must be 0..31, where bit 0 is the top bit.
    return (value & (1 << (31 - i))) != 0;
  }

  public boolean allBitsSet() {
    return value == -1;
  }

  /** The 32 bits, most significant first. */
  public String toBitString() {
    StringBuilder sb = new StringBuilder(32);
    for (int i = 0; i < 32; i++) {
      sb.append(getBit(i) ? '1' : '0');
    }
    return sb.toString();
  }

  public String toString() {
    // The unsigned shift keeps the top byte in 0..255 even when the int is negative.
    return (value >>> 24) + "." + ((value >>> 16) & 0xFF) + '.' + ((value >>> 8) & 0xFF) + '.' + (value & 0xFF);
  }

}
