/*
 * Wraps a DPT codec built from a "major.minor" type string and converts numeric values between the
 * DPT's raw range and a display range. The constructor parses the string, creates the DPT,
 * resolves its DatapointType, and then initRange fills the four bounds. getValue and setValue use
 * those bounds to scale numbers coming out of and going into the DPT. Non-numbers, and types that
 * lack any bound, pass through unchanged.
 */
package com.welvera.knxbridge.processor;

import com.zalnoren.mbs.services.knx.dpt.Creator;
import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.dpt.DatapointTypeMetadata;

public class KNXDatapoint {

  private final DPT dpt;

  private final DatapointType type;

  private final String typeAsString;

  /**
   * These bounds stay null when no metadata is found, and one null bound is enough to turn off
   * scaling in both directions.
   */
  private Number minValueDisplay;

  private Number minValueRaw;

  private Number maxValueDisplay;

  private Number maxValueRaw;

  public KNXDatapoint(String datapointType) throws DPTException {
    super();
    this.typeAsString = datapointType;
    int dot = datapointType.indexOf('.');
    String strMajor = datapointType.substring(0, dot);
    String strMinor = datapointType.substring(dot + 1);
    // A minor part made only of x characters, as in "9.xxx", selects the major type alone. An
    // empty minor such as "9." counts too, because the loop never runs to clear the flag.
    boolean isXXX = true;
    int length = strMinor.length();
    for (int i = 0; i < length; i++) {
      if ((strMinor.charAt(i) != 'x') && (strMinor.charAt(i) != 'X')) {
        isXXX = false;
        break;
      }
    }

    this.dpt = isXXX ? Creator.createDPT(Integer.parseInt(strMajor))
        : Creator.createDPT(Integer.parseInt(strMajor), Integer.parseInt(strMinor));
    // May be null when no DatapointType exists for this pair; initRange then leaves the display
    // bounds null.
    this.type = DatapointType.getDatapointType(dpt.getMajor(), dpt.getMinor());
    initRange();
  }

  private void initRange() {
    DatapointType majorType = DatapointType.getDatapointType(dpt.getMajor());
    DatapointTypeMetadata metadata = type != null ? DPTUtility.getMetadata(type) : null;
    DatapointTypeMetadata majorMetadata =
        majorType != null ? DPTUtility.getMetadata(majorType) : null;
    // For these types the display range differs from the raw encoding, so the raw bounds come from
    // the major type's metadata. For all other types the raw bounds are set equal to the display
    // bounds.
    boolean isScaleNeeded = (type == DatapointType.DPT_SCALING)
        || (type == DatapointType.DPT_ANGLE) || (type == DatapointType.DPT_TIME_PERIOD_10_MSEC)
        || (type == DatapointType.DPT_TIME_PERIOD_100_MSEC)
        || (type == DatapointType.DPT_PERCENT_V16) || (type == DatapointType.DPT_DELTA_TIME_10_MSEC)
        || (type == DatapointType.DPT_DELTA_TIME_100_MSEC);
    if (metadata != null) {
      this.minValueDisplay = metadata.getMinValue();
      this.maxValueDisplay = metadata.getMaxValue();
    } else {
      this.minValueDisplay = null;
      this.maxValueDisplay = null;
    }
    // Also apply this Range on the RAW type or, get the range for the major
    // according the scaling
    if (isScaleNeeded) {
      if (majorMetadata != null) {
        this.minValueRaw = majorMetadata.getMinValue();
        this.maxValueRaw = majorMetadata.getMaxValue();
      } else {
        this.minValueRaw = null;
        this.maxValueRaw = null;
      }
    } else {
      this.minValueRaw = this.minValueDisplay;
      this.maxValueRaw = this.maxValueDisplay;
    }
  }


  public Object getValue() {
    Object value = dpt.getValueObject();
    // Only numbers are scaled, and only when all four bounds are known.
    if ((value instanceof Number) && (minValueDisplay != null) && (maxValueDisplay != null)
        && (minValueRaw != null) && (maxValueRaw != null)) {
      return DPTUtility.fromRawValue((Number) value, minValueRaw, maxValueRaw, minValueDisplay,
          maxValueDisplay);
    }
    return value;
  }

  public void setValue(Object value) throws DPTException {
    if ((value instanceof Number) && (minValueDisplay != null) && (maxValueDisplay != null)
        && (minValueRaw != null) && (maxValueRaw != null)) {
      // Inverse of getValue: a display number is mapped back into the raw range before the DPT
      // encodes it.
      dpt.setValueObject(DPTUtility.toRawValue(
          (Number) value, minValueRaw, maxValueRaw, minValueDisplay, maxValueDisplay));
    } else {
      dpt.setValueObject(value);
    }
  }

  public DPT getDpt() {
    return dpt;
  }

  public DatapointType getType() {
    return type;
  }

  public String getTypeAsString() {
    return typeAsString;
  }

  /**
   * Identity rests on the type string alone; the current value and the range take no part.
   */
  public int hashCode() {
    int result = 11;
    result = 17 * result + this.typeAsString.hashCode();
    return result;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KNXDatapoint)) {
      return false;
    }
    KNXDatapoint other = (KNXDatapoint) o;
    return this.typeAsString.equals(other.getTypeAsString());
  }

}
