/*
 * On each broadcast, creates the shared GPSTracker if none exists yet, starts TestService when
 * sending to the server or track recording is on, and then sets the next alarm through
 * MyConstants. The alarm is set even when the service is not started.
 */
package pl.bravilor.phonetracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.bravilor.phonetracker.location.GPSTracker;
import pl.bravilor.phonetracker.service.TestService;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class MyStartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences_data = PreferenceManager.getDefaultSharedPreferences(context);

        // If the preference has never been saved, sending to the server counts as enabled.
        Boolean sendUpdateToServer = preferences_data.getBoolean("SendToServer", true);
        Boolean isRecordingTrack = MyConstants.GetStartRecordTrack(context);
        // The tracker is kept in a static field, so it is created at most once while the process
        // lives.
        if (MyConstants.gpsTracker == null) MyConstants.gpsTracker = new GPSTracker(context);

        if(sendUpdateToServer || isRecordingTrack) {
            Intent myIntent = new Intent(context, TestService.class);
            context.startService(myIntent);
        }
        MyConstants.setAlarm(context);

    }
}
