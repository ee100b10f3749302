// Stand-in for the Google Maps v1 add-on: something a MapView holds and hands taps to.
package com.google.android.maps;

public abstract class Overlay {
	/** A tap at a map point; true when this overlay took it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
