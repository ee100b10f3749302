// Stand-in for the Google Maps v1 add-on: no tiles are drawn. It keeps its overlays, centre and
// zoom, draws each overlay item's marker relative to the centre, and hands a tap on a point to
// its overlays, topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored here; the real MapView shows zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	/** Hands a tap at a map point to the overlays, the last added first. */
	public boolean tap(GeoPoint p) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTap(p, this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Web Mercator-like scale: pixels per microdegree grow by two each zoom level.
		double scale = 256 * Math.pow(2, mZoom) / 360e6;
		for (Overlay o : new ArrayList<Overlay>(mOverlays)) {
			if (!(o instanceof ItemizedOverlay)) {
				continue;
			}
			ItemizedOverlay<?> io = (ItemizedOverlay<?>) o;
			Drawable marker = io.getMarker();
			for (int i = 0; i < io.size(); i++) {
				GeoPoint p = io.getItem(i).getPoint();
				int x = getWidth() / 2 + (int) ((p.getLongitudeE6() - mCenter.getLongitudeE6()) * scale);
				int y = getHeight() / 2 - (int) ((p.getLatitudeE6() - mCenter.getLatitudeE6()) * scale);
				canvas.save();
				canvas.translate(x, y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}
}
