package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Arrays;

/**
 * Information of a type that the adapter does not know itself, taken as raw bytes from the node's
 * QR code and passed on with its type code unchanged.
 */
@Version("1.0.0")
public final class QRCompatible extends InformationType {
  /**
   * Kept by reference, not copied.
   */
  private final byte[] data;

  @Constructor({"type", "data"})
  public QRCompatible(int type, byte[] data) {
    super(type);
    this.data = data;
  }

  public byte[] getData() {
    // The stored array itself; changing its bytes changes equals and hashCode.
    return data;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    QRCompatible other = (QRCompatible) o;
    // Here the type code varies per instance, so it takes part in equals and hashCode; the bytes
    // are compared by content.
    return getType() == other.getType() && Arrays.equals(data, other.data);
  }

  @Override
  public int hashCode() {
    return 31 * getType() + Arrays.hashCode(data);
  }

  @Override
  public String toString() {
    return "QRCompatible{type=" + getType() + ", data=" + Arrays.toString(data) + '}';
  }
}
