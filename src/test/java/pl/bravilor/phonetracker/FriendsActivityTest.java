/*
 * Checks the friends tab: adding a friend, selecting one, marking one for deletion, and confirming
 * a waiting friend request. Each test works through the tab's buttons and dialogs and then reads
 * the friend or request rows from the database.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.bravilor.phonetracker.activity.FriendsActivity;
import pl.bravilor.phonetracker.database.FriendRequests;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class FriendsActivityTest extends AppTestBase {

	@Test
	public void addSelectAndDeleteAFriend() {
		FriendsActivity friends = startTab(FriendsActivity.class);
		friends.findViewById(R.id.AddBTN).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.friendname)).setText("Ann");
		((EditText) dialog.findViewById(R.id.idkey)).setText("ab12cd");
		// A friend added here starts as "New" with its key upper-cased, so "ab12cd" is stored as
		// "AB12CD".
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("New", db().getFriendsByKey("AB12CD").getFriendStatus());
		ListView list = (ListView) friends.findViewById(R.id.Friendslist);
		assertEquals(1, list.getCount());

		// Moving away from tab 0 first lets the assertion below show that a row click switches
		// back to tab 0.
		tabHost().setCurrentTab(4);
		shadowOf(list).performItemClick(0);
		assertEquals(db().getFriendsByKey("AB12CD").getId(), MyConstants.GetIdSelectedFriend(app));
		assertEquals(0, tabHost().getCurrentTab());

		friends.findViewById(R.id.DeleteBTN).performClick();
		// A confirmed delete only marks the row "ToDelete", and the service test in this document
		// shows a later sync removing it.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ToDelete", db().getFriendsByKey("AB12CD").getFriendStatus());
	}

	@Test
	public void confirmAcceptsAWaitingRequest() {
		GPSDataSource db = db();
		FriendRequests request = new FriendRequests();
		request.setFriendName("Bob");
		request.setFriendKey("BOB123");
		request.setFriendStatus("Waiting");
		// The same object is saved twice with a new key and status, giving one "Waiting" and one
		// "Confirmed" request.
		db.createFriendRequest(request);
		request.setFriendKey("OLD999");
		request.setFriendStatus("Confirmed");
		db.createFriendRequest(request);

		FriendsActivity friends = startTab(FriendsActivity.class);
		friends.findViewById(R.id.ConfirmBTN).performClick();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The confirm list holds only the waiting request, shown as "name - key".
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bob - BOB123", list.getAdapter().getItem(0).toString());
		list.clickOnItem(0);
		// Choosing the item and pressing the positive button changes that request to "Confirmed".
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Confirmed", db.getFriendRequestByFriendKey("BOB123").getFriendStatus());
	}
}
