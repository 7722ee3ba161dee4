/*
 * Shows the stored GPS tracks in a list and lets the user select, delete and record tracks. The
 * selected track id, the id of the track being recorded and the recording flag are kept in
 * MyConstants, keyed on the application context, so this activity and other code share them. The
 * data source is opened in onResume and closed in onPause. RefreshList reloads every track into
 * one adapter that is created on the first refresh. Stopping a recording either finalizes the
 * track with end point, distance and duration, or deletes it when no coordinate was stored for it.
 */
package pl.bravilor.phonetracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.ToggleButton;

import java.util.List;

import pl.bravilor.phonetracker.R;
import pl.bravilor.phonetracker.database.GPSCoordinates;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.server.OnHttpGetCompletedListener;
import pl.bravilor.phonetracker.server.networkCommunication;
import pl.bravilor.phonetracker.tmp.AlertDialogManager;
import pl.bravilor.phonetracker.tmp.MyConstants;
import pl.bravilor.phonetracker.tmp.TarackSelectedAdapter;

/**
 * Make action on Track table
 * RECORD, DELETE
 */
public class TracksActivity extends Activity {
	/**
	 * Opened in onResume and closed in onPause; RecordTrack_Click also opens it before creating a
	 * track.
	 */
	private GPSDataSource datasource;
	/**
	 * Stays null until the first RefreshList, which onResume runs, so the click handlers below
	 * rely on onResume having run.
	 */
	TarackSelectedAdapter<GPSTracks> adapter;
	AlertDialogManager alert = new AlertDialogManager();
	
	
	/**
	 * Wires only the list listeners; the adapter and data are loaded later in onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracks_layout);

        datasource = new GPSDataSource(this);
        
		// stworzenie zbioru pryciskow listy.
		ListView listView = (ListView) findViewById(R.id.Tracklist);
		// Gdy wybierzesz gacka to...
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the row that is already highlighted deselects it and stores 0, which
				// onResume and DeleteClick read as "no track selected".
				if (adapter.getSelectedPosition() == position) {
					adapter.setSelectedPosition(-1); //wyłaczenie koloru
					MyConstants.SetIdSelectedTrack(getApplicationContext(), 0);
				}
				else {
					adapter.setSelectedPosition(position); //ustawienie koloru
					GPSTracks track = (GPSTracks) parent.getItemAtPosition(position);
					MyConstants.SetIdSelectedTrack(getApplicationContext(), track.getId());
					
					//przechodz do zakladki mapa.
					TabHost tabHost = (TabHost) getParent().findViewById(android.R.id.tabhost);
					// Requires a parent activity whose layout holds android.R.id.tabhost; after
					// selecting, control moves to its first tab.
					tabHost.setCurrentTab(0);
					
				}
			}

		});
		// A long press on the list then builds its menu in onCreateContextMenu.
		registerForContextMenu(listView);
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  if (v.getId()==R.id.Tracklist) {
	    menu.setHeaderTitle("Track");
	    String[] menuItems = getResources().getStringArray(R.array.track_context_menu);
	    for (int i = 0; i<menuItems.length; i++) {
	      // Each item id equals its array index, so onContextItemSelected can map the id back to
	      // the same string array.
	      menu.add(Menu.NONE, i, i, menuItems[i]);
	    }
	  }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
	  	int menuItemIndex = item.getItemId();
	  	String[] menuItems = getResources().getStringArray(R.array.track_context_menu);
	  	
	  	// Dispatch is by label text, so only an entry that reads exactly "Delete" removes the
	  	// track; every other entry just returns true.
	  	if (menuItems[menuItemIndex].equals("Delete")) {
	  		ListView listView = (ListView) findViewById(R.id.Tracklist);
	  		// info.position is the long-pressed row, not the highlighted one.
	  		GPSTracks track = (GPSTracks) listView.getItemAtPosition(info.position);
	  		datasource.deleteGPSTracks(track);
		    // Clears the highlight because row positions shift once the list is reloaded.
		    this.adapter.setSelectedPosition(-1);
		    RefreshList();
	  	}
		
	  return true;
	}
	
	/**
	 * Open database, refresh list and restore selection
	 */
	@Override
	protected void onResume() {
		// otwarcie bazy
		datasource.open();	    	  
		super.onResume();
		// The list must be reloaded before restoring the highlight, because the loop below reads
		// its rows.
		RefreshList();
		
		ToggleButton recordTrackToggle = (ToggleButton) findViewById(R.id.toggleRecordTrack);
		recordTrackToggle.setChecked(MyConstants.GetStartRecordTrack(getApplicationContext()));
		
		ListView listView = (ListView) findViewById(R.id.Tracklist);
		// jezeli id slected track >0 czyli cos wybrales to :) przejdz po wszytskich elementach i ustaw kolor :)
		if (MyConstants.GetIdSelectedTrack(getApplicationContext())>0) {
			// For example, a stored id of 7 highlights whichever row holds the track with id 7; if
			// none matches, the highlight is left as it was.
			long Selid = MyConstants.GetIdSelectedTrack(getApplicationContext());
			
			for (int i=0;i<listView.getCount();i++){
				GPSTracks track = (GPSTracks) listView.getItemAtPosition(i);
				if (track.getId()==Selid) {
					adapter.setSelectedPosition(i); //ustawienie koloru
				}
			}
		}			
	    // Scrolls to the highlighted row only when it is off screen.
	    if (! isPositionVisible(listView, this.adapter.getSelectedPosition())) {
	    	listView.setSelection(this.adapter.getSelectedPosition());
	    }
	}
	  
	@Override
	protected void onPause() {
		// Closes the database before the superclass pause, mirroring the open-before-resume order
		// above.
		datasource.close();
		super.onPause();
	}	
	
	/**
	 * Start Stop TRack Record
	 * przycis record
	 * RecordTrack_Click
	 * @param view
	 */	
	public void RecordTrack_Click(View view) {
		// Flips the stored flag first, so the branch below acts on the new state: true starts a
		// recording, false stops it.
		MyConstants.SetStartRecordTrack(getApplicationContext(), !MyConstants.GetStartRecordTrack(getApplicationContext()));
	
		if (MyConstants.GetStartRecordTrack(getApplicationContext())) {
			//Tworze zadanie zapisualem ze klent chce zaczac rejestracje
			OnHttpGetCompletedListener httpListener = new OnHttpGetCompletedListener() {
				@Override
				public void OnHttpGetCompleted(String result, int responseCode) {
				}
			};		
			// The server response is ignored; the listener has an empty body.
			networkCommunication.sendLogMessageToServer(getApplication(),"Track", "Request to start recording track.",httpListener);
		
			//sprawdzam czy wlaczony jest GPS
			if (!MyConstants.getIS_GPS_AVAILABLE()) MyConstants.gpsTracker.showSettingsAlert(this);
	
			// tworze range w bazie
			datasource.open();	
			// A start point of 0 marks "not set yet"; the stop branch checks for it.
			GPSTracks newTrack = new GPSTracks();
			newTrack.settrackdistance(0.0);
			newTrack.settrackstartpoint(0);
			newTrack.settrackendpoint(0);
			newTrack.settrackstatus("Record");
			newTrack.settracktime(0);
		
			//zapis ID tracka.
			MyConstants.SetIdRecTrack(getApplicationContext(), datasource.createGPSTracks(newTrack).getId());
			// Cleared so the start point of the new track is set afresh.
			MyConstants.isStartPointSet = false;
			Log.d("GPS","ID Track = "+ MyConstants.GetIdRecTrack(getApplicationContext()));
		} else	{
			// Both the track and its last stored coordinate are looked up by the recording id.
			GPSTracks gpsTrack = datasource.getGPSTrackByID(MyConstants.GetIdRecTrack(getApplicationContext()));
			GPSCoordinates gps = datasource.getLastGPSCoordinates(MyConstants.GetIdRecTrack(getApplicationContext()));
			//Sprawdz czy pobrales gps z bazy.
			if (gps!=null && gpsTrack!=null) {
				// If no start point was recorded, the last coordinate becomes both start and end,
				// which gives a duration of 0.
				if (gpsTrack.gettrackstartpoint() ==0) gpsTrack.settrackstartpoint(gps.getId());
			
				gpsTrack.settrackendpoint(gps.getId());
				gpsTrack.settrackdistance(CalculateDistnace(gpsTrack));
				gpsTrack.settracktime(CalculateTime(gpsTrack));
				gpsTrack.settrackstatus("Stop");			
				datasource.updateGPSTrack(gpsTrack);
			} else if (gpsTrack!=null) {
				// A track that never received a coordinate is removed rather than kept empty.
				datasource.deleteGPSTracks(gpsTrack); // usunmy cos co nic do bazy nie wlazł.
			}
			// 0 means no track is being recorded.
			MyConstants.SetIdRecTrack(getApplicationContext(), 0); // zerujemy ID nagrywanego tracka
			MyConstants.isStartPointSet = false;
		}
		RefreshList();
	}

	/**
	 * refresh list
	 * RefreshList
	 */	
	private void RefreshList(){
		// Wczytaj listę tracków do listview.
		List<GPSTracks> tracks = datasource.getAllGPSTracks();
		ListView listView = (ListView) findViewById(R.id.Tracklist);
		if (this.adapter==null) {	
			// Created once and then refilled with clear and addAll, so the same adapter keeps its
			// selected position across refreshes.
			this.adapter = new TarackSelectedAdapter<GPSTracks>(this, R.layout.rowlayout, R.id.label, tracks); 
			listView.setAdapter(this.adapter);
		} else {
			adapter.clear();
			adapter.addAll(tracks);
		}
	}
	
	/**
	 * Calculate track duration
	 * CalculateTime
	 * @param track
	 * @return time
	 */	
	private long CalculateTime(GPSTracks track) {
		long time = 0;
		// The duration is the end time minus the start time in milliseconds; a start at 12:00:00
		// and an end at 12:05:00 give 300000.
		GPSCoordinates sp 	= datasource.getGPSCoordinatesByID(track.gettrackstartpoint());
		GPSCoordinates ep 	= datasource.getGPSCoordinatesByID(track.gettrackendpoint());
		long st = sp.getGpsdate().getTime();
		long et = ep.getGpsdate().getTime();	
		time = et - st;		
		return time;
	}
	
	/**
	 * Calculate track distance
	 * CalculateDistnace
	 * @param track
	 * @return distance
	 */	
	private double CalculateDistnace (GPSTracks track) {
		double distance = 0.0;
		List<GPSCoordinates> gpsCoordinates = datasource.getAllGPSCoordinatesByTrack(track.getId());
		
		// Sprawdź czy dostałes coś z bazy, :) 
		if (gpsCoordinates==null) return 0;
		
		// Sums the legs between consecutive points, so a list with fewer than two points gives 0.
		for (int i=1;i<gpsCoordinates.size();i++){
			distance += haversineDistance(gpsCoordinates.get(i-1), gpsCoordinates.get(i));
		}
		
		// Rounds to two decimals: 3.14159 becomes 314.159, which rounds to 314, which gives 3.14.
		return Math.round(distance*100)/100.0;
	}
	
	/**
	 * Calculate distance between points P1 and P2
	 * @param startLocation GPSCoordinates
	 * @param endLocation GPSCoordinates
	 * @return distance
	 */	
	private double haversineDistance(GPSCoordinates startLocation, GPSCoordinates endLocation) {
	  	// The Earth's radius in kilometres, so the result is in kilometres.
	  	double earthRadius = 6367; // units km
	  	double lat1 = DegtoRad(startLocation.getGpslat());
	  	double lon1 = DegtoRad(startLocation.getGpslon());
	  	double lat2 = DegtoRad(endLocation.getGpslat());
	  	double lon2 = DegtoRad(endLocation.getGpslon());
	  	double dLat = lat2 - lat1;
	  	double dLon = lon2 - lon1;
	  	
	  	// The haversine term: the square of the sine of half the latitude difference, plus the
	  	// cosines of both latitudes times the square of the sine of half the longitude difference.
	  	double cordLength = Math.pow(Math.sin(dLat / 2), 2)
	    		+ Math.cos(lat1) * Math.cos(lat2)
	    		* Math.pow(Math.sin(dLon / 2), 2);
	    
	  	// The central angle in radians, computed as 2·atan2(√a, √(1−a)); multiplying it by the
	  	// radius gives the arc length.
	  	double centralAngle = 2 * Math.atan2(Math.sqrt(cordLength),
	    		Math.sqrt(1 - cordLength));
	  	
	  	return earthRadius * centralAngle;
	}	
	
	/**
	 * DegtoRad 
	 * Conversion from grade to radian
	 * @param x
	 * @return radian
	 */	
	private double DegtoRad(double x) {
		// 180 degrees gives π.
		return Math.PI*x/180;	
	}
	
	/**
	 * RadtoDeg 
	 * Conversion from radian to grade
	 * @param x
	 * @return grade
	 */	
	private double RadtoDeg(double x) {
		// Inverse of DegtoRad: π gives 180.
		return 180*x/Math.PI;	
	}
	
	/**
	 * isPositionVisible
	 * true, false
	 * @param listView
	 * @param pos
	 * @return boolean
	 */	
	private boolean isPositionVisible(ListView listView, int pos) {
		boolean result = false;
	    
		// Rejects a null list, -1 (no selection) and positions beyond the last row.
		if ( (listView != null) && (pos >= 0) && (pos < listView.getCount()) ) {
			int first = listView.getFirstVisiblePosition();
			int last  = listView.getLastVisiblePosition();
	        
			// Both ends are inclusive, matching the first and last visible positions.
			if (pos >= first && pos <= last) result = true;
		}
	    
		return result;
	}
	
	/**
	 * DeleteClick
	 * przycisk delete
	 * 
	 */	
	public void DeleteClick(View view) {
		// Deletes the track stored as selected, not a long-pressed row; with no selection stored,
		// confirming does nothing.
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
	    confirm.setTitle(R.string.track_delete_sbj);
	    confirm.setMessage(getString(R.string.track_delete_msg));
	    confirm.setCancelable(true);
        confirm.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

				// Deletes the selected track; recording is reset only when that track is the one
				// being recorded, so the toggle then shows off.
				if (MyConstants.GetIdSelectedTrack(getApplicationContext())>0) {
					long id_t = MyConstants.GetIdSelectedTrack(getApplicationContext());
					GPSTracks gpsTrack = datasource.getGPSTrackByID(id_t);
					if (gpsTrack!=null) {
						datasource.deleteGPSTracks(gpsTrack); // usuwamy dane
						if (id_t == MyConstants.GetIdRecTrack(getApplicationContext())) {
							MyConstants.SetIdRecTrack(getApplicationContext(), 0); // zerujemy ID nagrywanego tracka
							MyConstants.SetStartRecordTrack(getApplicationContext(), false);
							MyConstants.isStartPointSet = false;
						}
						// Clears the selection so a deleted id is not restored in onResume.
						MyConstants.SetIdSelectedTrack(getApplicationContext(), 0); // zeruje bo to domyslnie
						RefreshList();
						ToggleButton recordTrackToggle = (ToggleButton) findViewById(R.id.toggleRecordTrack);
						recordTrackToggle.setChecked(MyConstants.GetStartRecordTrack(getApplicationContext()));
					}
				}

	        }
         });
         // Cancelling only closes the dialog.
         confirm.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog,int id){
             }
         });
         AlertDialog alertDialog = confirm.create();
         alertDialog.show();	// pokaz dialogbox.	

	}	
	
    /**
     * przycisk help
     */
	public void HelpClick(View view) {
	     // Only the HelpBTN view shows help; other ids fall through.
	     switch (view.getId()) {
	     case R.id.HelpBTN:
	    	 // Passes null as the last argument to showAlertDialog.
	    	 alert.showAlertDialog(this, getString(R.string.find_addhelpsbj), getString(R.string.track_help_msg), null);	       
	      break;
	     }
	}

     
}
