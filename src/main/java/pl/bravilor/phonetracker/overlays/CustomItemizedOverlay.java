/*
 * Keeps its items in its own list, which ItemizedOverlay reads back through size and createItem.
 * Each addOverlay calls populate, so the list and the overlay's drawn items stay in step.
 */
package pl.bravilor.phonetracker.overlays;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Items drawn with one marker, its bottom centre on each item's point.
 */
public class CustomItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private ArrayList<Item> m_overlays = new ArrayList<Item>();

	public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlay(Item overlay) {
		m_overlays.add(overlay);
		// ItemizedOverlay reads the items only in populate, so without this call a new item would
		// not be drawn.
		populate();
	}

	@Override
	protected Item createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}
}
