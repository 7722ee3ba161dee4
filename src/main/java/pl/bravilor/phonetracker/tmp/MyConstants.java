/*
 * Keeps static fields that the app's components share for as long as the process lives. It also
 * wraps SharedPreferences reads and writes for ids, selections, times and flags, each in a file
 * that has the same name as its key. The network and GPS availability setters notify the single
 * OnConstantChangeListener. id returns the installation's UUID, made on first use, and asks the
 * server for a short id while none is stored; getShortIDCompleted decrypts the answer, parses its
 * XML and stores the short id. setAlarm schedules one broadcast to MyStartServiceReceiver.
 */
package pl.bravilor.phonetracker.tmp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.bravilor.phonetracker.location.GPSTracker;
import pl.bravilor.phonetracker.overlays.CustomItemizedOverlay;
import pl.bravilor.phonetracker.overlays.CustomOverlayItem;
import pl.bravilor.phonetracker.receiver.MyStartServiceReceiver;
import pl.bravilor.phonetracker.server.OnHttpGetCompletedListener;
import pl.bravilor.phonetracker.server.networkCommunication;

/**
 * State shared by the activities, the service and the receivers, and the values kept in
 * SharedPreferences; each stored value has a file and a key of the same name.
 */
public class MyConstants {
	/**
	 * These statics outlive any activity but not the process; AppTestBase resets each of them
	 * before a test.
	 */
	public static GPSTracker gpsTracker = null;
	public static boolean applicationListenerRegistered = false;
	public static boolean serviceListenerRegistered = false;
	public static boolean isStartPointSet = false;
	public static CustomItemizedOverlay<CustomOverlayItem> flag = null;
	public static Location myLocation = null;

	private static boolean IS_NETWORK_AVAILABLE = false;
	private static boolean IS_GPS_AVAILABLE = false;
	/**
	 * Holds one listener only: setting another replaces it, and null stops the notifications.
	 */
	private static OnConstantChangeListener onConstantChangeListener = null;
	/**
	 * Lets only one short-id request be pending, so repeated id calls before the answer arrives
	 * send nothing more.
	 */
	private static boolean isWaitingForShortID = false;

	public interface OnConstantChangeListener {
		void onConstantChange();
	}

	public static void setOnConstantChangeListener(OnConstantChangeListener listener) {
		onConstantChangeListener = listener;
	}

	public static boolean getIS_NETWORK_AVAILABLE() {
		return IS_NETWORK_AVAILABLE;
	}

	public static void setIS_NETWORK_AVAILABLE(boolean isNetworkAvailable) {
		IS_NETWORK_AVAILABLE = isNetworkAvailable;
		// The listener runs on every call, even when the value did not change.
		if (onConstantChangeListener != null) onConstantChangeListener.onConstantChange();
	}

	public static boolean getIS_GPS_AVAILABLE() {
		return IS_GPS_AVAILABLE;
	}

	public static void setIS_GPS_AVAILABLE(boolean isGPSAvailable) {
		IS_GPS_AVAILABLE = isGPSAvailable;
		if (onConstantChangeListener != null) onConstantChangeListener.onConstantChange();
	}

	/**
	 * The installation's id, made once. While the server has given no short id, one request for
	 * it is sent at a time.
	 */
	public static String id(Context ctx) {
		SharedPreferences sharedPrefs = ctx.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
		String uniqueID = sharedPrefs.getString("PREF_UNIQUE_ID", null);
		// On first use a random UUID is made; commit writes it at once, so later calls read back
		// the same id.
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString();
			sharedPrefs.edit().putString("PREF_UNIQUE_ID", uniqueID).commit();
		}
		if (ctx.getSharedPreferences("PREF_SHORT_ID", Context.MODE_PRIVATE).getString("PREF_SHORT_ID", null) == null && !isWaitingForShortID) {
			isWaitingForShortID = true;
			// The request finishes later, so the callback keeps the application context rather
			// than a caller that may be gone by then.
			final Context appCtx = ctx.getApplicationContext();
			networkCommunication.getShortID(uniqueID, new OnHttpGetCompletedListener() {
				public void OnHttpGetCompleted(String result, int responseCode) {
					getShortIDCompleted(appCtx, result, responseCode);
				}
			});
		}
		return uniqueID;
	}

	private static void getShortIDCompleted(Context ctx, String result, int responseCode) {
		// Cleared before the result is checked, so a failed answer lets the next id call ask
		// again.
		isWaitingForShortID = false;
		// Any code other than 200 skips decryption; decryptResponse also gives null for text it
		// cannot decrypt, and both cases end here.
		String decrypted = responseCode == 200 ? networkCommunication.decryptResponse(result) : null;
		if (decrypted == null) {
			logMessage("ShortID", "No short id: " + responseCode, true);
			return;
		}
		Document doc = networkCommunication.createXMLDocument(decrypted);
		// Each operationResponse of type getShortID is stored, so with several the last one wins;
		// with none, nothing is stored and the next id call asks again.
		NodeList nodeList = doc.getElementsByTagName("operationResponse");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getAttributes().getNamedItem("type").getNodeValue().equals("getShortID")) {
				String shortID = node.getAttributes().getNamedItem("shortID").getNodeValue();
				ctx.getSharedPreferences("PREF_SHORT_ID", Context.MODE_PRIVATE).edit().putString("PREF_SHORT_ID", shortID).commit();
			}
		}
	}

	public static String getUserName(Context ctx) {
		// Gives an empty string when no user name has been set.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("UserName", "");
	}

	private static long getLong(Context ctx, String name) {
		// The file and the key share the given name; a value never set reads as 0.
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(name, 0);
	}

	private static void setLong(Context ctx, String name, long value) {
		// commit writes synchronously, so a read right after sees the new value.
		ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(name, value).commit();
	}

	public static long GetIdSelectedFriend(Context ctx) {
		return getLong(ctx, "PREF_ID_SELECTED_FRIEND");
	}

	public static void SetIdSelectedFriend(Context ctx, long id) {
		setLong(ctx, "PREF_ID_SELECTED_FRIEND", id);
	}

	public static long GetIdSelectedTrack(Context ctx) {
		return getLong(ctx, "PREF_ID_SELECTED_TRACK");
	}

	public static void SetIdSelectedTrack(Context ctx, long id) {
		setLong(ctx, "PREF_ID_SELECTED_TRACK", id);
	}

	public static long GetIdRecTrack(Context ctx) {
		return getLong(ctx, "PREF_ID_REC_TRACK");
	}

	public static void SetIdRecTrack(Context ctx, long id) {
		setLong(ctx, "PREF_ID_REC_TRACK", id);
	}

	/** Milliseconds of the last answer from the server, 0 before the first one. */
	public static long GetLastUpdate(Context ctx) {
		return getLong(ctx, "PREF_LAST_UPDATE");
	}

	public static void SetLastUpdate(Context ctx, long time) {
		setLong(ctx, "PREF_LAST_UPDATE", time);
	}

	public static boolean GetStartRecordTrack(Context ctx) {
		return ctx.getSharedPreferences("PREF_START_RECORD_TRACK", Context.MODE_PRIVATE).getBoolean("PREF_START_RECORD_TRACK", false);
	}

	public static void SetStartRecordTrack(Context ctx, boolean start) {
		ctx.getSharedPreferences("PREF_START_RECORD_TRACK", Context.MODE_PRIVATE).edit().putBoolean("PREF_START_RECORD_TRACK", start).commit();
	}

	public static void SetIsFirstOpen(Context ctx, boolean isFirstOpen) {
		ctx.getSharedPreferences("PREF_IS_FIRST_OPEN", Context.MODE_PRIVATE).edit().putBoolean("PREF_IS_FIRST_OPEN", isFirstOpen).commit();
	}

	/**
	 * One alarm wakes MyStartServiceReceiver after GPSMinTime seconds; setting it again replaces
	 * the one set before, since the PendingIntent is the same.
	 */
	public static void setAlarm(Context ctx) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The interval is in seconds as a string: the default "30" puts the alarm at the current
		// time plus 30000 ms.
		long seconds = Long.parseLong(sharedPrefs.getString("GPSMinTime", "30"));
		Intent intent = new Intent(ctx, MyStartServiceReceiver.class);
		// Request code 0 and the same intent give the same PendingIntent each time; FLAG_IMMUTABLE
		// is required on newer Android versions.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP counts in wall-clock time and wakes the device; set fires only once.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, pendingIntent);
	}

	public static void logMessage(String tag, String msg, boolean toLog) {
		// String.valueOf turns a null message into "null", which Log.d would not accept.
		Log.d(tag, String.valueOf(msg));
		// Only messages flagged toLog also go to log4j.
		if (toLog) Logger.getLogger(tag).debug(msg);
	}
}
