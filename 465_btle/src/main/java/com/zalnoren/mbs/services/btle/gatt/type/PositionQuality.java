package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Class that represents the composite Position Quality type. It contains the flags, position
 * status, number of beacons in solution, view, time to first fix, ehpe, evpe,
 * hdop, vdop and corresponding int values of this type.
 */
public class PositionQuality {

  /**
   * Flag bits held in the last two bytes. Each set bit adds an optional field ahead of the flags;
   * fields are read backwards in the order tested below.
   */
  private static final int NUMBER_OF_BEACONS_IN_SOLUTION = 0x1;
  private static final int NUMBER_OF_BEACONS_IN_VIEW = 0x2;
  private static final int TIME_TO_FIRST_FIX = 0x4;
  private static final int EHPE = 0x8;
  private static final int EVPE = 0x10;
  private static final int HDOP = 0x20;
  private static final int VDOP = 0x40;
  /**
   * A two-bit field, bits 7 and 8. It is shifted right by 7 to give a value from 0 to 3, e.g.
   * flags 0x100 gives 2.
   */
  private static final int POSITION_STATUS = 0x180;

  // Position Quality type fields

  private final int flags;
  /**
   * -1 marks a field that is absent, since a flag clear leaves the initial value untouched.
   */
  private short nbSolution = -1;
  private short nbView = -1;
  private int timeFirstFix = -1;
  private long ehpe = -1;
  private long evpe = -1;
  private short hdop = -1;
  private short vdop = -1;
  private final PositionStatus positionStatus;

  // byte array that initialize this PositionQuality object
  private final byte[] data;

  /**
   * Constructor that creates <code>PositionQuality</code> object. It parses the Position Quality
   * characteristic value, reading the fields from the end of the byte array towards its start.
   * 
   * @param bytesData input Position Quality data in byte array
   * @throws IllegalArgumentException if bytesData is null or insufficient
   */
  public PositionQuality(byte[] bytesData) {
    if (bytesData == null) {
      throw new IllegalArgumentException("Insufficient data: null");
    }
    int length = bytesData.length;
    // Fields are read from the end toward the start. With every flag set the array needs 2 + 1 + 1
    // + 2 + 4 + 4 + 1 + 1 = 16 bytes.
    int i = length - 2;
    if (i < 0) {
      throw new IllegalArgumentException("Insufficient data: " + length);
    }
    this.flags = BtUtils.characteristicGetIntValue(bytesData, 18, i);
    if ((this.flags & NUMBER_OF_BEACONS_IN_SOLUTION) != 0) {
      --i; // nbSolution
      if (i < 0) {
        throw new IllegalArgumentException("Insufficient data: " + length +
            " for NUMBER_OF_BEACONS_IN_SOLUTION");
      }
      this.nbSolution = (short) BtUtils.characteristicGetIntValue(bytesData,
          17, i);
    }
    if ((this.flags & NUMBER_OF_BEACONS_IN_VIEW) != 0) {
      --i; // nbView
      if (i < 0) {
        throw new IllegalArgumentException("Insufficient data: " + length +
            " for NUMBER_OF_BEACONS_IN_VIEW");
      }
      this.nbView = (short) BtUtils.characteristicGetIntValue(bytesData, 17, i);
    }
    if ((this.flags & TIME_TO_FIRST_FIX) != 0) {
      i -= 2; // timeFirstFix
      if (i < 0) {
        throw new IllegalArgumentException("Insufficient data: " + length +
            " for TIME_TO_FIRST_FIX");
      }
      this.timeFirstFix = BtUtils.characteristicGetIntValue(bytesData, 18, i);
    }
    if ((this.flags & EHPE) != 0) {
      i -= 4; // ehpe
      if (i < 0) {
        throw new IllegalArgumentException("Insufficient data: " + length + " for EHPE");
      }
      // Masking with 0xFFFFFFFFL makes the long non-negative, so a present value cannot collide
      // with the -1 marker.
      this.ehpe = BtUtils.characteristicGetIntValue(bytesData, 20, i) & 0xFFFFFFFFL;
    }
    if ((this.flags & EVPE) != 0) {
      i -= 4; // evpe
      if (i < 0) {
        throw new IllegalArgumentException("Insufficient data: " + length + " for EVPE");
      }
      // Unlike ehpe, this value is not masked, so a value with its top bit set becomes negative as
      // a long and can equal -1.
      this.evpe = BtUtils.characteristicGetIntValue(bytesData, 20, i);
    }
    if ((this.flags & HDOP) != 0) {
      --i; // hdop
      if (i < 0) {
        throw new IllegalArgumentException("Insufficient data: " + length + " for HDOP");
      }
      this.hdop = (short) BtUtils.characteristicGetIntValue(bytesData, 17, i);
    }
    if ((this.flags & VDOP) != 0) {
      --i; // vdop
      if (i < 0) {
        throw new IllegalArgumentException("Insufficient data: " + length + " for VDOP");
      }
      this.vdop = (short) BtUtils.characteristicGetIntValue(bytesData, 17, i);
    }
    // An unregistered value gives null, but any value from 0 to 3 is registered in PositionStatus.
    this.positionStatus = PositionStatus
        .getPositionStatus((byte) ((flags & POSITION_STATUS) >> 7));
    this.data = bytesData;
  }

  /**
   * Returns the Number Of Beacons In Solution as int value. If this parameter is not present, a
   * value of -1 is returned
   * 
   * @return the Number Of Beacons In Solution as int value or -1 if non-exist
   */
  public short getNumberOfBeaconsInSolution() {
    return this.nbSolution;
  }

  /**
   * Returns the Number Of Beacons In View as int value. If this parameter is not present, a value
   * of -1 is returned
   * 
   * @return the Number Of Beacons In View or -1 if non-exist
   */
  public short getNumberOfBeaconsInView() {
    return this.nbView;
  }

  /**
   * Returns the Time to First Fix value as int value. If this parameter is not
   * present, a value of -1 is returned
   * 
   * @return the Time to First Fix or -1 if non-exist
   */
  public int getTimeToFirstFix() {
    return this.timeFirstFix;
  }

  /**
   * Returns the EHPE value as long value. If this parameter is not present, a value of
   * -1 is returned
   * 
   * @return the EHPE or -1 if non-exist
   */
  public long getEHPE() {
    return this.ehpe;
  }

  /**
   * Returns the EVPE as long value. If this parameter is not present, a value of -1 is
   * returned
   * 
   * @return the EVPE or -1 if non-exist
   */
  public long getEVPE() {
    return this.evpe;
  }

  /**
   * Returns the HDOP as short value. If this parameter is not present, a value of -1
   * is returned
   * 
   * @return the HDOP or -1 if non-exist
   */
  public short getHDOP() {
    return this.hdop;
  }

  /**
   * Returns the VDOP as short value. If this parameter is not present, a value of -1
   * is returned
   * 
   * @return the VDOP or -1 if non-exist
   */
  public short getVDOP() {
    return this.vdop;
  }

  /**
   * Returns the <code>PositionStatus</code> object.
   * 
   * @return the <code>PositionStatus</code> object
   */
  public PositionStatus getPositionStatus() {
    return this.positionStatus;
  }

  /**
   * Returns the byte array that this Position Quality object is initialized with.
   * 
   * @return the byte array
   */
  public byte[] getBytesData() {
    return this.data;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(150);
    sb.append("[PositionQuality] ").append("flags: ").append(this.flags).append(", nbSolution: ")
        .append(this.nbSolution).append(", nbView: ").append(this.nbView).append(
            ", timeFirstFix: ").append(this.timeFirstFix).append(", ehpe: ").append(this.ehpe)
        .append(", evpe: ").append(this.evpe).append(", hdop: ").append(this.hdop).append(
            ", vdop: ").append(this.vdop).append(", positionStatus: ").append(this.positionStatus);
    return sb.toString();
  }
}
