/*
 * Checks the friend-finder tab: adding friends through its dialog, selecting and deleting them,
 * and looking up a friend's position. The add helper drives the add dialog, and the find helper
 * selects a friend and presses Find. Each lookup test starts the tab, runs a lookup and then
 * inspects the database, toasts, the latest alert dialog or the current tab.
 */
package pl.bravilor.phonetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.bravilor.phonetracker.activity.FindFriendsActivity;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class FindFriendsActivityTest extends AppTestBase {

	private void add(FindFriendsActivity find, String name, String key) {
		// The click opens the dialog whose fields are filled next, so getLatestAlertDialog must be
		// read after it.
		find.findViewById(R.id.AddFriendBTN).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.friendname)).setText(name);
		((EditText) dialog.findViewById(R.id.idkey)).setText(key);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Selects a friend with this key on the tab and presses Find. */
	private FindFriendsActivity find(String key) throws Exception {
		// The friend is created with status "Find" and made the selected one before the tab
		// starts, so Find looks up this key.
		MyConstants.SetIdSelectedFriend(app, friend("Bob", key, "Find").getId());
		final FindFriendsActivity find = startTab(FindFriendsActivity.class);
		// Clearing earlier dialogs lets callers read getLatestAlertDialog as the one the lookup
		// produced, or null when it produced none.
		ShadowAlertDialog.reset();
		find.findViewById(R.id.FindBTN).performClick();
		// The test takes the button being enabled again as the end of the lookup, and the progress
		// view must then be hidden.
		waitFor(() -> find.findViewById(R.id.FindBTN).isEnabled());
		assertEquals(View.GONE, find.findViewById(R.id.linlaProgress).getVisibility());
		return find;
	}

	@Test
	public void addChecksTheFieldsAndKeepsAtMostThreeFriends() {
		FindFriendsActivity find = startTab(FindFriendsActivity.class);
		// A name of only a space is rejected like an empty one; the next call does the same for
		// the key.
		add(find, " ", "abc123");
		assertEquals(app.getString(R.string.friends_entername), ShadowToast.getTextOfLatestToast());
		add(find, "Ann", " ");
		assertEquals(app.getString(R.string.friends_enterkey), ShadowToast.getTextOfLatestToast());
		add(find, "Ann", "abc123");
		List<Friends> friends = db().getAllFriends();
		assertEquals(1, friends.size());
		// The key typed as "abc123" is stored upper-cased.
		assertEquals("ABC123", friends.get(0).getFriendKey());
		assertEquals("Find", friends.get(0).getFriendStatus());
		// A new friend gets the placeholder position date built here, and its list row shows the
		// no-data text.
		assertEquals(new GregorianCalendar(2000, 0, 1).getTime(), friends.get(0).getFriendPosDate());
		assertTrue(((ListView) find.findViewById(R.id.FindFriendslist)).getItemAtPosition(0).toString().contains(app.getString(R.string.find_nodata)));

		add(find, "Bob", "B");
		add(find, "Cid", "C");
		// The reset makes the null check below prove that the fourth click opened no dialog.
		ShadowAlertDialog.reset();
		find.findViewById(R.id.AddFriendBTN).performClick();
		// With three friends stored, Add only shows the limit toast and the count stays at three.
		assertEquals(app.getString(R.string.find_frlimit), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, db().getAllFriends().size());
	}

	@Test
	public void selectThenDelete() {
		FindFriendsActivity find = startTab(FindFriendsActivity.class);
		add(find, "Ann", "A1");
		// A row click stores that friend's id as the selected friend.
		shadowOf((ListView) find.findViewById(R.id.FindFriendslist)).performItemClick(0);
		assertEquals(db().getFriendsByKey("A1").getId(), MyConstants.GetIdSelectedFriend(app));
		find.findViewById(R.id.DeleteFriendBTN).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// On this tab a confirmed delete removes the row outright.
		assertTrue(db().getAllFriends().isEmpty());
	}

	@Test
	public void findStoresThePositionAndShowsTheMap() throws Exception {
		// The fake backend receives a location for this installation, so the short ID names a user
		// with a known position.
		String bob = shortID("bob-installation");
		send("<operation type=\"updateLocation\" userID=\"bob-installation\" lat=\"52.5\" lng=\"13.4\" gpsAccuracy=\"8.0\" gpsTime=\"2026-01-02_03:04:05\"/>");
		startMain();
		tabHost().setCurrentTab(2);
		// After a successful lookup the stored position matches the sent update, and the app
		// switches to tab 0.
		find(bob);
		Friends friend = db().getFriendsByKey(bob);
		assertEquals(52.5, friend.getFriendLat(), 0);
		assertEquals(8.0, friend.getFriendAccuracy(), 0);
		assertEquals(1767323045000L, friend.getFriendPosDate().getTime());
		assertEquals(0, tabHost().getCurrentTab());
	}

	@Test
	public void findReportsNoUserNoPositionAndNoNetwork() throws Exception {
		// Any key the backend does not know gives the no-user alert with the shieldblock icon, and
		// its positive button closes it.
		find("NO-ONE");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith(app.getString(R.string.find_nouser)));
		assertEquals(R.drawable.shieldblock, shadowOf(alert).getIconId());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(alert.isShowing());

		// This short ID names an installation that has sent no location, so the alert carries the
		// no-point message.
		find(shortID("silent-installation"));
		assertEquals(app.getString(R.string.find_nopoint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		MyConstants.setIS_NETWORK_AVAILABLE(false);
		// With the network flag off, the lookup stops at the error404 toast and never opens a
		// dialog.
		find("ANY");
		assertEquals(app.getString(R.string.error404), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void helpExplainsAdding() {
		startTab(FindFriendsActivity.class).findViewById(R.id.HelpBTN).performClick();
		assertEquals(app.getString(R.string.find_addhelpmsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
