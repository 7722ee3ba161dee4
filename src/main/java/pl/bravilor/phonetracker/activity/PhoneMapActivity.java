/*
 * Shows the device's own position, the selected stored track and the selected friend on a map, and
 * refreshes the map as location fixes arrive. A listener registered with the shared tracker in
 * MyConstants calls showLocationOnMap. That method places the own-position marker, then calls
 * displayRoute, which clears the overlay list and rebuilds the marker, accuracy circle, route and
 * its start and end markers. Last, showFriendsOnMap appends the friend marker and circle. The data
 * source is opened in onResume and closed in onPause, and the listener is detached before the
 * source closes.
 */
package pl.bravilor.phonetracker.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.bravilor.phonetracker.R;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.database.GPSCoordinates;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.location.GPSTracker;
import pl.bravilor.phonetracker.overlays.CustomItemizedOverlay;
import pl.bravilor.phonetracker.overlays.CustomOverlayItem;
import pl.bravilor.phonetracker.tmp.AddItemizedOverlay;
import pl.bravilor.phonetracker.tmp.AlertDialogManager;
import pl.bravilor.phonetracker.tmp.CircleOverlay;
import pl.bravilor.phonetracker.tmp.ConnectionDetector;
import pl.bravilor.phonetracker.tmp.MyConstants;
import pl.bravilor.phonetracker.tmp.MyOverlay;

public class PhoneMapActivity extends MapActivity {
	/**
	 * Result of the connectivity check in onCreate; it only decides whether the no-internet alert
	 * is shown.
	 */
	Boolean isInternetPresent = false;
	ConnectionDetector cd;
	// Alert Dialog Manager
	AlertDialogManager alert = new AlertDialogManager();

	/**
	 * Replaced by a new overlay on every showFriendsOnMap call, so it holds at most the selected
	 * friend's marker.
	 */
	CustomItemizedOverlay<CustomOverlayItem> friend;
	
	/**
	 * Created lazily by addLocationListener or removeLocationListener and reused afterwards; it
	 * forwards each fix to showLocationOnMap(Location).
	 */
	private GPSTracker.OnMyLocationChangedListener locationListener;
	
	/**
	 * Created in onCreate, but opened only in onResume and closed in onPause, so queries through
	 * it belong between those two callbacks.
	 */
	private GPSDataSource datasource;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		
		datasource = new GPSDataSource(this);
	        
        cd = new ConnectionDetector(getApplicationContext());
        // Check for internet connection
        isInternetPresent = cd.isConnectingToInternet();
        // A missing connection only shows an alert; onCreate goes on and still sets up the map.
        if (!isInternetPresent) {
            // Internet Connection is not present
            alert.showAlertDialog(PhoneMapActivity.this, getString(R.string.phone_errorinternetsubject),
                    getString(R.string.phone_errorinternetmsg), false);            
        }
        if (MyConstants.gpsTracker != null)
        {
        	Log.d("GPS","Location listeners count: " + MyConstants.gpsTracker.getLocationListenersCount());
        	MyConstants.gpsTracker.getLocation();
        }
        // Registration also creates the shared tracker when it is still null, so the
        // canGetLocation call below always has a tracker to ask.
        addLocationListener();        
        
        if (MyConstants.gpsTracker.canGetLocation()){ // gps enabled
        	Log.d("Your Location", "latitude:" + MyConstants.gpsTracker.getLatitude() + ", longitude: " + MyConstants.gpsTracker.getLongitude());
        }
        else
        {
        	alert.showAlertDialog(PhoneMapActivity.this, getString(R.string.phone_errorgpssubject),
        			getString(R.string.phone_errorgpsmsg), false);
        }
    	
		MapView mapView = (MapView)  findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);    //enable the standard on-screen zoom controls
	}
	
	private void showLocationOnMap() {
		// The tracker's current location may be null; the overload below handles that case.
		Location loc = MyConstants.gpsTracker.getLocation();
		showLocationOnMap(loc);
	}

	private void showLocationOnMap(Location loc) {
		double lat;
		double lon;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	        
		Log.d("GPS", "Updating location on map.");
		MapView mapView = (MapView)  findViewById(R.id.mapview);
    	List<Overlay> mapOverlays = mapView.getOverlays();
		// Every refresh starts from an empty overlay list, so a null location leaves the map with
		// no overlays at all.
		mapOverlays.clear();
		MapController mc = mapView.getController();
		if (loc == null)
		{
			Log.d("GPS", "Location is null.");
		}
		else
		{
			lat = loc.getLatitude();
			lon = loc.getLongitude();
			Log.d("GPS", "Lat:" + lat + "; Lon:" + lon + "; Accuracy:" + loc.getAccuracy() +  "; Provider:" + loc.getProvider());
			// Map points use integer microdegrees. For example, latitude 52.2297 becomes (int)
			// 52229700.0 = 52229700, and the cast drops any digits beyond the sixth decimal.
			GeoPoint geoPoint = new GeoPoint((int)(lat * 1E6),(int)(lon * 1E6));
			// The view follows the own position only when the autoRefresh preference is on;
			// otherwise it stays where the user left it.
			if (preferences.getBoolean("autoRefresh", false) == true)
			{
				mc.animateTo(geoPoint);
				mc.setZoom(15);
				mapView.invalidate();
			}
			Drawable drawable = this.getResources().getDrawable(R.drawable.mylocation);
			// The marker overlay and the location are kept in MyConstants so displayRoute can add
			// them again after it clears the overlay list.
			MyConstants.flag = new CustomItemizedOverlay<CustomOverlayItem>(drawable,mapView);
			MyConstants.myLocation = loc;
			String baloonText; 
			// A last-update time of zero or less counts as none stored, so the balloon shows the
			// no-data text instead of a timestamp.
			if (MyConstants.GetLastUpdate(getApplicationContext()) > 0)
			{
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				baloonText = formatter.format(new Date(MyConstants.GetLastUpdate(getApplicationContext())));	
			}
			else
			{
				baloonText = getString(R.string.map_nodata);
			}
			CustomOverlayItem overlayitem = new CustomOverlayItem(geoPoint, getString(R.string.map_mylocalization),getString(R.string.map_positionfrom) + ": " + baloonText + "\r\n" + getString(R.string.map_accuracy) + ": " + loc.getAccuracy() + " m.", "http://ia.media-imdb.com/images/M/MV5BMjAyNjk5Njk0MV5BMl5BanBnXkFtZTcwOTA4MjIyMQ@@._V1._SX40_CR0,0,40,54_.jpg");			
			MyConstants.flag.addOverlay(overlayitem);			
			// displayRoute clears the list and re-adds this overlay. The add here is what remains
			// if displayRoute throws before clearing, for example on a non-numeric GPSAccuracy
			// preference.
			mapOverlays.add(MyConstants.flag);
			// Any exception from drawing the route is swallowed, so the friend is still drawn
			// afterwards.
			try {
				displayRoute(preferences.getBoolean("autoRefresh", false));
			}
			catch (Exception e)
			{				
			}
			// This runs after the route because showFriendsOnMap appends to the list and does not
			// clear it.
			showFriendsOnMap(preferences.getBoolean("autoRefresh", false));
		}
	}
	
	/**
	 * Centers on the tracker's coordinates at zoom 10 and builds a marker with fixed texts. The
	 * marker reaches the map only through displayRoute, which re-adds MyConstants.flag.
	 */
	private void showLocationOnMap2()
	{		
		MapView mapView = (MapView)  findViewById(R.id.mapview);
    	MapController mc = mapView.getController();
    	
        double lat = MyConstants.gpsTracker.getLatitude();
        double lon = MyConstants.gpsTracker.getLongitude();
        GeoPoint geoPoint = new GeoPoint((int)(lat * 1E6),(int)(lon * 1E6));
        mc.animateTo(geoPoint);
        mc.setZoom(10);
        mapView.invalidate();
        
        List<Overlay> mapOverlays = mapView.getOverlays();
        mapOverlays.clear();
        
        Drawable drawable = this.getResources().getDrawable(R.drawable.mylocation);
        MyConstants.flag = new CustomItemizedOverlay<CustomOverlayItem>(drawable,mapView);
        CustomOverlayItem overlayitem = new CustomOverlayItem(geoPoint, "Hello", "Sample Overlay item", "http://ia.media-imdb.com/images/M/MV5BMjAyNjk5Njk0MV5BMl5BanBnXkFtZTcwOTA4MjIyMQ@@._V1._SX40_CR0,0,40,54_.jpg");
        
        MyConstants.flag.addOverlay(overlayitem);
        
        displayRoute(true);
	}
	
	/**
	 * Rebuilds the overlay list from scratch: first the own marker and accuracy circle from
	 * MyConstants, then the selected track's path with its start and end markers. recenter decides
	 * whether the view is fitted to the path.
	 */
	private void displayRoute(boolean recenter)
	{
		MapView mapView = (MapView)  findViewById(R.id.mapview);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		Double accuracy = Double.parseDouble(preferences.getString("GPSAccuracy", "200"));
		List<GPSCoordinates> GPSs = null;
		// A selected-track id of zero or less means no track, which leaves GPSs null so no path is
		// drawn.
		if (MyConstants.GetIdSelectedTrack(getApplicationContext()) > 0){
			// A NullPointerException from the query is logged and leaves GPSs null, so the path
			// part is skipped.
			try {				
				GPSs = datasource.getAllGPSCoordinatesByTrack(MyConstants.GetIdSelectedTrack(getApplicationContext()));
			}
			catch (NullPointerException e)
			{
				Log.d("NULL", String.valueOf(e.getMessage()));
			}
		}
		List<Overlay> mapOverlay = mapView.getOverlays();			
    	mapOverlay.clear();
    	// The flag exists only after showLocationOnMap has run with a non-null location or
    	// showLocationOnMap2 has run.
    	if (MyConstants.flag != null)
		{
			mapOverlay.add(MyConstants.flag); //puts the marker of the current location
			if (MyConstants.myLocation != null)
			{
				// The circle radius is the fix accuracy in metres, centred on the last stored own
				// location.
				CircleOverlay circle = new CircleOverlay(getApplicationContext(), MyConstants.myLocation.getLatitude(), MyConstants.myLocation.getLongitude(), MyConstants.myLocation.getAccuracy());
				mapOverlay.add(circle);
			}	
		}
    	
	    // Start and end markers are drawn only when the track has at least one stored point.
	    if (GPSs != null && GPSs.size() != 0)
	    {
	    	MyOverlay myOverlay = new MyOverlay(mapView.getProjection(), GPSs);
			if (recenter)
			{
				myOverlay.centerOverlays(mapView);
			}
		    mapOverlay.add(myOverlay);
		    GPSTracks track = null;
		    if (MyConstants.GetIdSelectedTrack(getApplicationContext()) > 0)
		    {
		    	track = datasource.getGPSTrackByID(MyConstants.GetIdSelectedTrack(getApplicationContext()));	    	
		    }
		    if (track != null)
		    {
		    	// A start or end point id of zero or less is treated as not recorded, and no
		    	// marker is drawn for it.
		    	if (track.gettrackstartpoint() > 0)
		    	{
		    		GPSCoordinates sp = datasource.getGPSCoordinatesByID(track.gettrackstartpoint());
		    		if (sp != null){
	
		        		GeoPoint geoPoint = new GeoPoint((int)(sp.getGpslat() * 1E6),(int)(sp.getGpslon() * 1E6));
		        		// The start uses marker2 and the end uses marker, so the two ends of the
		        		// route look different.
		        		Drawable drawable = this.getResources().getDrawable(R.drawable.marker2);
		        		AddItemizedOverlay spaio = new AddItemizedOverlay(drawable, this);
		        		OverlayItem overlayitem = new OverlayItem(geoPoint, "", "");
		        		spaio.addOverlay(overlayitem);
		        		mapOverlay.add(spaio);
			        }
		    	}
		    	if (track.gettrackendpoint() > 0)
		    	{
		    		GPSCoordinates ep = datasource.getGPSCoordinatesByID(track.gettrackendpoint());
		    		if (ep != null)
		    		{
		        		GeoPoint geoPoint = new GeoPoint((int)(ep.getGpslat() * 1E6),(int)(ep.getGpslon()* 1E6));
		        		Drawable drawable = this.getResources().getDrawable(R.drawable.marker);
		        		AddItemizedOverlay epaio = new AddItemizedOverlay(drawable, this);
		        		OverlayItem overlayitem = new OverlayItem(geoPoint, "", "");
		        		epaio.addOverlay(overlayitem);
		        		mapOverlay.add(epaio);
			        }
		    	}
		    }
	    }
	}
	
	@Override
	protected void onResume() {
		// The data source must be open before showLocationOnMap runs, because it reads tracks and
		// friends through it.
		datasource.open();
		super.onResume();
		addLocationListener();
		// showLocationOnMap recenters only when autoRefresh is on, while the displayRoute(true)
		// and showFriendsOnMap(true) calls below force recentering on every resume. Because
		// displayRoute clears the overlays, the friend overlay has to be added again after it.
		showLocationOnMap();
		displayRoute(true);
		showFriendsOnMap(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The listener is detached before the data source closes, because its callback reads
		// through the data source.
		removeLocationListener();
		datasource.close();
	}
	
	/**
	 * Adds the selected friend's marker and accuracy circle on top of the current overlays without
	 * clearing them. In both callers a clear has already happened before this runs, so the friend
	 * overlay is not duplicated.
	 */
	@SuppressWarnings("deprecation")
	void showFriendsOnMap(boolean recenter)
	{
		MapView mapView = (MapView)  findViewById(R.id.mapview);
        List<Overlay> mapOverlays = mapView.getOverlays();
        
        Drawable drawable = this.getResources().getDrawable(R.drawable.friend);
        friend = new CustomItemizedOverlay<CustomOverlayItem>(drawable,mapView);
        // A selected-friend id of zero or less, or no stored row for it, leaves the map without a
        // friend marker.
        if (MyConstants.GetIdSelectedFriend(getApplicationContext()) > 0){
			Friends fr = datasource.getFriendsByID(MyConstants.GetIdSelectedFriend(getApplicationContext()));
			if (fr != null) {				
		        GeoPoint geoPoint = new GeoPoint((int)(fr.getFriendLat() * 1E6),(int)(fr.getFriendLon() * 1E6));
		        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String infoAccuracy ="";
		        // An accuracy above 100 m gets the no-GPS note, above 0 up to 100 m the GPS note,
		        // and zero or less no note. For example, 150 gives the no-GPS note and 30 gives
		        // the GPS note.
		        if (fr.getFriendAccuracy() > 0) 
		        {
		        	if (fr.getFriendAccuracy() > 100)
		        	{
		        		infoAccuracy = "\r\n" + getString(R.string.infoaccuracyNoGPS);
		        	}
		        	else
		        	{
		        		infoAccuracy = "\r\n" + getString(R.string.infoaccuracyYesGPS);
		        	}
		        }
		        // An accuracy of exactly 0 shows the no-data text in place of the number, and a
		        // null position date shows it in place of the time.
		        CustomOverlayItem overlayitem = new CustomOverlayItem(
		        		geoPoint,
		        		fr.getFriendName(),
		        		getString(R.string.map_positionfrom) + ":" + (fr.getFriendPosDate() != null ? formatter.format(fr.getFriendPosDate()) : getString(R.string.map_nodata)) + "\r\n" +
		        		getString(R.string.map_accuracy)+ ":" + (fr.getFriendAccuracy() != 0 ? fr.getFriendAccuracy() : getString(R.string.map_nodata)) + " m" + infoAccuracy, 
		        		"http://ia.media-imdb.com/images/M/MV5BMjAyNjk5Njk0MV5BMl5BanBnXkFtZTcwOTA4MjIyMQ@@._V1._SX40_CR0,0,40,54_.jpg"
		        );			
		        
		        friend.addOverlay(overlayitem);
		        mapOverlays.add(friend);
		        
		        // The radius is the friend's accuracy cast to float, the same unit the
		        // own-position circle uses.
		        CircleOverlay circle = new CircleOverlay(getApplicationContext(), fr.getFriendLat(), fr.getFriendLon(),(float) fr.getFriendAccuracy());
				mapOverlays.add(circle);
						
		        MapController mc = mapView.getController();
		        // Centering on the friend runs last, so it wins over any recentering on the own
		        // position or the route done earlier; a fix recenters only with auto-refresh on.
		        if (recenter)
		        {
		        	mc.animateTo(geoPoint);
		        	mc.setZoom(15);
		        	mapView.invalidate();
		        }
	        }			
		}
	}

	/**
	 * Tells MapActivity that this map shows no route information.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Makes sure the shared tracker exists, then registers this activity's listener unless the
	 * flag in MyConstants says one is already registered. The flag is static, so all activity
	 * instances share it.
	 */
	private void addLocationListener() {		
		if (MyConstants.gpsTracker == null){
            MyConstants.gpsTracker = new GPSTracker(PhoneMapActivity.this);
    	}
    	
    	if (MyConstants.applicationListenerRegistered == false)
    	{
    		// The listener is built once per activity instance and reused on later resumes.
    		if (locationListener==null) {
    			Log.d("GPS", "Registering Listener");
			    locationListener =new GPSTracker.OnMyLocationChangedListener() {
			        @Override
			        public void onMyLocationChanged(Location location) {		            
			        	showLocationOnMap(location);		        		
			        }
			    };
			}		    	
	    	MyConstants.logMessage("Listener", "Adding location listener", false);
	    	MyConstants.gpsTracker.setOnMyLocationChanged(locationListener);
	    	MyConstants.applicationListenerRegistered =true;
    	}
	}
	
	/**
	 * Clears the shared registration flag so the next addLocationListener registers again. It also
	 * creates the tracker when that is null, so the removal call below has a target.
	 */
	private void removeLocationListener()
	{
		if (MyConstants.gpsTracker == null)
    	{
            MyConstants.gpsTracker = new GPSTracker(PhoneMapActivity.this);
    	}
		if (MyConstants.applicationListenerRegistered)
    	{
    		if (locationListener==null) {
    			Log.d("GPS", "Registering Listener");
			    locationListener =new GPSTracker.OnMyLocationChangedListener() {
			        @Override
			        public void onMyLocationChanged(Location location) {		            
			        	showLocationOnMap(location);		        		
			        }
			    };
			}		    	
	    	MyConstants.logMessage("Listener", "Removing location listener", false);
	    	MyConstants.gpsTracker.removeOnMyLocationChanged(locationListener);
	    	MyConstants.applicationListenerRegistered =false;
    	}
	}
}
