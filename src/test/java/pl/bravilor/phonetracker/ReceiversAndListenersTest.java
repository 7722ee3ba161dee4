/*
 * Checks the alarm receiver, the GPS provider receiver, and GPSTracker's listener handling. The
 * ring helper fires the latest alarm as AlarmManager would, and the tracker helper builds a
 * GPSTracker whose callback records each reported location in the heard list, so tests can count
 * how many fixes got through.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.bravilor.phonetracker.location.GPSTracker;
import pl.bravilor.phonetracker.service.TestService;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class ReceiversAndListenersTest extends AppTestBase {

	/**
	 * The callback adds each location it receives here, so its size is the number of fixes
	 * delivered.
	 */
	private final List<Location> heard = new ArrayList<Location>();

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Fires the alarm that MyConstants.setAlarm set last, as AlarmManager would; fails when none is set. */
	private void ring() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
		// Cancelling first means the next getNextScheduledAlarm finds only an alarm set again by
		// the receiver, so a second ring proves rescheduling.
		alarmManager().cancel(alarm.operation);
		alarm.operation.send();
		// The broadcast runs on the main looper, so the looper must be idled before its effects
		// can be checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private GPSTracker tracker() {
		GPSTracker tracker = new GPSTracker(app);
		tracker.setOnMyLocationChanged(new GPSTracker.OnMyLocationChangedListener() {
			public void onMyLocationChanged(Location location) {
				heard.add(location);
			}
		});
		return tracker;
	}

	@Test
	public void theAlarmStartsTheServiceAndIsSetAgain() throws Exception {
		MyConstants.setAlarm(app);
		ring();
		assertEquals(TestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The alarm starts TestService and leaves a GPSTracker in MyConstants.gpsTracker.
		assertNotNull(MyConstants.gpsTracker);

		prefs().edit().putBoolean("SendToServer", false).commit();
		ring();
		// With sending off and no recording, the alarm starts no service, but switching recording
		// on makes it start again.
		assertNull(shadowOf(app).getNextStartedService());
		MyConstants.SetStartRecordTrack(app, true);
		ring();
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void gpsReceiverSwitchesTheToggle() {
		startMain();
		ToggleButton gps = (ToggleButton) main.findViewById(R.id.toggleButtonGPS);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The provider change reaches the toggle only once the main looper runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(gps.isChecked());
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gps.isChecked());
	}

	@Test
	public void stopListenerAfterUpdateStopsUntilTheNextGetLocation() {
		prefs().edit().putBoolean("StopListenerAfterUpdate", true).commit();
		GPSTracker tracker = tracker();
		fix(LocationManager.GPS_PROVIDER, 50.0, 20.0, 5);
		fix(LocationManager.GPS_PROVIDER, 51.0, 20.0, 5);
		// With StopListenerAfterUpdate on, updates stop after the first fix, so the second fix is
		// not heard.
		assertEquals(1, heard.size());
		// getLocation registers for updates again, so the third fix is heard.
		tracker.getLocation();
		fix(LocationManager.GPS_PROVIDER, 52.0, 20.0, 5);
		assertEquals(2, heard.size());
	}

	@Test
	public void aDisabledProviderStopsItsUpdates() {
		GPSTracker tracker = tracker();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Turning the provider back on does not restore updates, so the fix below goes unheard
		// until getLocation is called.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		fix(LocationManager.GPS_PROVIDER, 50.0, 20.0, 5);
		assertTrue(heard.isEmpty());
		tracker.getLocation();
		fix(LocationManager.GPS_PROVIDER, 51.0, 20.0, 5);
		assertEquals(1, heard.size());
	}
}
