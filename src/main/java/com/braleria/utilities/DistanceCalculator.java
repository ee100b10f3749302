/*
 * Turns two map points into the distance text shown in list rows, converting GeoPoint microdegrees
 * to degrees before KHMath measures and formats the result.
 */
package com.braleria.utilities;

import com.google.android.maps.GeoPoint;

import net.midario.khtoolbox.foundation.KHMath;

/**
 * Distances between map points, as the text the list rows show.
 */
public class DistanceCalculator {

	/**
	 * The distance in miles to one decimal place, e.g. "2.3 miles". Either point may be null
	 * (no fix yet), and then the text is empty.
	 */
	public static String getDistanceBetweenPointsAsString(GeoPoint from, GeoPoint to) {
		if (from == null || to == null) {
			return "";
		}
		// getLatitudeE6 gives millionths of a degree, so 41870000 / 1e6 is 41.87 degrees.
		double miles = KHMath.distanceBetweenPoints(from.getLatitudeE6() / 1e6, from.getLongitudeE6() / 1e6,
				to.getLatitudeE6() / 1e6, to.getLongitudeE6() / 1e6);
		return KHMath.getStringFromDouble(miles, 1) + " miles";
	}
}
