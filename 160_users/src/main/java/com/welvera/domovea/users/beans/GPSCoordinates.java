/*
 * Holds a latitude and longitude pair as raw doubles and hands them out rounded to five decimal
 * places. The constructor and setters store values unchanged, while both getters and toString pass
 * through round, so reading back a set value can differ from what was written.
 */
package com.welvera.domovea.users.beans;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GPSCoordinates implements Cloneable {

    private static final String PROPERTY_LATITUDE = "latitude";
    private static final String PROPERTY_LONGITUDE = "longitude";

    private double latitude; // [-90.0; 90.0]
    private double longitude; // [-180.0; 180.0]

    @Constructor ({PROPERTY_LATITUDE, PROPERTY_LONGITUDE})
    public GPSCoordinates(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Getter (PROPERTY_LATITUDE)
    @Description ("Get bean latitude")
    public final double getLatitude() {
        return round(latitude);
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Getter (PROPERTY_LONGITUDE)
    @Description ("Get bean longitude")
    public final double getLongitude() {
        return round(longitude);
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public GPSCoordinates clone()
    {
        // Copies the unrounded fields, so the copy's getters return the same rounded values as
        // this instance.
        return new GPSCoordinates(this.latitude, this.longitude);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GPS Coordinates: [").append(PROPERTY_LATITUDE).append(": ")
                .append(getLatitude()).append("] [")
                .append(PROPERTY_LONGITUDE).append(": ")
                .append(getLongitude()).append("]");

        return sb.toString();
    }

    /**
     * Converts through Double.toString so that the decimal text is rounded rather than the binary
     * expansion: 1.000005 becomes 1.00001 with HALF_UP. A NaN or infinite value makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    private static double round(double value) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(5, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

}
