/*
 * Handles fixes from the network location provider in the same way as the GPS listener. Each fix
 * goes first to every listener in the caller's shared list, and is then logged with its timestamp
 * formatted in GMT. When the "StopListenerAfterUpdate" preference is on, the listener removes
 * itself after one fix, until it is registered again. Unlike the GPS listener, it stays registered
 * when its provider is disabled.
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

public class NetworkListener implements LocationListener {
	/**
	 * Same list object the caller passed in, not a copy, so the caller controls who is notified.
	 */
	ArrayList<GPSTracker.OnMyLocationChangedListener> OnMyLocationChangedListeners;
	LocationManager locationManager;
	Context context;
	Logger log;

	NetworkListener(ArrayList<GPSTracker.OnMyLocationChangedListener> gpslist,
			LocationManager locationManager, Context context) {
		this.OnMyLocationChangedListeners = gpslist;
		this.locationManager = locationManager;
		this.context = context;
		ConfigureLog4J.configure();
		log = Logger.getLogger(NetworkListener.class);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("GPS", "NetworkListener.onLocationChanged");
		for (GPSTracker.OnMyLocationChangedListener item : OnMyLocationChangedListeners) {
			item.onMyLocationChanged(location);
		}

		String gpsDateAndTime;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The GMT zone makes the logged time independent of the device's local time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

		gpsDateAndTime = sdf.format(location.getTime());

		String msg = "Provider: " + location.getProvider() + ";Accuracy: "
				+ location.getAccuracy() + ";GPSTime: " + gpsDateAndTime
				+ ";Lat: " + location.getLatitude() + ";Lon: "
				+ location.getLongitude() + ";Alt: " + location.getAltitude()
				+ ";Speed: " + location.getSpeed() + ";Bearing: "
				+ location.getBearing();
		MyConstants.logMessage("GPS", msg, true);
		// A missing preference counts as false, so by default the listener keeps receiving
		// updates.
		Boolean stopListenerAfterUpdate = PreferenceManager
				.getDefaultSharedPreferences(this.context).getBoolean(
						"StopListenerAfterUpdate", false);

		if (stopListenerAfterUpdate) {
			msg = "[NetworkListener]StopListenerAfterUpdate==true canceling updates until next run.";
			MyConstants.logMessage("GPS", msg, true);
			locationManager.removeUpdates(this);
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only logs, so the listener stays registered while its provider is off.
		Log.d("GPS", "NetworkListener.onProviderDisabled [" + provider + "]");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("GPS", "NetworkListener.onProviderEnabled [" + provider + "]");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
