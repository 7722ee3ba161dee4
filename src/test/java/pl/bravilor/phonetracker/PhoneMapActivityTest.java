/*
 * Checks what the map tab draws: the own position, a selected track, a selected friend, and the
 * errors for no network or no location provider. The kinds helper lists the overlay classes in
 * drawing order, and point stores one coordinate of a track. Each test prepares the database or
 * MyConstants, starts the tab, and then inspects the overlays, the map centre or the latest
 * dialog.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.bravilor.phonetracker.activity.PhoneMapActivity;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.database.GPSCoordinates;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.overlays.CustomItemizedOverlay;
import pl.bravilor.phonetracker.tmp.AddItemizedOverlay;
import pl.bravilor.phonetracker.tmp.CircleOverlay;
import pl.bravilor.phonetracker.tmp.MyConstants;
import pl.bravilor.phonetracker.tmp.MyOverlay;

public class PhoneMapActivityTest extends AppTestBase {

	private List<Class<?>> kinds(MapView map) {
		List<Class<?>> kinds = new ArrayList<Class<?>>();
		// The order follows getOverlays, so indexOf and lastIndexOf give drawing positions.
		for (Overlay overlay : map.getOverlays()) kinds.add(overlay.getClass());
		return kinds;
	}

	private GPSCoordinates point(GPSDataSource db, long track, double lat, double lon) {
		GPSCoordinates gps = new GPSCoordinates();
		gps.setGpsdate(new Date());
		gps.setGpslat(lat);
		gps.setGpslon(lon);
		gps.setGpsprovider("gps");
		gps.setGpsaccuracy(5.0);
		gps.setTrackId(track);
		// The stored coordinate is returned, so its id can be used as a track start or end point.
		return db.createGPSCoordinates(gps);
	}

	@Test
	public void aFixShowsTheOwnPositionWithItsCircle() {
		MapView map = (MapView) startTab(PhoneMapActivity.class).findViewById(R.id.mapview);
		fix(LocationManager.GPS_PROVIDER, 52.2297, 21.0122, 12);
		// A fix adds the shared MyConstants.flag overlay with a circle overlay beside it.
		assertTrue(map.getOverlays().contains(MyConstants.flag));
		OverlayItem item = MyConstants.flag.getItem(0);
		assertEquals(app.getString(R.string.map_mylocalization), item.getTitle());
		assertTrue(item.getSnippet().contains(app.getString(R.string.map_nodata)));
		// The snippet shows the accuracy, so 12 is written as "12.0 m.".
		assertTrue(item.getSnippet().contains("12.0 m."));
		// The latitude is stored in microdegrees: 52.2297 × 1e6 = 52229700.
		assertEquals(52229700, item.getPoint().getLatitudeE6());
		assertTrue(kinds(map).contains(CircleOverlay.class));
	}

	@Test
	public void aSelectedTrackShowsItsRouteAndEnds() {
		GPSDataSource db = db();
		GPSTracks track = new GPSTracks();
		track.settrackdistance(0.0);
		track.settrackstatus("Stop");
		track = db.createGPSTracks(track);
		track.settrackstartpoint(point(db, track.getId(), 50.0, 20.0).getId());
		track.settrackendpoint(point(db, track.getId(), 50.2, 20.4).getId());
		db.updateGPSTrack(track);
		MyConstants.SetIdSelectedTrack(app, track.getId());

		MapView map = (MapView) startTab(PhoneMapActivity.class).findViewById(R.id.mapview);
		List<Class<?>> kinds = kinds(map);
		assertTrue(kinds.contains(MyOverlay.class));
		// First to last AddItemizedOverlay index spans two entries, one marker each for the start
		// and end points.
		assertEquals(2, kinds.lastIndexOf(AddItemizedOverlay.class) - kinds.indexOf(AddItemizedOverlay.class) + 1);
		// The map is centred between the two points: (50.0 + 50.2) / 2 = 50.1 and (20.0 + 20.4) /
		// 2 = 20.2, in microdegrees.
		assertEquals(50100000, map.getMapCenter().getLatitudeE6());
		assertEquals(20200000, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void aSelectedFriendIsShownAndCentred() {
		Friends friend = friend("Ann", "ANN123", "Confirmed");
		db().updateFriendGPS("ANN123", 51.1, 17.03, 150, new Date());
		MyConstants.SetIdSelectedFriend(app, friend.getId());

		MapView map = (MapView) startTab(PhoneMapActivity.class).findViewById(R.id.mapview);
		CustomItemizedOverlay<?> shown = null;
		for (Overlay overlay : map.getOverlays()) {
			// The own-position flag is also a CustomItemizedOverlay, so it is skipped to keep the
			// friend's overlay.
			if (overlay instanceof CustomItemizedOverlay && overlay != MyConstants.flag) shown = (CustomItemizedOverlay<?>) overlay;
		}
		assertEquals("Ann", shown.getItem(0).getTitle());
		// With an accuracy of 150 stored, the friend's snippet carries the infoaccuracyNoGPS text.
		assertTrue(shown.getItem(0).getSnippet().contains(app.getString(R.string.infoaccuracyNoGPS)));
		assertTrue(kinds(map).contains(CircleOverlay.class));
		assertEquals(51100000, map.getMapCenter().getLatitudeE6());
		assertEquals(15, map.getZoomLevel());

		map.getController().animateTo(new GeoPoint(50000000, 20000000));
		fix(LocationManager.GPS_PROVIDER, 52.2297, 21.0122, 12);
		// While a friend is selected, a new own fix adds its marker but leaves the map centre
		// where it was moved.
		assertEquals(50000000, map.getMapCenter().getLatitudeE6());
	}

	@Test
	public void noInternetAndNoProviderAreReported() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The main screen is started and dialogs are cleared first, so only the map tab's dialog
		// is checked.
		startMain();
		ShadowAlertDialog.reset();
		startTab(PhoneMapActivity.class);
		assertEquals(app.getString(R.string.phone_errorinternetsubject), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// With both providers off, the tab shows the GPS error dialog instead.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ShadowAlertDialog.reset();
		startTab(PhoneMapActivity.class);
		assertEquals(app.getString(R.string.phone_errorgpssubject), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
