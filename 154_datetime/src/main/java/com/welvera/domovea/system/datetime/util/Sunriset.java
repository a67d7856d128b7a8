package com.welvera.domovea.system.datetime.util;

/**
 * Sunrise, sunset and day length calculations.
 *
 */
public class Sunriset {

	/**
	 * <p>Initialized by calculating the day number-days since 1.0 Jan 2000 to be
	 * calculated. U is calculated from that day number to correct for errors
	 * caused by the rotation of the Earth. In doing the calculations, we make use
	 * of various parameters relating to the Earth's orbit and other factors. These
	 * are sometimes defined as constants within calculations, but are sometimes
	 * held as variables which allow us to alter them and so run investigations.
	 * </p>
	 */

	private static final double RADEG = (180.0 / Math.PI);
	private static final double DEGRAD = (Math.PI / 180);
	private static final double INV360 = 1.0 / 360.0;
	/**
	 * -35 arc-minutes (-35/60 degree) below the horizon. The solar disc radius is subtracted
	 * separately when the upper-limb flag is 1.
	 */
	private static final double NULL_ALTIT = -0.5833333333333334;

	/**
	 * Constructor
	 */
	public Sunriset() {
		super();
	}

	/**
	 * altit is fixed as static field, upper limb is taken into account
	 *
	 * @param year  (YYYY)
	 * @param month ([1..12])
	 * @param day   ([1..31])
	 * @return day lenght in hours. will be 0.0 if the sun never rises, 24.0 if it
	 *         never sets
	 */
	public double getDayLength(int year, int month, int day, double lon, double lat) {
		return getDayLength(year, month, day, lon, lat, NULL_ALTIT, 1);
	}

	public double getDayLength(int year, int month, int day, int longDegrees, int longMinutes, int longSeconds, int latDegrees, int latMinutes, int latSeconds) {
		// Degree/minute/second input; see getLongitudeLatidude for how the signs combine.
		return getDayLength(year, month, day, getLongitudeLatidude(longDegrees, longMinutes, longSeconds) ,
				getLongitudeLatidude(latDegrees, latMinutes, latSeconds), NULL_ALTIT, 1);
	}

	public double getCivilTwilightDayLength(int year, int month, int day, double lon, double lat) {
		// Twilight variants pass upper limb 0, so -6, -12 and -18 degrees are measured to the
		// sun's centre.
		return getDayLength(year, month, day, lon, lat, -6.0, 0);
	}

	public double getCivilTwilightDayLength(int year, int month, int day, int longDegrees, int longMinutes, int longSeconds, int latDegrees, int latMinutes, int latSeconds) {
		return getDayLength(year, month, day, getLongitudeLatidude(longDegrees, longMinutes, longSeconds) , getLongitudeLatidude(latDegrees, latMinutes, latSeconds), -6.0, 0);
	}

	public double getNauticalTwilightDayLenght(int year, int month, int day, double lon, double lat) {
		return getDayLength(year, month, day, lon, lat, -12.0, 0);
	}

	public double getNauticalTwilightDayLength(int year, int month, int day, int longDegrees, int longMinutes, int longSeconds, int latDegrees, int latMinutes, int latSeconds) {
		return getDayLength(year, month, day, getLongitudeLatidude(longDegrees, longMinutes, longSeconds),  getLongitudeLatidude(latDegrees, latMinutes, latSeconds), -12.0, 0);
	}

	public double getAstronomicalTwilightDayLenght(int year, int month, int day, double lon, double lat) {
		return getDayLength(year, month, day, lon, lat, -18.0, 0);
	}

	public double getAstronomicalTwilightDayLength(int year, int month, int day, int longDegrees, int longMinutes, int longSeconds, int latDegrees, int latMinutes, int latSeconds) {
		return getDayLength(year, month, day, getLongitudeLatidude(longDegrees, longMinutes, longSeconds), getLongitudeLatidude(latDegrees, latMinutes, latSeconds), -18.0, 0);
	}

	public double getSunsetUTCTime(int year, int month, int day, double lon, double lat) {
		// Sunset and sunrise share one computation; only the sign of the half-arc around the time
		// the sun is at south differs.
		return getSunriset(year, month, day, lon, lat, NULL_ALTIT, 1, true);
	}

	public double getSunriseUTCTime(int year, int month, int day, double lon, double lat) {
		return getSunriset(year, month, day, lon, lat, NULL_ALTIT, 1, false);
	}

	public double getSunsetUTCTime(int year, int month, int day, int longDegrees, int longMinutes, int longSeconds, int latDegrees, int latMinutes, int latSeconds) {
		return getSunriset(year, month, day, getLongitudeLatidude(longDegrees, longMinutes, longSeconds), getLongitudeLatidude(latDegrees, latMinutes, latSeconds), NULL_ALTIT,
				1, true);
	}

	public double getSunriseUTCTime(int year, int month, int day, int longDegrees, int longMinutes, int longSeconds, int latDegrees, int latMinutes, int latSeconds) {
		return getSunriset(year, month, day, getLongitudeLatidude(longDegrees, longMinutes, longSeconds), getLongitudeLatidude(latDegrees, latMinutes, latSeconds), NULL_ALTIT,
				1, false);
	}

	/**
	 * longitude as in "EASTERN" longitude is positive and "WESTERN" longitude is
	 * negative latitude is positive in the northern hemisphere, negative in the
	 * southern one
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @param lon    longitude in degrees
	 * @param lat    latitude in degrees
	 * @param altit  allitude in degrees
	 * @param upper0 == 0 : do not correct altitude for the semi-diameter of 'sun',
	 *               otherwise take semi-diameter into account
	 * @return day length in hours
	 */

	public double getDayLength(int year, int month, int day, double lon, double lat, double altit, int upper0) {

		// Compute d of 12h local mean solar time
		double days = getDaysSince2000(year, month, day) + 0.5 - lon / 360.0;

		// Compute related quantities : sun distance from Earth, solar mean anomaly, Earth's eccentricity, 
		// Earth's argument of perihelion
		// Obliquity of the ecliptic (in degrees) 
		final double earthIncl = 23.4393 - 3.563E-7 * days;

		// Compute the position of the sun in ecliptic coordinates
		//  True longitude of the sun
		double solarLong = getSolarLongtitude(days);

		// Sun's distance
		double solarDistance = getSolarDistance(days);

		// Sine of the Sun's declination
		final double sinSdecl = sind(earthIncl) * sind(solarLong);
		// we actually need sin/cos of sun's declination
		double cosSdecl = Math.sqrt(1.0 - sinSdecl * sinSdecl);

		// Compute sun's semi-diameter
		final double sradius = 0.2666 / solarDistance;

		// the "upper0" parameter is to take into account the angle subtended
		// by the solar disc
		if (upper0 > 0) {
			// Lowers the threshold by the disc radius, so the event is when the top edge, not the
			// centre, reaches the altitude.
			altit = altit - sradius;
		}

		// sunrise's hour angle
		double cost = (sind(altit) - sind(lat) * sinSdecl) / (cosd(lat) * cosSdecl);
		// cost is the cosine of the hour angle. Outside [-1, 1] there is no solution, so the
		// branches clamp to 0 hours (sun never up) or 24 hours (sun never down).
		double t;
		if (cost >= 1.0) {
			t = 0; // Sun always below altit
		} else if (cost <= -1.0) {
			t = 24; // Sun always above altit
		} else {
			// hour angle in degrees to hours, on both sides of noon
			t = (2 / 15.0) * acosd(cost);
		}
		// Worked value: cost = 0 gives acos 90 degrees, which is 6 hours each side of noon and 12
		// hours in all.
		return t;
	}

	/**
	 * Get solar longtitude
	 *
	 * @param days
	 * @return solar longtitude
	 */
	private double getSolarLongtitude(double days) {
		// Mean anomaly of the sun
		double anomalyOfTheSun = revolution(356.047 + 0.9856002585 * days);

		// Argument of perihelion
		double w = 282.9404 + 4.70935E-5 * days;

		// earth's eccentricity
		double eEarth = 0.016709 - 1.151E-9 * days;

		// Compute eccentric anomaly
		double eccentricAnomaly = anomalyOfTheSun + eEarth * RADEG * sind(anomalyOfTheSun) * (1.0 + eEarth * cosd(anomalyOfTheSun));

		// Sun's rectangular coordinates in the plane of the ecliptic
		double x = cosd(eccentricAnomaly) - eEarth;
		double y = Math.sqrt(1.0 - eEarth * eEarth) * sind(eccentricAnomaly);

		// (degrees) Sun's true anomaly
		double v = atan2d(y, x);

		// Sun's TRUE LONGITUDE
		double lon = v + w;
		// v lies in (-180, 180] and w starts near 283, so the sum stays below 540 and one
		// subtraction brings it into [0, 360).
		if (lon >= 360.0) {
			lon = lon - 360.0;
		}

		return lon;
	}

	/**
	 * Calculate the Sun's RADIaL DISTANCE
	 *
	 * @param days
	 * @return distance in astronomical units
	 */
	private double getSolarDistance(double days) {
		// Mean anomaly of the sun
		double anomalyOfTheSun = revolution(356.047 + 0.9856002585 * days);

		// earth's eccentricity
		double eEarth = 0.016709 - 1.151E-9 * days;

		// Compute eccentric anomaly
		double eccentricAnomaly = anomalyOfTheSun + eEarth * RADEG * sind(anomalyOfTheSun) * (1.0 + eEarth * cosd(anomalyOfTheSun));

		// Sun's rectangular coordinates in the plane of the ecliptic
		double x = cosd(eccentricAnomaly) - eEarth;
		double y = Math.sqrt(1.0 - eEarth * eEarth) * sind(eccentricAnomaly);
		// (Astronomical Units) Sun's RADIaL DISTANCE
		double r = Math.sqrt(x * x + y * y);
		// Close to 1 AU. It scales the apparent semi-diameter, which is 0.2666 / r degrees.
		return r;
	}

	/**
	 * <p>Return calculation of the sunrise or sunset depending on lon, lat, altit,
	 * and what is being calculated (sunrise/sunset).
	 * </p>
	 * <p>To calculate sunrise or sunset we need to find the equatorial
	 * coordinates: Right Ascension (RA) and Declination (decl). Using these with
	 * the decl calculation expressed within the time calculation, we can find the
	 * hour angle, and with this we can use it within the calculation phase to find
	 * sun rising and setting times. hour angle to calculate the rising or setting
	 * times for the Sun
	 * </p>
	 * <p>cos(H) = (sin(h) - sin(lat) * sin(decl)) / (cos(lat) * cos(decl)).
	 * </p>
	 * <p>Because this equation has multiple solutions, we need to take extra care
	 * by dealing with the range -1.0 to 1.0 else we will run into trouble. Difficulties
	 * also arise when it is not possible to compute values because the Sun will neither
	 * rise or set when it lies outside of the range of values that can be calculated in
	 * Right Ascension and Declination
	 * </p>
	 *
	 * @param year        YYYY
	 * @param month       [1..12]
	 * @param day         [1..31]
	 * @param longitude   (eastern longitude positive, western longitude negative)
	 * @param latitude    (north pole positive, south pole negative)
	 * @param altitude    (degrees above horizon - pos value, below negative - eg
	 *                    "-6" means the sunset/sunrise is assumed to occur when the
	 *                    sun is 6 deg below the horizon)
	 * @param upperLlimb1 upper or lower limb calculation (1 = true, 0 = false)
	 * @param isSunset    true to compute the sunset, false for the sunrise
	 * @return decimal hours, e.g. 14:45 -> 14.75 hours
	 */
	private double getSunriset(int year, int month, int day, double longitude, double latitude, double altitude, int upperLlimb1, boolean isSunset) {

		// Compute d of 12h local mean solar time
		final double days = getDaysSince2000(year, month, day) + 0.5 - longitude / 360.0;

		// Compute local sideral time of this moment
		double sidtime = revolution(getGMST0(days) + 180.0 + longitude);

		// Compute sun right ascension and declination
		final double lRa = getSunRightAscention(days);

		// Sun declination
		final double decl = getSunDeclination(days);

		// Compute the Sun's RADIaL DISTANCE
		final double solarDistance = getSolarDistance(days);

		// Compute time when Sun is at south
		final double tSouth = 12.0 - revolution180(sidtime - lRa) / 15.0;

		// Calculate the Sun's apparent RADIUS
		double sradius = 0.2666 / solarDistance;

		// Correction for the Sun's apparent radius
		if (upperLlimb1 > 0) {
			altitude -= sradius;
		}

		// The time when the Sun is at the requested altitude above the horizon.
		double cost = (sind(altitude) - sind(latitude) * sind(decl)) / (cosd(latitude) * cosd(decl));
		double t;
		// If the sun never reaches the altitude, t = 0 and sunrise and sunset both equal tSouth.
		// If it never drops below, they are tSouth - 12 and tSouth + 12.
		if (cost >= 1.0) {
			t = 0.0; // Sun always below altitude
		} else if (cost <= -1.0) {
			t = 12.0; // Sun always above altitude
		} else {
			t = acosd(cost) / 15.0; // The diurnal arc, that is the time the sun is above the specified altitude
		}

		// Return time in hours when Sun is selected altitude 
		double scalc = isSunset ? tSouth + t : tSouth - t;
		// Not wrapped into [0, 24), because tSouth lies in (0, 24] and t can reach 12. At 150
		// degrees east, for example, tSouth is near 2, so sunrise comes out negative.
		return scalc;
	}

	/**
	 * Get the Sun's right ascention based on the number of days since
	 * 2000 January 0.0
	 *
	 * @param days
	 * @return sun's right ascention
	 */
	private double getSunRightAscention(double days) {
		// Compute the Sun's position in ecliptic coordinates
		// Sun's ecliptic longtitude
		double lon = getSolarLongtitude(days);

		// Sun's elliptic distance
		double solarDist = getSolarDistance(days);

		// Sun's ecliptic rectangular coordinates
		double x = solarDist * cosd(lon);
		double y = solarDist * sind(lon);

		// Rotate these coordinates to equatorial coordinates using the obliquity of
		// ecliptic (in degrees)
		double oblEcl = 23.4393 - 3.563E-7 * days;
		// Only y is rotated, since z is not needed for right ascension. atan2 gives (-180, 180],
		// which revolution180 later absorbs.
		y *= cosd(oblEcl);

		// Sun's RIGHT ASCENSION
		double ra = atan2d(y, x);

		return ra;
	}

	/**
	 * Get the Sun's declination based on the number of days since
	 * 2000 January 0.0.
	 *
	 * @param days
	 * @return sun's declination
	 */
	private double getSunDeclination(double days) {
		// Compute the Sun's position in ecliptic coordinates.
		// Sun's ecliptic longtitude
		double lon = getSolarLongtitude(days);

		// Sun's elliptic distance
		double solarDist = getSolarDistance(days);

		// Sun's ecliptic rectangular coordinates
		double x = solarDist * cosd(lon);
		double y = solarDist * sind(lon);

		// Rotate these coordinates to equatorial coordinates using the obliquity of
		// ecliptic (in degrees)
		double oblEcl = 23.4393 - 3.563E-7 * days;
		// z must be taken before y is rotated on the next line, because it uses the unrotated y.
		double z = y * sind(oblEcl);
		y *= cosd(oblEcl);

		// Sun's declination
		double decl = atan2d(z, Math.sqrt(x * x + y * y));

		return decl;
	}

	/**
	 * <p>Date & Time used for calculations - this is important as we need
	 * to know what day it is and the number of days since epoch 2000.</p>
	 *
	 * @param year
	 * @param month [1-12] For java.util.calendar [0-11] Jan = 0 - indexing is
	 *              shifted
	 * @param day   [1-31]
	 * @return number of days since 2000 Jan 0.0
	 */
	private long getDaysSince2000(int year, int month, int day) {
		// Each division must truncate as integer arithmetic. Example 2000-01-01: 734000 - 3500 +
		// 30 + 1 - 730530 = 1, so day 0 is 1999-12-31.
		return (367L * year) - (7 * (year + ((month + 9) / 12)) / 4) + (275 * month / 9) + day - 730530L;
	}

	/**
	 * 
	 * @param val days since 2000 Jan 0.0
	 * @return Greenwich mean sidereal time at 0h UT, in degrees
	 */
	private double getGMST0(double val) {
		return (revolution(818.9874 + 0.985647352 * val));
	}

	/**
	 * 
	 * @param x angle in degrees
	 * @return angle reduced to [0, 360[
	 */
	private double revolution(double x) {
		// reduce angle to within 360.0 deg
		return (x - 360.0 * Math.floor((x * INV360)));
	}

	/**
	 * 
	 * @param x angle in degrees
	 * @return angle reduced to [-180, 180[
	 */
	private double revolution180(double x) {
		// reduce angle to within +180.0 deg on either side of 0.0 deg
		return (x - 360.0 * Math.floor((x * INV360 + 0.5)));
	}

	/**
	 * 
	 * @param degrees
	 * @param minutes
	 * @param seconds
	 * @return angle in decimal degrees
	 */
	private static double getLongitudeLatidude(int degrees, int minutes, int seconds) {
		// The sign comes only from degrees, so (-2, 30, 0) gives -1.5. A negative position needs
		// negative minutes and seconds as well.
		return (degrees + minutes / 60.0 + seconds / 3600.0);
	}

	// will be better to have Math.sind/cosd/atand/acosd/etc

	/**
	 * @param x
	 * @return SIN(x)
	 */
	private double sind(double x) {
		// All trig helpers work in degrees, matching the orbital constants above.
		return Math.sin(x * DEGRAD);
	}

	/**
	 * 
	 * @param x
	 * @return COS(x)
	 */
	private double cosd(double x) {
		return Math.cos(x * DEGRAD);
	}
	
	/**
	 * 
	 * @param x
	 * @return Math.acos(x) in degrees
	 */
	private double acosd(double x) {
		return RADEG * Math.acos(x);
	}

	/**
	 * 
	 * @param y
	 * @param x
	 * @return Math.atan2(y, x) in degrees
	 */
	private double atan2d(double y, double x) {
		return RADEG * Math.atan2(y, x);
	}


}
