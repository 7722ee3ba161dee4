// Stand-in for Google Maps API v1 (com.google.android.maps): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private static final int MAX_ZOOM = 21;
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		// Jumps to the point at once, unlike Maps v1, which animates the move.
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mapView.zoomLevel = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		mapView.invalidate();
	}

	/** The largest zoom at which both spans fit in the view (256 pixels before it is laid out). */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : 256;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : 256;
		double lonZoom = Math.log(width * 360.0 / (256.0 * Math.abs(lonSpanE6) / 1E6)) / Math.log(2);
		double latZoom = Math.log(height * 180.0 / (256.0 * Math.abs(latSpanE6) / 1E6)) / Math.log(2);
		setZoom((int) Math.min(Math.min(lonZoom, latZoom), MAX_ZOOM));
	}
}
