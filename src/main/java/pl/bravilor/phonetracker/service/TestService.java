/*
 * Android bound service that reacts to location fixes from the shared GPS tracker. It throttles
 * fixes by a preference-driven interval, can batch a location update and pending friend operations
 * into one XML POST, and stores accurate enough fixes as track points while a track is recording.
 * The server's reply comes back through a listener, is decrypted and parsed into operationResponse
 * elements, and each is dispatched by its type attribute to a handler that updates friends, friend
 * requests or the next send time. lastUpdateTime, nextUpdateTime and isWaitingForServerResponse
 * carry state between these callbacks.
 */
package pl.bravilor.phonetracker.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.bravilor.phonetracker.database.FriendRequests;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.database.GPSCoordinates;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.location.GPSTracker;
import pl.bravilor.phonetracker.log4j.ConfigureLog4J;
import pl.bravilor.phonetracker.server.OnHttpGetCompletedListener;
import pl.bravilor.phonetracker.server.networkCommunication;
import pl.bravilor.phonetracker.tmp.ConnectionDetector;
import pl.bravilor.phonetracker.tmp.MyConstants;
import pl.bravilor.phonetracker.unhandledexception.CustomUncaughtExceptionHandler;

public class TestService extends IntentService {
	// Binder given to clients
	private final IBinder mBinder = new MyBinder();

	/**
	 * Each group of database calls opens it and closes it again within the same method.
	 */
	private GPSDataSource datasource;
	/**
	 * Created on the first send decision and reused for every POST; its callback forwards to
	 * sendDataToServerCompleted.
	 */
	private OnHttpGetCompletedListener httpl;

	/**
	 * Start of the throttle window; set on the first fix and then only after a coordinate is
	 * stored.
	 */
	private Date lastUpdateTime;
	/**
	 * Earliest moment the next send is allowed, computed from the server's nextUpdateTime seconds;
	 * it also ends the wait for a response that never arrives.
	 */
	private Date nextUpdateTime;

	/**
	 * Milliseconds, re-read from the "GPSMinTime" preference (seconds) on every fix, so "30"
	 * becomes 30000.
	 */
	private int MIN_TIME_BW_UPDATES;
	private GPSTracker.OnMyLocationChangedListener locationListener;

	/**
	 * Nothing in this class assigns it, so getMessage returns null.
	 */
	private String testMsg = null;

	/**
	 * Set when a send is approved and cleared by the response callback, or by doSendDataToServer
	 * once nextUpdateTime has passed.
	 */
	private boolean isWaitingForServerResponse = false;

	private Logger log;

	public TestService() {
		super("TestService");

		Log.d("Service","constructor");

		ConfigureLog4J.configure();
		log = Logger.getLogger(TestService.class);

		// Installs the handler for every thread in the process, not only this service.
		Thread.setDefaultUncaughtExceptionHandler(
				new CustomUncaughtExceptionHandler());
		
        datasource = new GPSDataSource(this);
        
        // When a tracker exists, it logs the listener count and asks the tracker for a current
        // location before the listener is registered.
        if (MyConstants.gpsTracker!=null) {
			Log.d("GPS","Location listeners count: "+MyConstants.gpsTracker.getLocationListenersCount());
			MyConstants.gpsTracker.getLocation();
		}

        // In the constructor locationListener is still null, so only the MyConstants flag prevents
        // a second registration; a missing tracker is logged and no listener is attached.
        if (MyConstants.gpsTracker==null) {
			MyConstants.logMessage("Service", "Constructor - MyConstants.gpsTracker == null", true);
		} else if (MyConstants.serviceListenerRegistered==true || locationListener!=null) {
			// Listener already registered

		} else {
			Log.d("GPS","Registering Listener");

			// The anonymous listener keeps a reference to this instance and routes every fix into
			// updateLocation.
			locationListener = new GPSTracker.OnMyLocationChangedListener() {
				public void onMyLocationChanged(Location loc) {
					TestService.this.updateLocation(loc);
				}
			};

			MyConstants.gpsTracker.setOnMyLocationChanged(locationListener);
			MyConstants.serviceListenerRegistered = true;
		}

	}

	/**
	 * Only logs; all real work is driven by location callbacks.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		MyConstants.logMessage("Service", "onHandleIntent", true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cast this to MyBinder and call getService to reach getMessage.
		return mBinder;
	}

	public String getMessage() {
		return testMsg;
	}

	public class MyBinder extends Binder {
		public TestService getService() {
			return TestService.this;
		}
	}

	private void updateLocation(Location loc) {

		// The network flag is refreshed on every fix, even one that the throttle drops next.
		MyConstants.setIS_NETWORK_AVAILABLE(
				new ConnectionDetector(getApplicationContext()).isConnectingToInternet());
		
		Log.d("GPS","Location changed. Provider:"+loc.getProvider()+"; Accuracy:"+loc.getAccuracy());

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// Preferences are stored as strings, so a non-numeric value throws NumberFormatException
		// here; the accuracy limit defaults to 200 meters.
		Double GPSAccuracy = Double.parseDouble(sharedPref.getString("GPSAccuracy", "200"));
		MIN_TIME_BW_UPDATES = Integer.parseInt(sharedPref.getString("GPSMinTime", "30")) * 1000;
		Boolean sendUpdateToServer = sharedPref.getBoolean("SendToServer",true);

		// A fix arriving before lastUpdateTime plus the interval is dropped before both the server
		// send and the database save, e.g. last update 12:00:00 with 30000 ms drops any fix before
		// 12:00:30.
		if (lastUpdateTime!=null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastUpdateTime);
			cal.add(Calendar.MILLISECOND, MIN_TIME_BW_UPDATES);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (cal.getTime().getTime()>(new Date().getTime())) {
				Log.d("GPS","lastUpdateTime + MIN_TIME_BW_UPDATES["+sdf.format(cal.getTime())+"] > new Date().getTime()["+sdf.format(new Date())+"]");
				return;
			}
		} else {
			// The first fix starts the window at now but carries on and is processed; because the
			// window only moves when a point is stored, fixes that come once it ends all pass
			// while no track records.
			Log.d("GPS","lastUpdateTime is NULL.");
			lastUpdateTime=new Date();
		}

		// Short-circuit order matters: doSendDataToServer, which changes send state, runs only
		// when the preference is on.
		if (sendUpdateToServer && doSendDataToServer()) {
			sendDataToServer(loc);
		}

		// Only coordinates within the configured accuracy are stored
		if (Double.parseDouble(Float.toString(loc.getAccuracy()))>GPSAccuracy) {
			return;
		}


		boolean isRecordingTrack = MyConstants.GetStartRecordTrack(getBaseContext());
		
		if (isRecordingTrack) {
			String msg = "Saving coordinate to database.";
			MyConstants.logMessage("GPS", msg, true);

			datasource.open();
			GPSCoordinates GPSCoord = new GPSCoordinates();
			GPSCoord.setGpsdate(new Date());
			GPSCoord.setGpslat(loc.getLatitude());
			GPSCoord.setGpslon(loc.getLongitude());
			GPSCoord.setGpsprovider(loc.getProvider());
			GPSCoord.setGpsaccuracy(Double.parseDouble(Float.toString(loc.getAccuracy())));
			GPSCoord.setTrackId(MyConstants.GetIdRecTrack(getApplicationContext()));
			long GPSid = datasource.createGPSCoordinates(GPSCoord).getId();
			// The first stored point of a track with a positive id becomes its start point;
			// isStartPointSet keeps later points from overwriting it.
			if (MyConstants.GetIdRecTrack(getApplicationContext())>0 && MyConstants.isStartPointSet == false) {
				GPSTracks track = datasource.getGPSTrackByID(MyConstants.GetIdRecTrack(getApplicationContext()));
				if (track!=null) {
					track.settrackstartpoint(GPSid);
					datasource.updateGPSTrack(track);
					Log.d("GPS TRACK", "SET START POINT = "+GPSid);
					MyConstants.isStartPointSet = true;
				}
			}
			datasource.close();
			lastUpdateTime = new Date();
		}
	}

	/**
	 * Returns true at most once per wait: approving a send also marks it as awaiting a response.
	 */
	private boolean doSendDataToServer() {
		boolean ret=false;

		if (httpl==null) {
			httpl = new OnHttpGetCompletedListener() {
				public void OnHttpGetCompleted(String result, int responseCode) {
					TestService.this.sendDataToServerCompleted(result, responseCode);
				}				
			};
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The GMT zone only affects the logged timestamps.
		sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

		if (nextUpdateTime==null) {
			// Because the comparison below is strict, a call that initialises nextUpdateTime in
			// the same millisecond does not send and waits for a later fix.
			nextUpdateTime = new Date();
		}

		if (isWaitingForServerResponse==false) {
			if ((new Date().getTime())>nextUpdateTime.getTime()) {
				String msg = "nextUpdateTime: "+sdf.format(nextUpdateTime)+"; Sending update to server.";
				MyConstants.logMessage("Network", msg, true);

				ret=true;
				isWaitingForServerResponse=true;
			} else {
				String msg = "nextUpdateTime: "+sdf.format(nextUpdateTime)+"; Not sending update to server. Waiting.";
				MyConstants.logMessage("Network", msg, true);
			}
		} else {
			String msg = "nextUpdateTime: "+sdf.format(nextUpdateTime)+"; isWaitingForServerResponse = true";
			MyConstants.logMessage("Network", msg, true);

			// After the deadline passes the flag is cleared, but this call still returns false;
			// the next fix can send.
			if ((new Date().getTime())>nextUpdateTime.getTime()) {
				MyConstants.logMessage("Network", "Waiting too long. Setting isWaitingForServerResponse = false", true);
				isWaitingForServerResponse=false;
			}
		}

		return ret;
	}

	/**
	 * Builds one request with operations in a fixed order: updateLocation, addNewFriend for "New"
	 * friends, friendConfirmation for "Confirmed" requests, getFriendLocation for "Confirmed"
	 * friends, friendStatusRequest for "Waiting" and deleteFriend for "ToDelete".
	 */
	private void sendDataToServer(Location loc) {
		Document document = networkCommunication.createXMLDocument();
		Element rootElement = document.createElement("request");

		try {
			// If the version lookup fails the exception is only printed and the request goes out
			// without VersionCode.
			rootElement.setAttribute("VersionCode", String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode));

		} catch (DOMException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		document.appendChild(rootElement);
		
		Element updateLocationElement = networkCommunication.createUpdateLocationOperationElement(this.getBaseContext(), loc, document);
		rootElement.appendChild(updateLocationElement);

		// Each status query opens and closes the datasource on its own.
		datasource.open();
		List<Friends> frList = datasource.getFriendsByStatus("New");

		for (Friends friend : frList) {
			Element AddNewFriendElement = networkCommunication.createAddNewFriendOperationElement(this.getBaseContext(), friend, document);
			rootElement.appendChild(AddNewFriendElement);
		}

		datasource.close();

		datasource.open();
		List<FriendRequests> frReqList = datasource.getFriendRequestsByStatus("Confirmed");

		for (FriendRequests friendReq : frReqList) {
			Element FriendConfirmationElement = networkCommunication.createFriendConfirmationOperationElement(this.getBaseContext(), friendReq, document);
			rootElement.appendChild(FriendConfirmationElement);
		}

		datasource.close();

		datasource.open();
		List<Friends> friendList = datasource.getFriendsByStatus("Confirmed");

		for (Friends friend : friendList) {
			Element getFriendLocationElement = networkCommunication.createGetFriendLocationOperationElement(this.getBaseContext(), friend, document);
			rootElement.appendChild(getFriendLocationElement);
		}

		datasource.close();

		datasource.open();
		List<Friends> friendListStatus = datasource.getFriendsByStatus("Waiting");

		for (Friends friend : friendListStatus) {
			Element FriendStatusRequestElement = networkCommunication.createFriendStatusRequestOperationElement(this.getBaseContext(), friend, document);
			rootElement.appendChild(FriendStatusRequestElement);
		}

		datasource.close();

		datasource.open();
		List<Friends> friendListToDelete = datasource.getFriendsByStatus("ToDelete");

		for (Friends friend : friendListToDelete) {
			Element FriendStatusRequestElement = networkCommunication.createDeleteFriendOperationElement(this.getBaseContext(), friend, document);
			rootElement.appendChild(FriendStatusRequestElement);
		}

		datasource.close();
		
		// The reply reaches this class only through httpl, which calls sendDataToServerCompleted.
		networkCommunication.sendPostRequestToServer(networkCommunication
				.getXMLDocumentContent(document), httpl);
	}

	private void sendDataToServerCompleted(String result, int responseCode) {
		// Cleared before the status check, so a failed request does not block sending until the
		// deadline; a non-200 reply leaves nextUpdateTime unchanged.
		isWaitingForServerResponse = false;
		
		MyConstants.logMessage("Network", "updateLocationCompleted;responseCode:"+responseCode+"; result:"+result, true);

		if (responseCode != 200) {
			MyConstants.logMessage("XMLResponseError",result,true);
		} else {
			MyConstants.SetLastUpdate(getApplicationContext(), new Date().getTime());
			
			// A null result from decryption means nothing is parsed, though the last-update time
			// was already recorded.
			String decrypted = networkCommunication.decryptResponse(result);
				
			if (decrypted!=null) {

				Document document = networkCommunication
						.createXMLDocument(decrypted);
				MyConstants.logMessage("XMLResponse", networkCommunication.getXMLDocumentContent(document), false);

				NodeList nodeList = document
						.getElementsByTagName("operationResponse");

				// Each operationResponse element goes to the handler that matches its type; types
				// not listed are ignored.
				for (int i = 0; i < nodeList.getLength(); i++) {

					Node node = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						if (node.getAttributes().getNamedItem("type")
								.getNodeValue().equals("updateLocation")) {
							processUpdateLocationResponse(node);
						}
						if (node.getAttributes().getNamedItem("type")
								.getNodeValue().equals("getFriendLocation")) {
							processGetFriendLocationResponse(node);
						}
						if (node.getAttributes().getNamedItem("type")
								.getNodeValue().equals("addNewFriend")) {
							processAddNewFriendResponse(node);
						}
						if (node.getAttributes().getNamedItem("type")
								.getNodeValue()
								.equals("requestFriendConfirmation")) {
							processRequestFriendConfirmation(node);
						}
						if (node.getAttributes().getNamedItem("type")
								.getNodeValue().equals("friendConfirmation")) {
							processFriendConfirmation(node);
						}
						if (node.getAttributes().getNamedItem("type")
								.getNodeValue().equals("friendStatusRequest")) {
							processFriendStatusRequestResponse(node);
						}
						if (node.getAttributes().getNamedItem("type")
								.getNodeValue().equals("deleteFriend")) {
							processDeleteFriendResponse(node);
						}
					}
				}
			}

		}

	}

	/**
	 * Sets nextUpdateTime to response time plus the given seconds, e.g. "60" allows the next send
	 * one minute later; userID is read but not used.
	 */
	private void processUpdateLocationResponse(Node operationResponse) {

		operationResponse.getAttributes()
				.getNamedItem("userID").getNodeValue();
		String s_seconds = operationResponse.getAttributes()
				.getNamedItem("nextUpdateTime").getNodeValue();

		int seconds = Integer.parseInt(s_seconds);
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.SECOND, seconds);

		nextUpdateTime = cal.getTime();
	}

	private void processGetFriendLocationResponse(Node operationResponse) {

		operationResponse.getAttributes()
				.getNamedItem("userID").getNodeValue();
		String friendID = operationResponse.getAttributes()
				.getNamedItem("friendID").getNodeValue();
		String friendStatus = operationResponse.getAttributes()
				.getNamedItem("friendStatus").getNodeValue();
		String slat = operationResponse.getAttributes().getNamedItem("lat")
				.getNodeValue();
		String slng = operationResponse.getAttributes().getNamedItem("lng")
				.getNodeValue();
		String saccuracy = operationResponse.getAttributes()
				.getNamedItem("accuracy").getNodeValue();
		String lastVailidPositionTime = operationResponse.getAttributes()
				.getNamedItem("lastVailidPositionTime").getNodeValue();

		// Commas are turned into dots so that a decimal comma parses, e.g. "52,23" gives 52.23.
		double lat = Double.parseDouble(slat.replace(",", "."));
		double lng = Double.parseDouble(slng.replace(",", "."));
		double accuracy = Double.parseDouble(saccuracy.replace(",", "."));
		Date locationTime = new Date();
		// Server times are GMT with an underscore between date and time; an unparseable value is
		// ignored and the current time is stored instead.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
		try {
			locationTime = sdf.parse(lastVailidPositionTime);
		} catch (Exception e) {

		}
		datasource.open();
		datasource.updateFriendGPS(friendID, lat, lng, accuracy, locationTime);
		// An empty friendStatus updates only the position and leaves the stored status unchanged.
		if (friendStatus.length() > 0) {
			datasource.updateFriendStatus(friendID, friendStatus);
		}

		datasource.close();

	}

	private void processAddNewFriendResponse(Node operationResponse) {
		operationResponse.getAttributes()
				.getNamedItem("userID").getNodeValue();
		String friendID = operationResponse.getAttributes()
				.getNamedItem("friendID").getNodeValue();
		String friendStatus = operationResponse.getAttributes()
				.getNamedItem("friendStatus").getNodeValue();

		datasource.open();
		// The friend's local status is overwritten with whatever status the server returns.
		datasource.updateFriendStatus(friendID, friendStatus);
		datasource.close();
	}

	private void processRequestFriendConfirmation(Node operationResponse) {
		operationResponse.getAttributes()
				.getNamedItem("userID").getNodeValue();
		String userName = operationResponse.getAttributes()
				.getNamedItem("userName").getNodeValue();
		String friendID = operationResponse.getAttributes()
				.getNamedItem("friendID").getNodeValue();
		String friendStatus = operationResponse.getAttributes()
				.getNamedItem("friendStatus").getNodeValue();

		FriendRequests friendRequests = new FriendRequests();
		friendRequests.setFriendKey(friendID);
		friendRequests.setFriendStatus(friendStatus);
		friendRequests.setFriendName(userName);

		datasource.open();
		// A request is created only if none exists with this friend key, so repeats of the same
		// incoming request are ignored.
		FriendRequests req = datasource.getFriendRequestByFriendKey(friendID);
		if (req == null) {
			datasource.createFriendRequest(friendRequests);
		}
		datasource.close();

	}

	private void processFriendConfirmation(Node operationResponse) {
		operationResponse.getAttributes()
				.getNamedItem("userID").getNodeValue();
		String friendID = operationResponse.getAttributes()
				.getNamedItem("friendID").getNodeValue();
		String friendStatus = operationResponse.getAttributes()
				.getNamedItem("friendStatus").getNodeValue();
		datasource.open();
		datasource.updateFriendStatus(friendID, friendStatus);
		// Once the friend is confirmed, the matching pending request is removed from the local
		// table.
		if (friendStatus.equals("Confirmed") == true) {
			FriendRequests req = datasource
					.getFriendRequestByFriendKey(friendID);
			datasource.deleteFriendRequests(req);
		}

		datasource.close();
	}

	private void processFriendStatusRequestResponse(Node operationResponse) {
		operationResponse.getAttributes()
				.getNamedItem("userID").getNodeValue();
		String friendID = operationResponse.getAttributes()
				.getNamedItem("friendID").getNodeValue();
		String friendStatus = operationResponse.getAttributes()
				.getNamedItem("friendStatus").getNodeValue();

		datasource.open();
		// Mirrors the server's view of a waiting friend into the local status.
		datasource.updateFriendStatus(friendID, friendStatus);
		datasource.close();
	}

	private void processDeleteFriendResponse(Node operationResponse) {
		operationResponse.getAttributes()
				.getNamedItem("userID").getNodeValue();
		String friendID = operationResponse.getAttributes()
				.getNamedItem("friendID").getNodeValue();
		String friendStatus = operationResponse.getAttributes()
				.getNamedItem("friendStatus").getNodeValue();
		// The local friend is removed only when the server reports "Deleted"; any other status
		// leaves the record as it is.
		if (friendStatus.equals("Deleted") == true) {
			datasource.open();
			Friends req = datasource.getFriendsByKey(friendID);
			datasource.deleteFriends(req);
			datasource.close();
		}

	}

}
