/*
 * Checks the tracks tab: recording a track from service fixes, selecting a track, deleting tracks,
 * and the help dialog. The track helper stores a stopped track with a given distance. The tests
 * combine the record toggle, TestService fixes, list clicks and deletes, then read the tracks and
 * the MyConstants recording state.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.bravilor.phonetracker.activity.TracksActivity;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.location.GPSTracker;
import pl.bravilor.phonetracker.service.TestService;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class TracksActivityTest extends AppTestBase {

	private GPSTracks track(GPSDataSource db, double distance) {
		GPSTracks track = new GPSTracks();
		track.settrackdistance(distance);
		track.settrackstatus("Stop");
		// The created track is returned with its id, so tests can select it or compare it.
		return db.createGPSTracks(track);
	}

	@Test
	public void recordingStoresTheServiceFixesAndStopMeasuresTheTrack() {
		// GPSMinTime 0 lets each fix be stored, and SendToServer false keeps the backend out of
		// this test.
		prefs().edit().putString("GPSMinTime", "0").putBoolean("SendToServer", false).commit();
		TracksActivity tracks = startTab(TracksActivity.class);
		ToggleButton record = (ToggleButton) tracks.findViewById(R.id.toggleRecordTrack);
		record.performClick();
		long id = MyConstants.GetIdRecTrack(app);
		// Starting a recording stores its flag and a new track id above 0.
		assertTrue(MyConstants.GetStartRecordTrack(app) && id > 0);

		MyConstants.gpsTracker = new GPSTracker(app);
		Robolectric.buildService(TestService.class).create();
		fix(LocationManager.GPS_PROVIDER, 50.0, 20.0, 5);
		fix(LocationManager.GPS_PROVIDER, 50.01, 20.0, 5);
		// Both fixes are stored under the recording track's id.
		assertEquals(2, db().getAllGPSCoordinatesByTrack(id).size());

		record.performClick();
		GPSTracks track = db().getGPSTrackByID(id);
		assertEquals("Stop", track.gettrackstatus());
		// Stopping computes the length: 0.01 degree of latitude is about 1.11 km.
		assertEquals(1.11, track.gettrackdistance(), 0);
		// The start and end points are the two stored coordinates, and the second has the larger
		// id.
		assertTrue(track.gettrackstartpoint() > 0 && track.gettrackendpoint() > track.gettrackstartpoint());
		// After stopping, the recording track id is reset to 0.
		assertEquals(0, MyConstants.GetIdRecTrack(app));
		String row = ((ListView) tracks.findViewById(R.id.Tracklist)).getItemAtPosition(0).toString();
		assertTrue(row, row.contains(app.getString(R.string.track_distance) + " 1.11km"));
	}

	@Test
	public void aTrackWithNoFixIsRemovedOnStop() {
		TracksActivity tracks = startTab(TracksActivity.class);
		tracks.findViewById(R.id.toggleRecordTrack).performClick();
		// Stopping a recording that stored no fix deletes its track.
		tracks.findViewById(R.id.toggleRecordTrack).performClick();
		assertTrue(db().getAllGPSTracks().isEmpty());
	}

	@Test
	public void selectingColoursTheRowAndShowsTheMap() {
		GPSTracks first = track(db(), 2.5);
		TracksActivity tracks = startTab(TracksActivity.class);
		// Moving to tab 1 first lets the check below show that selecting switches back to tab 0.
		tabHost().setCurrentTab(1);
		ListView list = (ListView) tracks.findViewById(R.id.Tracklist);
		shadowOf(list).performItemClick(0);
		assertEquals(first.getId(), MyConstants.GetIdSelectedTrack(app));
		assertEquals(0, tabHost().getCurrentTab());
		View row = list.getAdapter().getView(0, null, list);
		// A selected row is drawn in listcolor.
		assertEquals(app.getResources().getColor(R.color.listcolor), ((ColorDrawable) row.getBackground()).getColor());

		// Clicking the selected row again clears the selection and the row's colour.
		shadowOf(list).performItemClick(0);
		assertEquals(0, MyConstants.GetIdSelectedTrack(app));
		assertEquals(0, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
	}

	@Test
	public void deleteFromTheContextMenuAndTheButton() {
		GPSDataSource db = db();
		GPSTracks older = track(db, 1);
		track(db, 2);
		TracksActivity tracks = startTab(TracksActivity.class);
		ListView list = (ListView) tracks.findViewById(R.id.Tracklist);
		// The menu info points at list position 0, since no real context menu was opened.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, 0, 0);
		tracks.onContextItemSelected(new RoboMenuItem(0) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		List<GPSTracks> left = db.getAllGPSTracks();
		assertEquals(1, left.size());
		// Position 0 held the track created last, so the older one is left.
		assertEquals(older.getId(), left.get(0).getId());

		ToggleButton record = (ToggleButton) tracks.findViewById(R.id.toggleRecordTrack);
		record.performClick();
		long recording = MyConstants.GetIdRecTrack(app);
		MyConstants.SetIdSelectedTrack(app, older.getId());
		tracks.DeleteClick(null);
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting a track that is not the one being recorded leaves the recording running.
		assertEquals(recording, MyConstants.GetIdRecTrack(app));
		assertTrue(record.isChecked());

		MyConstants.SetIdSelectedTrack(app, recording);
		tracks.DeleteClick(null);
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting the track being recorded removes it, stops the recording and unchecks the
		// toggle, leaving the list empty.
		assertTrue(db.getAllGPSTracks().isEmpty());
		assertFalse(MyConstants.GetStartRecordTrack(app) || record.isChecked());
		assertEquals(0, list.getCount());
	}

	@Test
	public void helpExplainsTheTracks() {
		TracksActivity tracks = startTab(TracksActivity.class);
		tracks.findViewById(R.id.HelpBTN).performClick();
		assertEquals(app.getString(R.string.track_help_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
