/*
 * Receives GPS provider fixes, passes each one to every registered OnMyLocationChangedListener,
 * then logs the fix with its time in GMT. The listener list belongs to the caller and is stored as
 * given, so listeners that the caller adds later still receive fixes. When the
 * "StopListenerAfterUpdate" preference is on, the listener unregisters itself after one fix. A
 * disabled provider always unregisters it.
 */
package pl.bravilor.phonetracker.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import pl.bravilor.phonetracker.log4j.ConfigureLog4J;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class GPSListener implements LocationListener {
	ArrayList<GPSTracker.OnMyLocationChangedListener> OnMyLocationChangedListeners;
	LocationManager locationManager;
	Context context;

	Logger log;

	GPSListener(ArrayList<GPSTracker.OnMyLocationChangedListener> gpslist,
			LocationManager locationManager, Context context) {
		this.OnMyLocationChangedListeners = gpslist;
		this.locationManager = locationManager;
		this.context = context;
		// Log4j is configured before a logger is requested, so the logger picks up that
		// configuration.
		ConfigureLog4J.configure();
		log = Logger.getLogger(GPSListener.class);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("GPS", "GPSListener.onLocationChanged");
		for (GPSTracker.OnMyLocationChangedListener item : OnMyLocationChangedListeners) {
			item.onMyLocationChanged(location);
		}
		String gpsDateAndTime;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting in GMT keeps the logged fix times the same whatever the device's time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

		gpsDateAndTime = sdf.format(location.getTime());

		String msg = "Provider: " + location.getProvider() + ";Accuracy: "
				+ location.getAccuracy() + ";GPSTime: " + gpsDateAndTime
				+ ";Lat: " + location.getLatitude() + ";Lon: "
				+ location.getLongitude() + ";Alt: " + location.getAltitude()
				+ ";Speed: " + location.getSpeed() + ";Bearing: "
				+ location.getBearing();

		MyConstants.logMessage("GPS", msg, true);

		// When the preference is missing, it reads as false and updates keep flowing.
		Boolean stopListenerAfterUpdate = PreferenceManager
				.getDefaultSharedPreferences(this.context).getBoolean(
						"StopListenerAfterUpdate", false);

		if (stopListenerAfterUpdate) {
			msg = "[GPSListener]StopListenerAfterUpdate==true canceling updates until next run.";
			MyConstants.logMessage("GPS", msg, true);
			// Removes only this listener, so other listeners on the same LocationManager keep
			// running.
			locationManager.removeUpdates(this);
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("GPS", "GPSListener.onProviderDisabled [" + provider + "]");
		// Unregisters this listener, so a provider that is enabled again sends nothing here until
		// the listener is registered again.
		this.locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("GPS", "GPSListener.onProviderEnabled [" + provider + "]");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
