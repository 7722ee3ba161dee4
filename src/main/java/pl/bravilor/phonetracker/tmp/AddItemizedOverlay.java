package pl.bravilor.phonetracker.tmp;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.OverlayItem;

import pl.bravilor.phonetracker.overlays.CustomItemizedOverlay;

/**
 * Plain map items with one marker, such as a track's start and end.
 */
public class AddItemizedOverlay extends CustomItemizedOverlay<OverlayItem> {
	public AddItemizedOverlay(Drawable defaultMarker, Context context) {
		// The parent constructor does not use its MapView, so null is passed.
		super(defaultMarker, null);
	}
}
