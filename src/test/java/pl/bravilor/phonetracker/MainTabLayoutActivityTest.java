/*
 * Checks the main tab screen: its first start, the shown ID, service start-up, the status toggles,
 * alarm rescheduling and the options menu. The alarm helper reads the next scheduled alarm from
 * Robolectric's AlarmManager shadow, so the tests can see which receiver the app targets and when
 * it fires.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.bravilor.phonetracker.activity.PreferencesActivity;
import pl.bravilor.phonetracker.receiver.MyStartServiceReceiver;
import pl.bravilor.phonetracker.service.TestService;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class MainTabLayoutActivityTest extends AppTestBase {

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		// This returns the alarm due next, which is the one the app set most recently in these
		// tests.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	@Test
	public void startShowsTabsInfoOnceAndTheShortId() throws Exception {
		startMain();
		// The "Requests" tab is labelled with the friends_confirm string.
		assertEquals(app.getString(R.string.friends_confirm),
				shadowOf(shadowOf(main.getTabHost()).getSpecByTag("Requests")).getIndicatorLabel());
		// The info dialog opens on the first start, and the restart below checks that it does not
		// open again.
		assertEquals(app.getString(R.string.phone_infosubject), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
		TextView key = (TextView) main.findViewById(R.id.keyTXT);
		String uuid = key.getText().toString();
		// Until a short ID is known, the key field shows the full installation id.
		assertEquals(uuid, MyConstants.id(app));

		ownShortID();
		// The ID field is updated asynchronously, so the looper is advanced five seconds before
		// checking "Your ID: " followed by six upper-case letters or digits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(key.getText().toString().matches("Your ID: [A-Z0-9]{6}"));
		// By default the app sets an alarm aimed at MyStartServiceReceiver and starts no service
		// directly.
		assertEquals(MyStartServiceReceiver.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		ShadowAlertDialog.reset();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A second start keeps the same installation id and shows the same key text.
		assertEquals(uuid, MyConstants.id(app));
		assertEquals(key.getText(), ((TextView) main.findViewById(R.id.keyTXT)).getText());
	}

	@Test
	public void runServiceStartsTheService() {
		// With RunService on, starting the main screen starts TestService at once.
		prefs().edit().putBoolean("RunService", true).commit();
		startMain();
		assertEquals(TestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void togglesFollowTheStateAndTheBannerStaysHidden() {
		startMain();
		// Changing the MyConstants flags updates the toggles immediately, with no receiver
		// involved.
		MyConstants.setIS_GPS_AVAILABLE(false);
		MyConstants.setIS_NETWORK_AVAILABLE(true);
		assertFalse(((ToggleButton) main.findViewById(R.id.toggleButtonGPS)).isChecked());
		assertTrue(((ToggleButton) main.findViewById(R.id.toggleButtonNetwork)).isChecked());
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void preferenceChangeSetsTheAlarmAgain() {
		startMain();
		long before = System.currentTimeMillis();
		prefs().edit().putString("GPSMinTime", "600").commit();
		// GPSMinTime is read as seconds: "600" puts the alarm about 600000 ms ahead, with one
		// second of slack for elapsed time.
		long due = alarm().triggerAtTime - before;
		assertTrue(due >= 599000 && due <= 601000);
	}

	@Test
	public void menuOpensSettingsAndInfo() {
		startMain();
		ShadowAlertDialog.reset();
		shadowOf(main).clickMenuItem(R.id.menu_info);
		assertEquals(app.getString(R.string.phone_infosubject), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		// Each listed preference key must be present on the settings screen.
		for (String key : new String[] { "UserName", "GPSAccuracy", "GPSMinTime", "GPSMinDistance", "autoRefresh", "SendToServer", "RunService", "StopListenerAfterUpdate" }) {
			assertNotNull(key, screen.findPreference(key));
		}
	}
}
