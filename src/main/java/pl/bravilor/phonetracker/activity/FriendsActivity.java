/*
 * Shows the friends stored in the local GPSDataSource as a selectable list and lets the user add
 * friends, confirm waiting friend requests and mark the selected friend for deletion, each through
 * dialogs. The database is opened in onResume and closed in onPause, and RefreshList reloads the
 * list from it after every change. Tapping a friend stores its id through MyConstants as the
 * selected friend and switches the parent tab host to its first tab; onResume reads that id back
 * to highlight the row. Server replies are decrypted, parsed as XML and written back into the
 * friend's status or GPS fields before the list is refreshed.
 */
package pl.bravilor.phonetracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.bravilor.phonetracker.R;
import pl.bravilor.phonetracker.database.FriendRequests;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.server.OnHttpGetCompletedListener;
import pl.bravilor.phonetracker.server.networkCommunication;
import pl.bravilor.phonetracker.tmp.ConfirmItem;
import pl.bravilor.phonetracker.tmp.FriendSelectedAdapter;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class FriendsActivity extends Activity {
	/**
	 * Created by the first RefreshList call, which onResume makes, so it is null until the screen
	 * first resumes. Its selected position is -1 when no row is highlighted.
	 */
	private FriendSelectedAdapter<Friends>  adapter;
	/**
	 * Opened in onResume and closed in onPause, so database calls here run while the screen is
	 * resumed.
	 */
	private GPSDataSource datasource;
	/**
	 * Listeners are created lazily and kept, so repeated server calls reuse one instance each.
	 */
	private OnHttpGetCompletedListener httpl;
	private OnHttpGetCompletedListener httplfriend; 
	private OnHttpGetCompletedListener httplfriendXML; 
	 
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.friends_layout);

		datasource = new GPSDataSource(this);

		ListView listview = (ListView) findViewById(R.id.Friendslist);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the highlighted row clears the selection and stores 0, which onResume
				// treats as no selection because it only restores ids above 0.
				if(adapter.getSelectedPosition() == position){
					adapter.setSelectedPosition(-1);
					MyConstants.SetIdSelectedFriend(getApplicationContext(), 0);
				}
				else{
					adapter.setSelectedPosition(position);
					Friends fr = (Friends)parent.getItemAtPosition(position);
					MyConstants.SetIdSelectedFriend(getApplicationContext(), fr.getId());
					//switch to the map tab
					TabHost mTabHost = (TabHost) getParent().findViewById(android.R.id.tabhost);
				 	mTabHost.setCurrentTab(0);	
				}
			}
		});

	}

	/**
	 * The first call builds the adapter and attaches it to the list; later calls keep the adapter
	 * and swap its contents for a fresh read of all friends.
	 */
	private void RefreshList(){

		List<Friends> frList = datasource.getAllFriends();
		ListView listview = (ListView) findViewById(R.id.Friendslist);
		if(adapter == null){
		    adapter = new FriendSelectedAdapter<Friends>(this, R.layout.rowlayout, R.id.label, frList);
			listview.setAdapter(adapter);
		}else{
			adapter.clear();
			adapter.addAll(frList);
		}

	}


	/**
	 * Returns true only for an index inside the list that lies in the visible window; a null list,
	 * a negative index or an index past the count gives false. With rows 3 to 8 visible, pos 5
	 * gives true and pos 9 gives false.
	 */
	private boolean isPositionVisible(ListView listView, int pos){

		boolean returnValue = false;

		if(listView!=null)

			if(pos >= 0)

				if(pos < listView.getCount()){

					int first = listView.getFirstVisiblePosition();

					int last = listView.getLastVisiblePosition();

					if(pos>=first && pos<=last)

						returnValue = true;

					else

						returnValue = false;

				}else returnValue = false;

					return returnValue;

	}

	/**
	 * Showing the dialog does not wait for the user, so the RefreshList at the end runs straight
	 * away; the positive button refreshes again after inserting.
	 */
	public void AddClick(View v){
		switch (v.getId()) {
		case R.id.AddBTN:{				
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater li = getLayoutInflater();			
			alertDialogBuilder.setTitle(getString(R.string.friends_addFriend));			
			alertDialogBuilder.setView(li.inflate(R.layout.dialog_signin, null))
			.setPositiveButton("Add", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					EditText nameTXT = (EditText)((Dialog)dialog).findViewById(R.id.friendname);
					EditText keyTXT = (EditText)((Dialog)dialog).findViewById(R.id.idkey);
					// A blank name or key only shows a toast; the dialog is dismissed by the
					// button, so nothing is saved and the user must reopen it.
					if(nameTXT.getText().toString().trim().equals(""))
						Toast.makeText(FriendsActivity.this, getString(R.string.friends_entername), Toast.LENGTH_LONG).show();
					else if(keyTXT.getText().toString().trim().equals(""))
						Toast.makeText(FriendsActivity.this, getString(R.string.friends_enterkey), Toast.LENGTH_LONG).show();
					else{
						Friends fr = new Friends();
						fr.setFriendAccuracy(0.0);
						// The key is upper-cased, while the name is stored as typed, untrimmed.
						// The coordinates are zero, the status is "New" and the date is now,
						// standing until a location update arrives.
						fr.setFriendKey(keyTXT.getText().toString().toUpperCase());
						fr.setFriendLat(0.0);
						fr.setFriendLon(0.0);
						fr.setFriendName(nameTXT.getText().toString());
						fr.setFriendProv("");
						fr.setFriendStatus("New");
						fr.setFriendPosDate(new Date());
						datasource.createFriends(fr);						
						RefreshList();
					}
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();			

		}
			break;
		default:
			break;

		}
		RefreshList();
	}

	public void ConfirmClick(View v){		
		switch (v.getId()) {
		case R.id.ConfirmBTN	:
		{	
			// Only requests whose status is "Waiting" are offered. The array has the list's size,
			// so array index i matches dialog item position i.
			List<FriendRequests> reqestsList = datasource.getFriendRequestsByStatus("Waiting");
			final ConfirmItem[] confirmItems = new ConfirmItem[reqestsList.size()];
			int i = 0;
			for (FriendRequests request : reqestsList)
			{
				confirmItems[i++] =  new ConfirmItem(request.getFriendName(),request.getFriendKey());
			    
			} 
			
			ArrayAdapter<ConfirmItem> adapter = new ArrayAdapter<ConfirmItem>(this,
			        android.R.layout.select_dialog_item, confirmItems);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.friends_confirm));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Copied into a final local so the nested button listener can reach the tapped
			    	// index.
			    	final int itemId = item;
			    	AlertDialog.Builder confirm = new AlertDialog.Builder(FriendsActivity.this);
					confirm.setMessage(getString(R.string.friends_questionsendlocation) + " - " + confirmItems[item].toString());
					confirm.setCancelable(true);
					confirm.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String friendKey = confirmItems[itemId].getKey();
							// The request is matched by key and set to "Confirmed"; the friend
							// list is not refreshed because requests are not shown in it.
							datasource.updateFriendRequestStatus(friendKey, "Confirmed");
						}
					});
					confirm.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					AlertDialog dialog2 = confirm.create();
					dialog2.show();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}  
			break;
		default:
			break;

		}
	}

	/**
	 * Deletion only sets the selected friend's status to "ToDelete"; the row itself stays in the
	 * database.
	 */
	public void DeleteClick(View v){		
		switch (v.getId()) {
		case R.id.DeleteBTN	:
		{	

			AlertDialog.Builder confirm = new AlertDialog.Builder(FriendsActivity.this);
			confirm.setTitle(R.string.friends_delete_sbj);
			confirm.setMessage(getString(R.string.friends_delete_msg));
			confirm.setCancelable(true);
			confirm.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					long idSelFriend = MyConstants.GetIdSelectedFriend(getApplicationContext());
					Friends fr = datasource.getFriendsByID(idSelFriend);
					// When no stored friend matches the saved id, for example 0 after deselecting,
					// nothing is updated.
					if(fr!=null){
						datasource.updateFriendStatus(fr.getFriendKey(), "ToDelete");
					}
				}

	
			});
			confirm.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			AlertDialog dialog = confirm.create();
			dialog.show();
		}
			break;
		default:
			break;

		}  
		// Runs as soon as the dialog is shown, before the user answers.
		RefreshList();
	}    

	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Opened before super.onResume and RefreshList, since RefreshList reads from the database.
		datasource.open();
		super.onResume();
		RefreshList();

		//select position on Active Friend
		ListView listview = (ListView) findViewById(R.id.Friendslist);

		// Scans every row for the stored id; for example, stored id 7 found at row 2 calls
		// setSelectedPosition(2). There is no break, so a later row with the same id would win.
		if(MyConstants.GetIdSelectedFriend(getApplicationContext())>0){
			long SelectedFriendId = MyConstants.GetIdSelectedFriend(getApplicationContext());
			for(int i = 0; i < listview.getCount(); i++){
                        Friends fr = (Friends)listview.getItemAtPosition(i);
                        if(fr.getId() == SelectedFriendId){
                                adapter.setSelectedPosition(i);
                               
                        }
			}
		}

	}

	private void sendNewFriendToServer(Friends friend){
		if(httpl == null){
			httpl= new OnHttpGetCompletedListener() {
				@Override
				public void OnHttpGetCompleted(String result, int responseCode) {
					// Runs when the add-friend request completes, handing the raw reply to the
					// parser below.
					addNewFriendCompleted(result, responseCode);
				}				
			};

		} 
		networkCommunication.addNewFriend(getApplicationContext(),  friend, httpl);
	}
	
	private void getFriendLocation(Friends friend){
		if(httplfriendXML == null){
			httplfriendXML = new OnHttpGetCompletedListener() {
				@Override
				public void OnHttpGetCompleted(String result, int responseCode) {
					getFriendLocationCompleted(result, responseCode);
				}				
			};
		} 
		networkCommunication.getFriendLocation(getApplicationContext(), friend, httplfriendXML); 
	}
	
	/**
	 * Expects the decrypted reply to hold an operationResponse element carrying userID, friendID
	 * and friendStatus attributes; only the first such element is read.
	 */
	private void addNewFriendCompleted(String result, int responseCode){
		MyConstants.logMessage("Friend", result, false);
		String decryptedResult = networkCommunication.decryptResponse(result);
		MyConstants.logMessage("Friend", decryptedResult, false);
		Document doc = networkCommunication.createXMLDocument(decryptedResult); 
		MyConstants.logMessage("XMLResponse", networkCommunication.getXMLDocumentContent(doc), false); 
		NodeList nl = doc.getElementsByTagName("operationResponse");
		Node operationResponseNode = nl.item(0);
		String userID = operationResponseNode.getAttributes().getNamedItem("userID").getNodeValue();
		String friendID = operationResponseNode.getAttributes().getNamedItem("friendID").getNodeValue();
		String friendStatus = operationResponseNode.getAttributes().getNamedItem("friendStatus").getNodeValue();
		
		// The server's friendID is passed as the key for the status update.
		datasource.updateFriendStatus(friendID, friendStatus);
		
		RefreshList();
	}

	private void getFriendLocationCompleted(String result, int responseCode){
		MyConstants.logMessage("Friend", result, false);
		String decryptedResult = networkCommunication.decryptResponse(result);
		MyConstants.logMessage("Friend", decryptedResult, false);
		Document doc = networkCommunication.createXMLDocument(decryptedResult); 
		MyConstants.logMessage("XMLResponse", networkCommunication.getXMLDocumentContent(doc), false);
		
		NodeList list = doc.getElementsByTagName("operationResponse");
		Node operationResponseNode = list.item(0);
		
		// Reads friendID, lat, lng, accuracy and lastVailidPositionTime from the first
		// operationResponse element; each must be present.
		String friendID = operationResponseNode.getAttributes().getNamedItem("friendID").getNodeValue();
		String slat = operationResponseNode.getAttributes().getNamedItem("lat").getNodeValue();
		String slng = operationResponseNode.getAttributes().getNamedItem("lng").getNodeValue();
		String saccuracy = operationResponseNode.getAttributes().getNamedItem("accuracy").getNodeValue();
		String lastVailidPositionTime = operationResponseNode.getAttributes().getNamedItem("lastVailidPositionTime").getNodeValue();
		
		// Commas become dots so decimal-comma numbers parse, for example "52,23" becomes 52.23.
		double lat = Double.parseDouble(slat.replace(",", "."));
        double lng = Double.parseDouble(slng.replace(",", "."));
        double accuracy = Double.parseDouble(saccuracy.replace(",", "."));
        Date locationTime= new Date();
        
        // The expected timestamp joins the date and the time with an underscore.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        
        try {
        	locationTime = sdf.parse(lastVailidPositionTime);
        } catch (Exception e) {
            // keep current time when the server date can't be parsed
        } 
        // When parsing fails, locationTime keeps the current time set above.
        datasource.updateFriendGPS(friendID, lat, lng, accuracy, locationTime); 
        RefreshList();
	}
	
}
