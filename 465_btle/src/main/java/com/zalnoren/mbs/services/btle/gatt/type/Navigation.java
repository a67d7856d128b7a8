package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that represents the composite Navigation type. It contains the flags,
 * bearing, heading and corresponding int values of this type.
 */
public class Navigation {

  /**
   * Flag bits tested against the flags value read from the first two bytes. Each set bit among the
   * first three adds an optional field after the heading.
   */
  private static final int REMAINING_DISTANCE = 0x1;
  private static final int REMAINING_VERTICAL_DISTANCE = 0x2;
  private static final int ESTIMATED_TIME_OF_ARRIVAL = 0x4;
  /**
   * A two-bit field, bits 3 and 4. The constructor masks it and shifts right by 3, giving 0 to 3,
   * e.g. flags 0x10 gives 2.
   */
  private static final int POSITION_STATUS = 0x18;
  private static final int HEADING_SOURCE = 0x20;
  private static final int NAVIGATION_INDICATOR = 0x40;
  private static final int WAYPOINT_REACHED = 0x80;
  private static final int DESTINATION_REACHED = 0x100;

  private static final byte VALUE_NAV_IND_TYPE_WAYPOINT = 0;
  public static final NavigationIndicatorType NAV_IND_TYPE_WAYPOINT =
      new NavigationIndicatorType(VALUE_NAV_IND_TYPE_WAYPOINT, "To Waypoint");

  private static final byte VALUE_NAV_IND_TYPE_DESTINATION = 1;
  public static final NavigationIndicatorType NAV_IND_TYPE_DESTINATION =
      new NavigationIndicatorType(VALUE_NAV_IND_TYPE_DESTINATION, "To Destination");

  /**
   * Maps a raw indicator value to its shared instance. An unlisted value gives null from the
   * lookup.
   */
  private static final Map<Byte, NavigationIndicatorType> INSTANCES =
      new HashMap<Byte, NavigationIndicatorType>();

  static {
    INSTANCES.put(Byte.valueOf(VALUE_NAV_IND_TYPE_WAYPOINT), NAV_IND_TYPE_WAYPOINT);
    INSTANCES.put(Byte.valueOf(VALUE_NAV_IND_TYPE_DESTINATION), NAV_IND_TYPE_DESTINATION);
  }

  // Navigation type fields

  private final int flags;
  private final int bearing;
  private final int heading;
  private int remainingDistance;
  private int remainingVDistance;
  private DateTime estimatedTimeOfArrival;
  private final PositionStatus positionStatus;

  private final HeadingSource headingSource;

  private final NavigationIndicatorType navIndType;

  private final boolean isWaypointReached;

  private final boolean isDestinationReached;

  // byte array that initialize this Navigation object
  private final byte[] data;

  /**
   * Constructor that creates <code>Navigation</code> object. It parses the Navigation characteristic
   * value, reading the fields from the start of the byte array towards its end.
   * 
   * @param bytesData input Navigation data in byte array
   * @throws IllegalArgumentException if bytesData is null or insufficient
   */
  public Navigation(byte[] bytesData) {
    if (bytesData == null) {
      throw new IllegalArgumentException("Insufficient data: null");
    }
    int length = bytesData.length;
    // The fixed fields sit at the start of the array and the optional fields follow them. So i
    // starts at index 0 and moves toward the end.
    int i = 0; // flags
    if (i + 2 > length) {
      throw new IllegalArgumentException("Insufficient data: " + length);
    }
    // Every step checks i before reading, so a short array fails with a message naming the missing
    // field rather than reading out of bounds.
    this.flags = BtUtils.characteristicGetIntValue(bytesData, 18, i);
    i += 2; // bearing
    if (i + 2 > length) {
      throw new IllegalArgumentException("Insufficient data: " + length + " for bearing");
    }
    this.bearing = BtUtils.characteristicGetIntValue(bytesData, 18, i);

    i += 2; // heading
    if (i + 2 > length) {
      throw new IllegalArgumentException("Insufficient data: " + length + " for heading");
    }
    this.heading = BtUtils.characteristicGetIntValue(bytesData, 18, i);
    i += 2;

    // The optional fields are consumed in this order, moving forwards. Changing the order would
    // shift every later offset. With all three flags set, 6 + 3 + 3 + 7 = 19 bytes are needed.
    if ((this.flags & REMAINING_DISTANCE) != 0) {
      // remaining distance
      if (i + 3 > length) {
        throw new IllegalArgumentException("Insufficient data: " + length +
            " for REMAINING_DISTANCE");
      }
      this.remainingDistance = BtUtils.characteristicGetIntValue(bytesData, 19, i);
      i += 3;
    }

    if ((this.flags & REMAINING_VERTICAL_DISTANCE) != 0) {
      // remaining Vertical Distance
      if (i + 3 > length) {
        throw new IllegalArgumentException("Insufficient data: " + length +
            " for REMAINING_VERTICAL_DISTANCE");
      }
      // This uses a different format code from the remaining distance field although both take
      // three bytes, so the two values are read differently.
      this.remainingVDistance = BtUtils.characteristicGetIntValue(bytesData, 35, i);
      i += 3;
    }

    // When this flag is clear, estimatedTimeOfArrival stays null. The two distance fields stay 0,
    // which cannot be told apart from a real zero.
    if ((this.flags & ESTIMATED_TIME_OF_ARRIVAL) != 0) {
      // esimated time of arrival
      if (i + 7 > length) {
        throw new IllegalArgumentException("Insufficient data: " + length +
            " for ESTIMATED_TIME_OF_ARRIVAL");
      }
      byte[] dataDateTime = new byte[7];
      // DateTime is given its own seven-byte copy, taken from position i.
      System.arraycopy(bytesData, i, dataDateTime, 0, dataDateTime.length);
      this.estimatedTimeOfArrival = new DateTime(dataDateTime);
    }

    // If the shifted value has no matching instance, positionStatus becomes null. The same applies
    // to headingSource and navIndType below.
    this.positionStatus = PositionStatus.getPositionStatus((byte) ((flags & POSITION_STATUS) >> 3));
    this.headingSource = HeadingSource.getHeadingSource((byte) ((flags & HEADING_SOURCE) >> 5));
    // Bit 6 shifted down gives 0 or 1, and both values are registered in INSTANCES.
    this.navIndType = getNavigationIndicatorType((byte) ((flags & NAVIGATION_INDICATOR) >> 6));
    this.isWaypointReached = (flags & WAYPOINT_REACHED) != 0;
    this.isDestinationReached = (flags & DESTINATION_REACHED) != 0;
    // The caller's array is kept and returned by getBytesData as is, without a copy.
    this.data = bytesData;
  }

  /**
   * Static inner class that represents a Navigation Indicator Type.
   */
  public static final class NavigationIndicatorType {
    private final byte value;
    private final String info;

    NavigationIndicatorType(byte value, String info) {
      this.value = value;
      this.info = info;
    }

    /**
     * Returns the value, as <code>byte</code>, of this NavigationIndicatorType object.
     * 
     * @return the value of this navigation indicator type object
     */
    public byte getValue() {
      return value;
    }

    /**
     * Returns the information about this NavigationIndicatorType object.
     * 
     * @return the information about this navigation indicator type object
     */
    public String getInformation() {
      return info;
    }
  }

  /**
   * Returns the corresponding <code>NavigationIndicatorType</code> object to <code>value</code>.
   * 
   * @param value the NavigationIndicatorType's value
   * @return the corresponding NavigationIndicatorType object to <code>value</code>
   */
  public static NavigationIndicatorType getNavigationIndicatorType(byte value) {
    // Returns null for any value other than 0 or 1.
    return INSTANCES.get(Byte.valueOf(value));
  }

  /**
   * Returns the bearing
   * 
   * @return the bearing int value
   */
  public int getBearing() {
    return this.bearing;
  }

  /**
   * Returns the heading
   * 
   * @return the heading int value
   */
  public int getHeading() {
    return this.heading;
  }

  /**
   * Returns the RemaingDistance
   * 
   * @return the remaining distance value
   */
  public int getRemainingDistance() {
    return this.remainingDistance;
  }

  /**
   * Returns the Remaining Vertical Distance
   * 
   * @return the vertical distance int value
   */
  public int getRemainingVerticalDistance() {
    return this.remainingVDistance;
  }

  /**
   * Returns the Estimated Time Of Arrival in dateTime format
   * 
   * @return the ETA value in DateTime type or <code>null</code> if non-exist
   */
  public DateTime getEstimatedTimeOfArrival() {
    return this.estimatedTimeOfArrival;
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
   * Returns the <code>HeadingSource</code> object.
   * 
   * @return the <code>HeadingSource</code> object
   */
  public HeadingSource getHeadingSource() {
    return this.headingSource;
  }

  /**
   * Returns the <code>NavigationIndicatorType</code> object.
   * 
   * @return the <code>NavigationIndicatorType</code> object
   */
  public NavigationIndicatorType getNavigationIndicatorType() {
    return this.navIndType;
  }

  /**
   * Returns a boolean indicating whether the flag waypoint reached is set.
   * 
   * @return true if waypoint reached is set
   */
  public boolean isWaypointReached() {
    return this.isWaypointReached;
  }

  /**
   * Returns a boolean indicating whether the flag destination reached is set.
   * 
   * @return true if destination reached is set
   */
  public boolean isDestinationReached() {
    return this.isDestinationReached;
  }

  /**
   * Returns the byte array that this navigation object is initialized with.
   * 
   * @return the byte array
   */
  public byte[] getBytesData() {
    return this.data;
  }

  /**
   * Calls methods on headingSource and reads fields of navIndType, so it throws
   * NullPointerException if either lookup found no instance.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(300);
    sb.append("[Navigation] ").append("flags: ").append(this.flags).append(", bearing: ").append(
        this.bearing).append(", heading: ").append(this.heading).append(", remainingDistance: ")
        .append(this.remainingDistance).append(", remainingVDistance: ").append(
            this.remainingVDistance).append(", estimatedTimeOfArrival: ").append(
            this.estimatedTimeOfArrival).append(", positionStatus: ").append(this.positionStatus)
        .append(", headingSource value: ").append(this.headingSource.getValue())
        .append(" info: ").append(this.headingSource.getInformation()).append(
            ", navIndType value: ").append(this.navIndType.value).append(" info: ").append(
            this.navIndType.info).append(", isWaypointReached: ").append(this.isWaypointReached)
        .append(", isDestinationReached: ").append(this.isDestinationReached);
    return sb.toString();
  }
}
