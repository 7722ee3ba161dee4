/*
 * Checks the statistics tab's totals over all stored tracks and its last-sync line. Three tracks
 * are stored before the tab starts; the activity is then rebuilt after a sync time is saved, so
 * the new value is read.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.bravilor.phonetracker.activity.StatsActivity;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class StatsActivityTest extends AppTestBase {

	private String text(StatsActivity stats, int id) {
		return ((TextView) stats.findViewById(id)).getText().toString();
	}

	@Test
	public void totalsOfTheTracksAndTheLastSync() {
		GPSDataSource db = db();
		// Each pair is {time in ms, distance in km}: 3600000 + 61000 + 0 = 3661000 ms, shown as
		// "0D 1h 1m 1s".
		double[][] tracks = { { 3600000, 1.234 }, { 61000, 2.0 }, { 0, -5 } };
		for (double[] t : tracks) {
			GPSTracks track = new GPSTracks();
			track.settracktime((long) t[0]);
			track.settrackdistance(t[1]);
			db.createGPSTracks(track);
		}
		StatsActivity stats = startTab(StatsActivity.class);
		assertEquals("0D 1h 1m 1s", text(stats, R.id.clockTXT));
		// The -5 km track does not count, so 1.234 + 2.0 = 3.234 is shown as "3.23km".
		assertEquals("3.23km", text(stats, R.id.distanceTXT));
		assertEquals(app.getString(R.string.stats_no_data), text(stats, R.id.lastsyncTXT));

		long sync = 1767323045000L;
		MyConstants.SetLastUpdate(app, sync);
		// A fresh activity is built because the sync time is read when the activity is set up.
		stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
		// The expected text uses the same pattern and default time zone as the shown line.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sync)), text(stats, R.id.lastsyncTXT));
	}
}
