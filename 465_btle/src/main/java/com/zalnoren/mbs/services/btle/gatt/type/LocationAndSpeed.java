package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines Location and Speed object that encapsulates the
 * underlying data as specified in the Location and Speed governing file.
 */
public class LocationAndSpeed {
	private static final int INSTANTANEOUS_SPEED = 0x0001;
	private static final int TOTAL_DISTANCE = 0x0002;
	private static final int LOCATION = 0x0004;
	private static final int ELEVATION = 0x0008;
	private static final int HEADING = 0x0010;
	private static final int ROLLING_TIME = 0x0020;
	private static final int UTC_TIME = 0x0040;

	/**
	 * The fields from POSITION_STATUS onwards are multi-bit sub-fields rather than presence bits;
	 * each is shifted down after masking in the constructor.
	 */
	private static final int POSITION_STATUS = 0x0180;
	private static final int SPEED_AND_DISTANCE_FORMAT = 0x0200;
	private static final int ELEVATION_SOURCE = 0x0C00;
	private static final int HEADING_SOURCE = 0x1000;

    private static final byte VALUE_SD_FORMAT_2D = 0;
    public static final SpeedDistanceFormat SD_FORMAT_2D =
            new SpeedDistanceFormat(VALUE_SD_FORMAT_2D, "2D");

    private static final byte VALUE_SD_FORMAT_3D = 1;
    public static final SpeedDistanceFormat SD_FORMAT_3D =
            new SpeedDistanceFormat(VALUE_SD_FORMAT_3D, "3D");

    private static final byte VALUE_ES_POSITIONING_SYSTEM = 0;
    public static final ElevationSource POSITIONING_SYSTEM =
            new ElevationSource(VALUE_ES_POSITIONING_SYSTEM, "Positioning System");

    private static final byte VALUE_ES_BAROMETRIC_AIR_PRESSURE = 1;
    public static final ElevationSource BAROMETRIC_AIR_PRESSURE =
            new ElevationSource(VALUE_ES_BAROMETRIC_AIR_PRESSURE, "Barometric Air Pressure");

    private static final byte VALUE_ES_DATABASE_SERVICE = 2;
    public static final ElevationSource DATABASE_SERVICE =
            new ElevationSource(VALUE_ES_DATABASE_SERVICE, "Database Service (or similiar)");

    private static final byte VALUE_ES_OTHER = 3;
    public static final ElevationSource OTHER =
            new ElevationSource(VALUE_ES_OTHER, "Other");

	private final int flags;
	private final PositionStatus positionStatus;
	private final SpeedDistanceFormat sdformat;
	private final ElevationSource elevationSource;
	private final HeadingSource headingSource;

	private final byte[] data;

	private int instantaneousSpeed;
	private int totalDistance;
	private int latitude;
	private int longitude;
	private int elevation;
	private int heading;

	private short rollingTime;
	private DateTime utcTime;

    /**
     * Creates LocationAndSpeed object according passed value
	 * @param data according BLE specification
     * @throws IllegalArgumentException if the provided data are insufficient
	 */
	public LocationAndSpeed(byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("Insufficient data: null");
		}
		int dataLen = data.length;
		// The flags here are a uint16 in the last two bytes, and the optional fields are read
		// walking down towards index 0 in bit order.
		int offset = dataLen - 2;	// points to the flags in the last two bytes

		if (offset < 0) {
			throw new IllegalArgumentException("Insufficient data: " + dataLen);
		}
		// value formats: 17 = uint8, 18 = uint16, 19 = uint24, 35 = sint24, 36 = sint32
		flags = BtUtils.characteristicGetIntValue(data, 18, offset);

		boolean existIS = (flags & INSTANTANEOUS_SPEED) != 0;
		boolean existTD = (flags & TOTAL_DISTANCE) != 0;
		boolean existLoc = (flags & LOCATION) != 0;
		boolean existElev = (flags & ELEVATION) != 0;
		boolean existHead = (flags & HEADING) != 0;
		boolean existRT = (flags & ROLLING_TIME) != 0;
		boolean existUTC = (flags & UTC_TIME) != 0;

		// The order of these blocks sets the byte layout: each present field sits just below the
		// one before it, so reordering them changes how every later field is parsed.
		if (existIS) {
			offset -= 2;
			if (offset < 0) {
				throw new IllegalArgumentException("Insufficient data: " + dataLen + " for INSTANTANEOUS_SPEED");
			}
			instantaneousSpeed = BtUtils.characteristicGetIntValue(data, 18, offset);
		}
		if (existTD) {
			offset -= 3;
			if (offset < 0) {
				throw new IllegalArgumentException("Insufficient data: " + dataLen + " for TOTAL_DISTANCE");
			}
			totalDistance = BtUtils.characteristicGetIntValue(data, 19, offset);
		}

		// Latitude comes first, at the higher index, and longitude sits just below it; each is an
		// sint32.
		if (existLoc) {
			offset -= 4;
			if (offset < 0) {
				throw new IllegalArgumentException("Insufficient data: " + dataLen + " for LOCATION");
			}
			latitude = BtUtils.characteristicGetIntValue(data, 36, offset);
			offset -= 4;
			if (offset < 0) {
				throw new IllegalArgumentException("Insufficient data: " + dataLen + " for LOCATION");
			}
			longitude = BtUtils.characteristicGetIntValue(data, 36, offset);
		}
		if (existElev) {
			offset -= 3;
			if (offset < 0) {
				throw new IllegalArgumentException("Insufficient data: " + dataLen + " for ELEVATION");
			}
			elevation = BtUtils.characteristicGetIntValue(data, 35, offset);
		}

		if (existHead) {
			offset -= 2;
			if (offset < 0) {
				throw new IllegalArgumentException("Insufficient data: " + dataLen + " for HEADING");
			}
			heading = BtUtils.characteristicGetIntValue(data, 18, offset);
		}

		if (existRT) {
			offset --;
			if (offset < 0) {
				throw new IllegalArgumentException("Insufficient data: " + dataLen + " for ROLLING_TIME");
			}
			rollingTime = (short) BtUtils.characteristicGetIntValue(data, 17, offset);
		}

		if (existUTC) {
			offset -= 7;
			if (offset < 0) {
				throw new IllegalArgumentException("Insufficient data: " + dataLen + " for UTC_TIME");
			}
			// The seven bytes are copied into their own array for DateTime, in the order they
			// appear in the data.
			byte[] dtData = new byte[7];
			System.arraycopy(data, offset, dtData, 0, dtData.length);
			utcTime = new DateTime(dtData);
		}
		// For example, flags 0x0180 mask and shift right by 7 to give 3. The lookups below may
		// return null for values they do not list.
		positionStatus = PositionStatus.getPositionStatus((byte) ((flags & POSITION_STATUS) >> 7));
		// SPEED_AND_DISTANCE_FORMAT is one bit, so only 0 or 1 can come out, and both are mapped.
		sdformat = getSpeedDistanceFormat((byte) ((flags & SPEED_AND_DISTANCE_FORMAT) >> 9));
		// Two bits give 0 to 3, and all four values are mapped, so this lookup never returns null.
		elevationSource = getElevationSource((byte) ((flags & ELEVATION_SOURCE) >> 10));
		headingSource = HeadingSource.getHeadingSource((byte) ((flags & HEADING_SOURCE) >> 12));

		this.data = data;
	}

    /** Class represents restricted value of SpeedDistanceFormat. */
    public static final class SpeedDistanceFormat {
        private final byte value;
        private final String info;

        SpeedDistanceFormat(byte value, String info) {
            this.value = value;
            this.info = info;
        }

        /**
         * Returns value of SpeedDistanceFormat.
         * @return
         */
        public byte getValue() {
            return value;
        }

        /**
         * Returns information about the value of SpeedDistanceFormat.
         * @return
         */
        public String getInformation() {
            return info;
        }
    }

    /**
     * Class represents restricted value of ElevationSource.
     */
    public static final class ElevationSource {
        private final byte value;
        private final String info;

        ElevationSource(byte value, String info) {
            this.value = value;
            this.info = info;
        }

        /**
         * Returns value of ElevationSource.
         * @return
         */
        public byte getValue() {
            return value;
        }

        /**
         * Returns information about the value of ElevationSource.
         * @return
         */
        public String getInformation() {
            return info;
        }
    }
    private static final Map<Byte, SpeedDistanceFormat> SD_FORMAT_INSTANCES;
    private static final Map<Byte, ElevationSource> ES_INSTANCES;
    static {
        SD_FORMAT_INSTANCES = new HashMap<Byte, SpeedDistanceFormat>();
        SD_FORMAT_INSTANCES.put(VALUE_SD_FORMAT_2D, SD_FORMAT_2D);
        SD_FORMAT_INSTANCES.put(VALUE_SD_FORMAT_3D, SD_FORMAT_3D);

        ES_INSTANCES = new HashMap<Byte, ElevationSource>();
        ES_INSTANCES.put(VALUE_ES_POSITIONING_SYSTEM, POSITIONING_SYSTEM);
        ES_INSTANCES.put(VALUE_ES_BAROMETRIC_AIR_PRESSURE, BAROMETRIC_AIR_PRESSURE);
        ES_INSTANCES.put(VALUE_ES_DATABASE_SERVICE, DATABASE_SERVICE);
        ES_INSTANCES.put(VALUE_ES_OTHER, OTHER);
    }

    /**
     * Returns instance of a SpeedDistanceFormat for a given value.
     * @param value
     * @return instance of a SpeedDistanceFormat
     */
    public static SpeedDistanceFormat getSpeedDistanceFormat(byte value) {
        return SD_FORMAT_INSTANCES.get(value);
    }

    /**
     * Returns instance of a ElevationSource for a given value.
     * @param value
     * @return instance of a ElevationSource
     */
    public static ElevationSource getElevationSource(byte value) {
        return ES_INSTANCES.get(value);
    }

    /**
     * Returns InstantaneouseSpeed.
     * @return
     */
    public int getInstantaneouseSpeed() {
        return instantaneousSpeed;
    }

	/**
     * Returns TotalDistance.
	 * @return
	 */
	public int getTotalDistance() {
		return totalDistance;
	}

	/**
     * Returns Latitude value for LocationAndSpeed object.
	 * @return
	 */
	public int getLatitude() {
        return latitude;
	}

    /**
     * Returns Longitude value for LocationAndSpeed object.
     * @return
     */
    public int getLongitude() {
        return longitude;
	}

	/**
     * Returns Elevation value for LocationAndSpeed object.
	 * @return
	 */
	public int getElevation() {
        return elevation;
	}

	/**
     * Returns Heading value for LocationAndSpeed object.
	 * @return
	 */
	public int getHeading() {
        return heading;
    }

    /**
     * Returns Rolling Time value for LocationAndSpeed object.
     * @return
     */
    public short getRollingTime() {
        return rollingTime;
    }

    /**
     * Returns UTC time for LocationAndSpeed object.
     * @return
     */
    public DateTime getUTCTime() {
        return utcTime;
}
    /**
     * Returns position status for LocationAndSpeed object.
     * @return
     */
    public PositionStatus getPositionStatus() {
        return positionStatus;
	}

    /**
     * Returns SpeedDistanceFormat for LocationAndSpeed object.
     * @return
     */
    public SpeedDistanceFormat getSpeedDistanceFormat() {
        return sdformat;
	}

	/**
     * Returns ElevationSource for LocationAndSpeed object.
	 * @return
	 */
	public ElevationSource getElevationSource() {
        return elevationSource;
	}

	/**
     * Returns HeadingSource for LocationAndSpeed object.
	 * @return
	 */
	public HeadingSource getHeadingSource() {
        return headingSource;
	}

    /**
     * Returns the bytes array of this object
     * @return byte array
     */
    public byte[] getBytesData() {
        return data;
    }

    /**
     * Gets the information of this LocationAndSpeed
     * @return
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(300);
        // positionStatus and utcTime are appended as objects. sdformat and elevationSource are
        // never null, but headingSource is dereferenced directly here.
        sb.append("[LocationAndSpeed] flags: ").append(flags).
                append(", instantaneousSpeed: ").append(instantaneousSpeed).
                append(", totalDistance: ").append(totalDistance).
                append(", latitude: ").append(latitude).
                append(", longitude: ").append(longitude).
                append(", elevation: ").append(elevation).
                append(", heading: ").append(heading).
                append(", rollingTime: ").append(rollingTime).
                append(", utcTime: ").append(utcTime).
                append(", positionStatus: ").append(positionStatus).
                append(", sdformat value: ").append(sdformat.value).
                append(" info: ").append(sdformat.info).
                append(", elevationSource value: ").append(elevationSource.value).
                append(" info: ").append(elevationSource.info).
                append(", headingSource value: ").append(headingSource.getValue()).
                append(" info: ").append(headingSource.getInformation());
        return sb.toString();
    }
}
