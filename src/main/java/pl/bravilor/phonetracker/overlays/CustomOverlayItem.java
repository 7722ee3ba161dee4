package pl.bravilor.phonetracker.overlays;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A map item that also keeps the address of its image.
 */
public class CustomOverlayItem extends OverlayItem {
	/**
	 * Only stored and returned here.
	 */
	private String imageURL;

	public CustomOverlayItem(GeoPoint point, String title, String snippet, String imageURL) {
		super(point, title, snippet);
		this.imageURL = imageURL;
	}

	public String getImageURL() {
		return imageURL;
	}
}
