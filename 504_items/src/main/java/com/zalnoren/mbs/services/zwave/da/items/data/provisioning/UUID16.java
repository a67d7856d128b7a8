/*
 * Carries a UUID field as raw bytes plus an integer format code, as information item type 3, with
 * formats 0 to 6 defined below. Equality and hashing compare the format code and the byte content
 * of the array.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

import java.util.Arrays;

/**
 * The presentationFormat parameter specifies what is actually transmitted in
 * the UUID field and how to further process this field in the receiving end.
 */
public final class UUID16 extends InformationType {
  public final static int PRESENTATION_FORMAT_32_HEX = 0;
  public final static int PRESENTATION_FORMAT_16_ASCII = 1;
  public final static int PRESENTATION_FORMAT_SN_32_HEX = 2;
  public final static int PRESENTATION_FORMAT_SN_16_ASCII = 3;
  public final static int PRESENTATION_FORMAT_UUID_32_HEX = 4;
  public final static int PRESENTATION_FORMAT_UUID16_ASCII = 5;
  public final static int PRESENTATION_FORMAT_RFC4122 = 6;

  private final int presentationFormat;
  /**
   * Raw bytes of the UUID field.
   */
  private final byte[] uuid;

  @Constructor({"presentationFormat", "uuid"})
  public UUID16(int presentationFormat, byte[] uuid) {
    // In an expression the name UUID16 resolves to the inherited int constant, value 3, not to
    // this class.
    super(UUID16);
    // Kept by reference, so later writes to the array change this item's equality, hash and
    // printed form.
    this.uuid = uuid;
    this.presentationFormat = presentationFormat;
  }

  public int getPresentationFormat() {
    return presentationFormat;
  }

  public byte[] getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UUID16 uuid16 = (UUID16) o;

    if (presentationFormat != uuid16.presentationFormat) return false;
    // Arrays.equals compares content, so two separate arrays with the same bytes match, and two
    // null arrays match.
    return Arrays.equals(uuid, uuid16.uuid);
  }

  @Override
  public int hashCode() {
    int result = presentationFormat;
    result = 31 * result + Arrays.hashCode(uuid);
    return result;
  }

  @Override
  public String toString() {
    return "UUID16{" +
           "presentationFormat=" + presentationFormat +
           ", uuid=" + Arrays.toString(uuid) +
           '}';
  }
}
