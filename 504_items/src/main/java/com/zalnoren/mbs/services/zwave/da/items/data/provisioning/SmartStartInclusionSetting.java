/*
 * Wraps one integer setting as information item type 52, with PENDING, PASSIVE and IGNORED as the
 * defined values and equality on the setting alone.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public final class SmartStartInclusionSetting extends InformationType {
  public final static int PENDING = 0;
  public final static int PASSIVE = 2;
  public final static int IGNORED = 3;

  /**
   * Not checked against the constants; the constructor stores any int.
   */
  private final int setting;

  @Constructor("setting")
  public SmartStartInclusionSetting(int setting) {
    super(SMART_START_INCLUSION_SETTING);
    this.setting = setting;
  }

  public int getSetting() {
    return setting;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SmartStartInclusionSetting that = (SmartStartInclusionSetting) o;

    return setting == that.setting;
  }

  @Override
  public int hashCode() {
    // The setting is its own hash, so PASSIVE hashes to 2.
    return setting;
  }

  @Override
  public String toString() {
    return "SmartStartInclusionSetting{" +
           "setting=" + setting +
           '}';
  }
}
