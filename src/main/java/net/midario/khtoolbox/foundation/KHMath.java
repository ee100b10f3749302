package net.midario.khtoolbox.foundation;

import java.math.BigDecimal;

/**
 * Class for handling math operations.
 * 
 */
public class KHMath {

    /**
     * Determines the distance in miles between two points.
     * 
     * @param latitudeA
     *            Latitude A
     * @param longitudeA
     *            Longitude A
     * @param latitudeB
     *            Latitude B
     * @param longitudeB
     *            Longitude B
     * @return Distance between two points
     */
    public static double distanceBetweenPoints(double latitudeA,
	    double longitudeA, double latitudeB, double longitudeB) {
	// initialize radius constant
	double radius = 3958.75587; // miles

	// determine lat, long difference between source and destination
	// Lat - the angle (in degrees/radians) formed to the poles
	// Long - the angle (in degrees/radians) formed to the Prime Meridian
	double latDiff = Math.abs(latitudeA - latitudeB);
	// The sign is dropped safely because only sin squared of the half-difference is used. Across
	// the antimeridian, 179 and -179 give 358, and sin squared of 179 degrees equals that of 1
	// degree, the same as a 2 degree gap.
	double lonDiff = Math.abs(longitudeA - longitudeB);

	double radLatDiff = Math.toRadians(latDiff);
	double radLonDiff = Math.toRadians(lonDiff);

	// convert to radians for calculation
	double aRadLat = Math.toRadians(latitudeA);
	double bRadLat = Math.toRadians(latitudeB);

	// the math (haversine formula)
	double a = Math.sin(radLatDiff / 2) * Math.sin(radLatDiff / 2)
		+ Math.cos(aRadLat) * Math.cos(bRadLat)
		* Math.sin(radLonDiff / 2) * Math.sin(radLonDiff / 2);
	// c is the central angle in radians, so radius * c is in the radius's unit, miles.
	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

	// return the distance
	return radius * c;
    }

    /**
     * Method to create a BigDecimal object from a double then use it to set the
     * scale of the number (aka decimal place) and to round the number.
     * 
     * @param number
     *            Number to do math on.
     * @param decimalPlaces
     *            Number of decimal places to round to.
     * @return String representing the double.
     */
    @Deprecated
    public static String doubleToString(double number, int decimalPlaces) {
	// Going through Double.toString keeps the short decimal form, e.g. 2.675 stays 2.675 and
	// rounds to "2.68". NaN or infinity throws NumberFormatException here.
	BigDecimal bigDecimal = new BigDecimal(Double.toString(number));
	return bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP)
		.toString();
    }

    /**
     * Method to create a BigDecimal object from a double then use it to set the
     * scale of the number (aka decimal place) and to round the number.
     * 
     * @param number
     *            Number to do math on.
     * @param decimalPlaces
     *            Number of decimal places to round to.
     * @return String representing the double.
     */
    public static String getStringFromDouble(double number, int decimalPlaces) {
	String rtnStr = "";

	try {
	    // new BigDecimal(double) takes the exact binary value, so 2.675 (stored as 2.67499999...)
	    // rounds to "2.67" at 2 places. NaN or infinity throws NumberFormatException, and the
	    // result is then an empty string.
	    BigDecimal bigDecimal = new BigDecimal(number);
	    rtnStr = bigDecimal.setScale(decimalPlaces,
		    BigDecimal.ROUND_HALF_UP).toString();
	} catch (NumberFormatException e) {
	    // Do nothing
	}

	return rtnStr;
    }
}
