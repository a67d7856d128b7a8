/*
 * Wraps one integer mode as the bootstrapping-mode information item, type code 54, with equality
 * and hash taken from that mode alone.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public final class BootstrappingMode extends InformationType {
  /**
   * The security class from the bootstrapping procedure is S2
   */
  public final static int MODE_SECURITY_2 = 0;
  /**
   * The SmartStart bootstrapping procedure is used.
   */
  public final static int MODE_SMART_START = 1;

  /**
   * Not checked against MODE_SECURITY_2 or MODE_SMART_START; the constructor stores any int.
   */
  private final int mode;

  @Constructor("mode")
  public BootstrappingMode(int mode) {
    super(BOOTSTRAPPING_MODE);
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BootstrappingMode that = (BootstrappingMode) o;
    return mode == that.mode;
  }

  @Override
  public int hashCode() {
    // The mode is its own hash, so MODE_SMART_START hashes to 1.
    return mode;
  }

  @Override
  public String toString() {
    return "BootstrappingMode{" +
           "mode=" + mode +
           '}';
  }
}
