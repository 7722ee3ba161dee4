/*
 * Hosts the app's five screens as tabs (map, tracks, find friends, stats, requests) and runs
 * app-wide startup work. onCreate builds the tabs, loads the ad banner, registers a static
 * MyConstants listener that mirrors network and GPS availability on two toggle buttons, records
 * the initial availability, schedules the alarm, optionally starts TestService and shows an info
 * dialog on first open. onResume shows the user's short id from preferences, scheduling one
 * recheck when it is not stored yet. onDestroy unregisters the static listener and stops GPS
 * unless the RunService preference keeps the service running.
 */
package pl.bravilor.phonetracker.activity;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.apache.log4j.Logger;

import pl.bravilor.phonetracker.R;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.log4j.ConfigureLog4J;
import pl.bravilor.phonetracker.service.TestService;
import pl.bravilor.phonetracker.tmp.AlertDialogManager;
import pl.bravilor.phonetracker.tmp.ConnectionDetector;
import pl.bravilor.phonetracker.tmp.MyConstants;
import pl.bravilor.phonetracker.unhandledexception.CustomUncaughtExceptionHandler;

public class MainTabLayoutActivity extends TabActivity {

	/**
	 * Shared by the first-open dialog and the info menu item.
	 */
	AlertDialogManager alert = new AlertDialogManager();

	/**
	 * Created on the thread that builds the activity, the main thread, so posted runnables can
	 * touch views.
	 */
	private final Handler _handler = new Handler();
	/**
	 * Runs once, five seconds after onResume found no short id. It does not repost itself, so if
	 * the id is still missing it shows the fallback id and stops checking until the next resume.
	 */
	private final Runnable checkID = new Runnable() {
		public void run() {
			TextView t = (TextView) findViewById(R.id.keyTXT);
			SharedPreferences sharedPrefs = getSharedPreferences("PREF_SHORT_ID", MODE_PRIVATE);
			String sID = sharedPrefs.getString("PREF_SHORT_ID", null);
			if(sID != null){
				t.setText(getString(R.string.yourid) + sID);
				_handler.removeCallbacks(checkID);
			}else{
				t.setText(MyConstants.id(getApplicationContext()));
			}
		}
	};

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
	 * would be collected and stop receiving changes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab_layout);

		ConfigureLog4J.configure();		
		Logger logger = Logger.getLogger(MainTabLayoutActivity.class);   

		//Set custom Uncaught Exection handler
		Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler()); 

		TabHost mTabHost = getTabHost();

		//Icons to tabs
		// Map tab
		TabHost.TabSpec mapspec = mTabHost.newTabSpec("Map");
		mapspec.setIndicator(getString(R.string.menu_map), getResources().getDrawable(R.drawable.globe));
		
		Intent mapIntent = new Intent(this, PhoneMapActivity.class);		
		mapspec.setContent(mapIntent);

		// Tracks tab
		TabHost.TabSpec tracksspec = mTabHost.newTabSpec("Tracks");
		tracksspec.setIndicator(getString(R.string.menu_track), getResources().getDrawable(R.drawable.traffic));
		Intent tracksIntent = new Intent(this, TracksActivity.class);
		tracksspec.setContent(tracksIntent);
 
		
		// Friends tab
		TabHost.TabSpec findfriendsspec = mTabHost.newTabSpec("Friends");
		findfriendsspec.setIndicator(getString(R.string.menu_friend), getResources().getDrawable(R.drawable.group));
		Intent findfriendsIntent = new Intent(this, FindFriendsActivity.class);		
		findfriendsspec.setContent(findfriendsIntent);
		
 		// stats tab
		TabHost.TabSpec statsspec = mTabHost.newTabSpec("Stats");
		statsspec.setIndicator(getString(R.string.menu_stats), getResources().getDrawable(R.drawable.stats));
		Intent statsIntent = new Intent(this, StatsActivity.class);		
		statsspec.setContent(statsIntent); 

		// Friend requests tab
		TabHost.TabSpec friendsspec = mTabHost.newTabSpec("Requests");
		friendsspec.setIndicator(getString(R.string.friends_confirm), getResources().getDrawable(R.drawable.friend));
		Intent friendsIntent = new Intent(this, FriendsActivity.class);
		friendsspec.setContent(friendsIntent);

		// The order of addTab fixes the tab indexes: Map 0, Tracks 1, Friends 2, Stats 3, Requests
		// 4. FriendsActivity relies on Map being 0.
		mTabHost.addTab(mapspec);
		mTabHost.addTab(tracksspec);
		mTabHost.addTab(findfriendsspec);
		mTabHost.addTab(statsspec);
		mTabHost.addTab(friendsspec);

		MyConstants.id(getApplicationContext());
		//Ad stuff
		final AdView mAdView = (AdView) findViewById(R.id.adView);
		
		//show ad view once an ad is loaded
		mAdView.setAdListener(new AdListener() {
		    @Override
		    public void onAdLoaded() {
		    	mAdView.setVisibility(View.VISIBLE);
		    }

		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		    }
		    
		    @Override
		    public void onAdOpened() {
		        //No-op
		    }
		    
		    @Override
		    public void onAdLeftApplication() {
		        //No-op
		    }
		    
		    @Override
		    public void onAdClosed() {
		        //No-op
		    }
		});
 
		// Stored statically in MyConstants and holding this screen's views, which is why onDestroy
		// clears it. Each change resyncs both toggles and requests a new ad whenever the network
		// flag is true.
		MyConstants.setOnConstantChangeListener(new MyConstants.OnConstantChangeListener() 
		{
			@Override
			public void onConstantChange() {

				ToggleButton tb = (ToggleButton)findViewById(R.id.toggleButtonNetwork);
				tb.setChecked(MyConstants.getIS_NETWORK_AVAILABLE());
				ToggleButton tb2 = (ToggleButton)findViewById(R.id.toggleButtonGPS);
				tb2.setChecked(MyConstants.getIS_GPS_AVAILABLE()); 
				
				if(MyConstants.getIS_NETWORK_AVAILABLE()){
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);	
				}
			}
		});

		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);		

		Context ctx = getApplicationContext();
		// Availability is sampled once here; later changes reach the toggles only through the
		// constant listener.
		MyConstants.setIS_NETWORK_AVAILABLE(new ConnectionDetector(ctx).isConnectingToInternet());
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		MyConstants.setIS_GPS_AVAILABLE(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
	
		// Scheduled at startup and scheduled again on any change to the default preferences
		// through the listener below.
		MyConstants.setAlarm(ctx);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to false, so the tracking service starts automatically only after the user
		// enables it.
		Boolean runService = sharedPrefs.getBoolean("RunService", false);
		
		if (runService) {
			// Start GPS Tracking Service by ourselves

			Intent serv = new Intent(ctx, TestService.class); 
			ctx.startService(serv); 
 		}
		
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				//WHEN user change preferences   
				MyConstants.logMessage("Preferences","onSharedPreferenceChanged", true);
				MyConstants.setAlarm(getBaseContext()); 		
			}
		};

		sharedPrefs.registerOnSharedPreferenceChangeListener(listener);

		//Show Dialog when first open 
		sharedPrefs = getSharedPreferences("PREF_IS_FIRST_OPEN", MODE_PRIVATE);
		final boolean isFirstOpen = sharedPrefs.getBoolean("PREF_IS_FIRST_OPEN", false);
		if (!isFirstOpen) {
			alert.showAlertDialog(MainTabLayoutActivity.this, getString(R.string.phone_infosubject), 
					getString(R.string.phone_infomsg1) + "\r\n" + getString(R.string.phone_infomsg2)
					+ "\r\n" + getString(R.string.phone_infomsg3) + "\r\n" + getString(R.string.phone_infomsg4), null);
			MyConstants.SetIsFirstOpen(getApplicationContext(), true);
		}	
	}  
	
	
	
	public void onResume()
	{
		super.onResume();
		// Sets the static contexts used by GPSTracks and Friends each time this screen resumes.
		GPSTracks.ctx = getApplicationContext();
		Friends.ctx = getApplicationContext();
		if(MyConstants.gpsTracker != null)
			MyConstants.gpsTracker.getLocation();

		TextView t = (TextView) findViewById(R.id.keyTXT);
		SharedPreferences sharedPrefs = getSharedPreferences("PREF_SHORT_ID", MODE_PRIVATE);
		String sID = sharedPrefs.getString("PREF_SHORT_ID", null);
		// With a stored short id the prefixed id is shown; otherwise the fallback id is shown and
		// checkID runs once 5000 ms later.
		if(sID != null){
			t.setText(getString(R.string.yourid) + sID);
		}else{
			t.setText(MyConstants.id(this));
			  _handler.postDelayed( checkID, 5000);
		}
	}

	@Override
	public void onDestroy() {  
		super.onDestroy(); 
		// The static listener holds this screen's views; onCreate sets it again.
		MyConstants.setOnConstantChangeListener(null);

		//Stop GPS when the app closes unless the service should keep running
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// RunService false means nothing else needs location after this screen closes, so GPS is
		// stopped.
		Boolean runService = sharedPrefs.getBoolean("RunService", false);
		if(!runService){
			if(MyConstants.gpsTracker != null){
				//this will stop GPS 
				MyConstants.gpsTracker.stopUsingGPS();
			}
		} 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_tab_layout, menu);
		return true;
	}

	/**
	 * Both ids are checked independently, and true is returned for every item, so all menu
	 * selections count as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.menu_settings) {
	        Intent i = new Intent(this, PreferencesActivity.class);
	        startActivity(i);
	    }

		if (item.getItemId() == R.id.menu_info) {
			
			alert.showAlertDialog(MainTabLayoutActivity.this, getString(R.string.phone_infosubject), 
					getString(R.string.phone_infomsg1) + "\r\n" + getString(R.string.phone_infomsg2)
					+ "\r\n" + getString(R.string.phone_infomsg3) + "\r\n" + getString(R.string.phone_infomsg4), null);
		}
	    
	    return true;
	}
		
	void displayAdd(){
	}


	/**
	 * Set when the binding connects and cleared when the service disconnects.
	 */
	private TestService service;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((TestService.MyBinder) binder).getService();
			Toast.makeText(MainTabLayoutActivity.this, "Connected", Toast.LENGTH_SHORT)
					.show();
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	void doBindService() {
		// BIND_AUTO_CREATE creates TestService if it is not already running.
		bindService(new Intent(this, TestService.class), mConnection, Context.BIND_AUTO_CREATE);
	}




}
