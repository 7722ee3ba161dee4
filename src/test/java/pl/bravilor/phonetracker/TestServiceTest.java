/*
 * Drives TestService with fixes and the fake backend to check fix storage, send timing and the
 * friend and request exchanges. startService sets GPSMinTime to 0, creates the tracker and the
 * service, and sends a first fix; move sends each later fix 0.01 degree further north; sync sends
 * a fix and waits until the service has processed the backend's answer. The order matters:
 * startService comes before any move or sync.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.bravilor.phonetracker.database.FriendRequests;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.location.GPSTracker;
import pl.bravilor.phonetracker.service.TestService;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class TestServiceTest extends AppTestBase {

	/**
	 * The latitude of the last fix, raised by move; it starts at 50.
	 */
	private double lat = 50;

	/** The service with GPSMinTime 0; its first fix sets the time of the first send. */
	private void startService() {
		prefs().edit().putString("GPSMinTime", "0").commit();
		MyConstants.gpsTracker = new GPSTracker(app);
		Robolectric.buildService(TestService.class).create();
		// This first fix, with accuracy 500, is never stored in the tests below, but it starts the
		// send timing.
		move(500);
	}

	/** A fix further than GPSMinDistance from the last one. */
	private void move(float accuracy) {
		// 0.01 degree of latitude is about 1.11 km, far enough to count as a move.
		lat += 0.01;
		fix(LocationManager.GPS_PROVIDER, lat, 20.0, accuracy);
	}

	/** A fix that the service sends to the backend, with the answer processed. */
	private void sync() throws Exception {
		final long before = MyConstants.GetLastUpdate(app);
		// The short sleep lets the next saved time be strictly greater than before, so the wait
		// cannot pass on the old value.
		Thread.sleep(5);
		move(30);
		// Fixes are sent with accuracy 30, and the wait ends only when GetLastUpdate has risen.
		waitFor(() -> MyConstants.GetLastUpdate(app) > before);
	}

	@Test
	public void fixesAreStoredWithinTheAccuracyAndNotBeforeGPSMinTime() {
		prefs().edit().putBoolean("SendToServer", false).commit();
		MyConstants.SetStartRecordTrack(app, true);
		MyConstants.SetIdRecTrack(app, 7);
		startService();
		// The start-up fix with accuracy 500 is not stored, while the fix with accuracy 200 below
		// is stored under recording track 7.
		assertTrue(db().getAllGPSCoordinates().isEmpty());
		move(200);
		assertEquals(7, db().getAllGPSCoordinates().get(0).getTrackId());

		prefs().edit().putString("GPSMinTime", "30").commit();
		// Once GPSMinTime is 30 s, a fix right after the last one is dropped, so the count stays
		// at 1.
		move(5);
		assertEquals(1, db().getAllGPSCoordinates().size());
	}

	@Test
	public void theServerIsAskedOnlyWithSendingOnAndAfterNextUpdateTime() throws Exception {
		prefs().edit().putBoolean("SendToServer", false).commit();
		startService();
		Thread.sleep(300);
		move(5);
		// With sending off, no fix updates the last-update time, which stays 0.
		assertEquals(0, MyConstants.GetLastUpdate(app));

		prefs().edit().putBoolean("SendToServer", true).commit();
		// The backend tells the service to send again only after 30 s.
		backend.nextUpdateSeconds = 30;
		move(5);
		sync();
		long sent = MyConstants.GetLastUpdate(app);
		Thread.sleep(300);
		move(5);
		Thread.sleep(300);
		move(5);
		// Both later fixes come well within the 30 s, so neither is sent and the time stays at
		// sent.
		assertEquals(sent, MyConstants.GetLastUpdate(app));
	}

	@Test
	public void aFriendIsAskedConfirmedFollowedAndDeleted() throws Exception {
		prefs().edit().putString("UserName", "Alice").commit();
		String bob = shortID("bob-phone");
		String bobUpdate = "<operation type=\"updateLocation\" userID=\"bob-phone\" lat=\"52.5\" lng=\"13.4\" gpsAccuracy=\"8.0\" gpsTime=\"2026-01-02_03:04:05\"/>";
		send(bobUpdate);
		GPSDataSource db = db();
		// Bob's row starts as "New", and the first sync makes it "Waiting", which means the
		// request has reached the backend.
		friend("Bob", bob, "New");

		startService();
		sync();
		assertEquals("Waiting", db.getFriendsByKey(bob).getFriendStatus());
		String alice = ownShortID();
		// Bob's next update answer carries Alice's confirmation request, with her short ID and
		// user name.
		String answer = send(bobUpdate);
		assertTrue(answer, answer.contains("type=\"requestFriendConfirmation\"") && answer.contains("friendID=\"" + alice + "\"")
				&& answer.contains("userName=\"Alice\""));
		send("<operation type=\"friendConfirmation\" userID=\"bob-phone\" friendID=\"" + alice + "\" friendStatus=\"Confirmed\"/>");

		sync();
		assertEquals("Confirmed", db.getFriendsByKey(bob).getFriendStatus());
		// Once the friend is confirmed, a further sync copies Bob's last sent position into the
		// row.
		sync();
		Friends followed = db.getFriendsByKey(bob);
		assertEquals(13.4, followed.getFriendLon(), 0);
		assertEquals(1767323045000L, followed.getFriendPosDate().getTime());

		db.updateFriendStatus(bob, "ToDelete");
		sync();
		// A sync after "ToDelete" removes the row, and the backend then reports the friendship as
		// "Deleted" to Bob.
		assertNull(db.getFriendsByKey(bob));
		assertTrue(send(bobUpdate.replace("updateLocation", "getFriendLocation").replace("/>", " friendID=\"" + alice + "\"/>"))
				.contains("friendStatus=\"Deleted\""));
	}

	@Test
	public void anAskingUsersRequestIsKeptOnceConfirmedAndDropped() throws Exception {
		startService();
		sync();
		String alice = ownShortID();
		String carol = shortID("carol-phone");
		send("<operation type=\"addNewFriend\" userID=\"carol-phone\" userName=\"Carol\" friendID=\"" + alice + "\" friendName=\"Alice\"/>");
		sync();
		// Two syncs still leave only one waiting request for Carol.
		sync();
		GPSDataSource db = db();
		assertEquals(1, db.getFriendRequestsByStatus("Waiting").size());
		FriendRequests request = db.getFriendRequestByFriendKey(carol);
		assertEquals("Carol", request.getFriendName());

		db.updateFriendRequestStatus(carol, "Confirmed");
		sync();
		// A sync after confirming the request locally removes it, and the backend then reports
		// "Confirmed" to Carol.
		assertNull(db.getFriendRequestByFriendKey(carol));
		assertTrue(send("<operation type=\"friendStatusRequest\" userID=\"carol-phone\" friendID=\"" + alice + "\"/>")
				.contains("friendStatus=\"Confirmed\""));
	}
}
