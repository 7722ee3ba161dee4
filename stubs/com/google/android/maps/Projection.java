// Stand-in for Google Maps API v1 (com.google.android.maps): Web Mercator pixels around the
// MapView's centre at its zoom level, 256 pixels for the whole world at zoom 0.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final double EQUATOR_METERS = 40075016.686;
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldPixels() {
		return 256.0 * Math.pow(2, mapView.zoomLevel);
	}

	private double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldPixels();
	}

	private double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldPixels();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.center;
		out.x = (int) Math.round(x(in) - x(c) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(y(in) - y(c) + mapView.getHeight() / 2.0);
		return out;
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldPixels() / EQUATOR_METERS);
	}
}
