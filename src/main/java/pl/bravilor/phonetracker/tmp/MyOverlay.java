/*
 * Draws a track as a red line through its points, using the projection given at construction, and
 * can fit a map view to those points. Degrees are turned into GeoPoint microdegrees by multiplying
 * by 1E6 and truncating.
 */
package pl.bravilor.phonetracker.tmp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

import pl.bravilor.phonetracker.database.GPSCoordinates;

/**
 * A track's route: a line through its points in their stored order.
 */
public class MyOverlay extends Overlay {
	/**
	 * Used for every draw in place of the map view's current projection.
	 */
	private Projection projection;
	private List<GPSCoordinates> points;

	public MyOverlay(Projection projection, List<GPSCoordinates> points) {
		this.projection = projection;
		this.points = points;
	}

	private static GeoPoint toGeoPoint(GPSCoordinates gps) {
		// For example, a latitude of 52.2297 becomes 52229700.
		return new GeoPoint((int) (gps.getGpslat() * 1E6), (int) (gps.getGpslon() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFDD2222);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);

		Path path = new Path();
		Point p = new Point();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(toGeoPoint(points.get(i)), p);
			// The first point starts the path and each later one extends it; with no points, an
			// empty path is drawn.
			if (i == 0) path.moveTo(p.x, p.y);
			else path.lineTo(p.x, p.y);
		}
		canvas.drawPath(path, paint);
	}

	/** Centres the map on the middle of the points' bounds and zooms to their span. */
	public void centerOverlays(MapView mapView) {
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		for (GPSCoordinates gps : points) {
			GeoPoint g = toGeoPoint(gps);
			minLat = Math.min(minLat, g.getLatitudeE6());
			maxLat = Math.max(maxLat, g.getLatitudeE6());
			minLon = Math.min(minLon, g.getLongitudeE6());
			maxLon = Math.max(maxLon, g.getLongitudeE6());
		}
		MapController mc = mapView.getController();
		// The spans are in microdegrees: latitudes from 52.0 to 52.1 give 52100000 - 52000000 =
		// 100000.
		mc.zoomToSpan(maxLat - minLat, maxLon - minLon);
		// The centre is the midpoint of the bounds, for example (52000000 + 52100000) / 2 =
		// 52050000; a sum of two values within ±180000000 still fits in an int.
		mc.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
	}
}
