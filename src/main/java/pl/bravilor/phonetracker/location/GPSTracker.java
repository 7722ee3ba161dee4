/*
 * Asks the network and GPS providers for location updates through two listener objects and keeps
 * the last known fix for the latitude and longitude getters. Both listeners are built over the
 * same callback list that setOnMyLocationChanged and removeOnMyLocationChanged edit. The
 * constructor calls getLocation at once, so updates start as soon as the tracker exists. After
 * stopUsingGPS, updates resume only when getLocation is called again.
 */
package pl.bravilor.phonetracker.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;

import pl.bravilor.phonetracker.R;

/**
 * Listens to the GPS and network providers and hands each fix to every registered
 * OnMyLocationChangedListener. One instance is shared through MyConstants.gpsTracker.
 */
public class GPSTracker {
	public interface OnMyLocationChangedListener {
		void onMyLocationChanged(Location location);
	}

	private final Context mContext;
	private final LocationManager locationManager;
	private final ArrayList<OnMyLocationChangedListener> OnMyLocationChangedListeners = new ArrayList<OnMyLocationChangedListener>();
	private final GPSListener gpsListener;
	private final NetworkListener networkListener;
	private Location location;

	public GPSTracker(Context context) {
		// Keeps the application context rather than the caller's, since the tracker can outlive
		// the activity that made it.
		mContext = context.getApplicationContext();
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		gpsListener = new GPSListener(OnMyLocationChangedListeners, locationManager, mContext);
		networkListener = new NetworkListener(OnMyLocationChangedListeners, locationManager, mContext);
		getLocation();
	}

	/**
	 * Registers the listeners again with each enabled provider, since they drop themselves when a
	 * provider goes off or after one fix with StopListenerAfterUpdate, and returns the last known
	 * fix: GPS first, else network, else null.
	 */
	public Location getLocation() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// GPSMinTime is stored as a string of seconds, so the default "30" becomes 30000 ms; a
		// value that is not a whole number makes parseLong throw.
		long minTime = Long.parseLong(sharedPrefs.getString("GPSMinTime", "30")) * 1000;
		// The minimum distance in metres between updates: the default "10" gives 10.0.
		float minDistance = Float.parseFloat(sharedPrefs.getString("GPSMinDistance", "10"));

		Location gpsLocation = null;
		Location networkLocation = null;
		// A provider is asked for updates and read only while it is enabled, so a disabled
		// provider leaves its fix null.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkListener);
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);
			gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		// GPS wins whenever it has any last fix, even one older than the network's; with neither,
		// location becomes null and the getters return 0.
		location = gpsLocation != null ? gpsLocation : networkLocation;
		return location;
	}

	public boolean canGetLocation() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public double getLatitude() {
		// Gives 0 until getLocation has found a fix.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public void stopUsingGPS() {
		// Only stops the providers' updates; the registered callbacks stay in the list.
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);
	}

	public void setOnMyLocationChanged(OnMyLocationChangedListener listener) {
		OnMyLocationChangedListeners.add(listener);
	}

	public void removeOnMyLocationChanged(OnMyLocationChangedListener listener) {
		OnMyLocationChangedListeners.remove(listener);
	}

	public int getLocationListenersCount() {
		return OnMyLocationChangedListeners.size();
	}

	/** Offers the system's location settings when GPS is off. */
	public void showSettingsAlert(final Context context) {
		// Built on the passed context, not mContext, because a dialog needs an activity's window.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(context.getString(R.string.gps_settings));
		alertDialog.setMessage(context.getString(R.string.gps_settings_msg));
		alertDialog.setPositiveButton(context.getString(R.string.settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
}
