package pl.bravilor.phonetracker.tmp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * A see-through circle of a radius in metres around a point, such as the accuracy of a fix.
 */
public class CircleOverlay extends Overlay {
	private double mLat;
	private double mLon;
	private float mRadius;

	public CircleOverlay(Context context, double lat, double lon, float radius) {
		mLat = lat;
		mLon = lon;
		mRadius = radius;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		Projection projection = mapView.getProjection();
		Point pt = new Point();
		// GeoPoint takes microdegrees: 52.2297 becomes 52229700, and the cast truncates toward
		// zero.
		projection.toPixels(new GeoPoint((int) (mLat * 1E6), (int) (mLon * 1E6)), pt);
		// Mercator stretches distances by 1/cos(latitude) away from the equator.
		float circleRadius = (float) (projection.metersToEquatorPixels(mRadius) / Math.cos(Math.toRadians(mLat)));

		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// ARGB: alpha 0x30 of 0xFF leaves the blue fill mostly see-through.
		circlePaint.setColor(0x300000FF);
		circlePaint.setStyle(Paint.Style.FILL);
		// At latitude 60° cos is 0.5, so the radius is drawn at twice its pixel size at the
		// equator.
		canvas.drawCircle(pt.x, pt.y, circleRadius, circlePaint);
	}
}
