/*
 * On each broadcast it receives, reads whether the GPS location provider is enabled and stores
 * that flag in MyConstants for other code to check.
 */
package pl.bravilor.phonetracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import pl.bravilor.phonetracker.tmp.MyConstants;

public class GPSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager androidLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        MyConstants.setIS_GPS_AVAILABLE(androidLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

}
