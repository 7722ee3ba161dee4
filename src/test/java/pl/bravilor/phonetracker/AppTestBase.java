/*
 * Base for Robolectric tests. Before each test it starts the local backend server on first use and
 * resets MyConstants' statics, including the private short-id flag. It also points Friends and
 * GPSTracks at the test application. Helpers start the main activity and its tab activities, press
 * dialog buttons, read preferences and the database, and simulate location fixes. They can also
 * send requests as another installation. Waiting is done by sleeping and idling the main looper,
 * where the app's HTTP answers are delivered.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import pl.bravilor.phonetracker.activity.MainTabLayoutActivity;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.server.OnHttpGetCompletedListener;
import pl.bravilor.phonetracker.server.networkCommunication;
import pl.bravilor.phonetracker.tmp.MyConstants;

/** Runs each test on a fresh app, with the backend stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so the server started by the first test is reused by later ones; its port comes from
	 * the system property backend.port.
	 */
	protected static BackendServer backend;
	protected Application app;
	protected MainTabLayoutActivity main;

	@Before
	public void resetApp() throws Exception {
		if (backend == null) backend = BackendServer.start(Integer.getInteger("backend.port"));
		// Reset to 0 so that a value set by an earlier test does not carry over.
		backend.nextUpdateSeconds = 0;
		app = RuntimeEnvironment.getApplication();
		// Statics survive from one test to the next in the same JVM, so each is put back to its
		// starting value.
		MyConstants.gpsTracker = null;
		MyConstants.applicationListenerRegistered = false;
		MyConstants.serviceListenerRegistered = false;
		MyConstants.isStartPointSet = false;
		MyConstants.flag = null;
		MyConstants.myLocation = null;
		MyConstants.setOnConstantChangeListener(null);
		// Runs after the listener is cleared, so setting the flag calls no listener left by an
		// earlier test.
		MyConstants.setIS_NETWORK_AVAILABLE(true);
		// Done by reflection because the field is private; a test that ended before its short-id
		// answer came would leave it true, and id would never ask again.
		Field waiting = MyConstants.class.getDeclaredField("isWaitingForShortID");
		waiting.setAccessible(true);
		waiting.set(null, false);
		// Friends.ctx and GPSTracks.ctx are static and are pointed at this test's application.
		Friends.ctx = app;
		GPSTracks.ctx = app;
	}

	protected MainTabLayoutActivity startMain() {
		// setup runs the activity through create, start, post-create, resume and visible.
		main = Robolectric.buildActivity(MainTabLayoutActivity.class).setup().get();
		return main;
	}

	/** A tab's activity, run as the TabHost of main runs it. */
	protected <T extends Activity> T startTab(Class<T> tab) {
		if (main == null) startMain();
		ActivityController<T> controller = Robolectric.buildActivity(tab);
		// Makes getParent() return main, as it would for an activity run inside the TabHost.
		shadowOf(controller.get()).setParent(main);
		return controller.setup().get();
	}

	/** The layout's TabHost, the one that the tabs' activities switch. */
	protected TabHost tabHost() {
		return (TabHost) main.findViewById(android.R.id.tabhost);
	}

	/** Presses a button of the dialog showing last; its listener runs on the main looper. */
	protected void press(int button) {
		// Expects a dialog to have been shown; with none, getLatestAlertDialog gives null and this
		// call throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the click's posted work before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected GPSDataSource db() {
		GPSDataSource datasource = new GPSDataSource(app);
		// Each call opens a new data source, and this method does not close it.
		datasource.open();
		return datasource;
	}

	/** A friend stored as the tabs store one. */
	protected Friends friend(String name, String key, String status) {
		Friends friend = new Friends();
		friend.setFriendName(name);
		friend.setFriendKey(key);
		friend.setFriendStatus(status);
		friend.setFriendPosDate(new Date());
		return db().createFriends(friend);
	}

	/** Waits for the short id that the backend gives this installation. */
	protected String ownShortID() throws Exception {
		// Waits up to about ten seconds for the answer to the request that MyConstants.id sends.
		waitFor(() -> app.getSharedPreferences("PREF_SHORT_ID", Context.MODE_PRIVATE).getString("PREF_SHORT_ID", null) != null);
		return app.getSharedPreferences("PREF_SHORT_ID", Context.MODE_PRIVATE).getString("PREF_SHORT_ID", null);
	}

	protected LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	protected void fix(String provider, double lat, double lon, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// Delivers the fix to the listeners registered with the LocationManager; the idle then
		// runs their callbacks.
		shadowOf(locationManager()).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the app's HTTP answers arrive on it. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Tries up to 400 times with 25 ms sleeps, about ten seconds plus idle time; if the
		// condition still fails, assertTrue fails the test.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** Sends a request as another installation would, and gives the decrypted answer. */
	protected String send(String operations) throws Exception {
		// A one-element array, so that the anonymous listener can set the answer.
		final String[] answer = new String[1];
		networkCommunication.sendPostRequestToServer("<request>" + operations + "</request>", new OnHttpGetCompletedListener() {
			public void OnHttpGetCompleted(String result, int responseCode) {
				// A null result from decryptResponse leaves the slot empty, so the wait below
				// fails.
				answer[0] = networkCommunication.decryptResponse(result);
			}
		});
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/** Another installation's short id. */
	protected String shortID(String installation) throws Exception {
		// (?s) lets . match newlines, and the whole answer is replaced by the word after
		// shortID=". For example, an answer with shortID="AB12CD" gives AB12CD. If there is no
		// match, the whole answer comes back unchanged.
		return send("<operation type=\"getShortID\" ID=\"" + installation + "\"/>").replaceAll("(?s).*shortID=\"(\\w+)\".*", "$1");
	}
}
