package pl.bravilor.phonetracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import pl.bravilor.phonetracker.activity.MainTabLayoutActivity;
import pl.bravilor.phonetracker.activity.PhoneMapActivity;

/**
 * The start: launches the app with Robolectric as its host, against the backend stand-in on this
 * machine, and prints what the main screen shows. Only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The port comes from the backend.port system property.
		BackendServer backend = BackendServer.start(Integer.getInteger("backend.port"));
		try {
			// Create, start and resume as at a real launch, so onResume has run before anything is
			// read.
			ActivityController<MainTabLayoutActivity> main = Robolectric.buildActivity(MainTabLayoutActivity.class).create().start().resume();
			MainTabLayoutActivity activity = main.get();
			// The first tab's activity, run as its TabHost runs it.
			ActivityController<PhoneMapActivity> map = Robolectric.buildActivity(PhoneMapActivity.class);
			// The parent is set before setup so the tab's getParent gives the main activity during
			// its creation.
			shadowOf(map.get()).setParent(activity);
			map.setup();

			StringBuilder labels = new StringBuilder();
			for (String tag : new String[] { "Map", "Tracks", "Friends", "Stats", "Requests" }) {
				labels.append(" | ").append(shadowOf(shadowOf(activity.getTabHost()).getSpecByTag(tag)).getIndicatorLabel());
			}
			System.out.println("Tabs:" + labels);
			TextView key = (TextView) activity.findViewById(R.id.keyTXT);
			System.out.println("Id label: " + key.getText());
			System.out.println("Network: " + ((ToggleButton) activity.findViewById(R.id.toggleButtonNetwork)).isChecked()
					+ ", GPS: " + ((ToggleButton) activity.findViewById(R.id.toggleButtonGPS)).isChecked());
			// Null when no dialog was shown.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
			}

			// The short id comes back from the backend on a background thread; the label is
			// checked again five seconds after the activity resumed.
			for (int i = 0; i < 100 && activity.getSharedPreferences("PREF_SHORT_ID", Context.MODE_PRIVATE).getString("PREF_SHORT_ID", null) == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// idleFor moves Robolectric's clock, not real time, so work posted with delays of up
			// to five seconds runs now.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			System.out.println("Id label: " + key.getText());
		} finally {
			// Stopped in finally so the port is freed even when a step throws.
			backend.stop();
		}
	}
}
