/*
 * Lists the stored friends, lets the user select one, add one through a dialog or delete the
 * selected one, and asks the server for the selected friend's position. The selection is kept as a
 * friend id through MyConstants, so onResume can rebuild the list and highlight the matching row
 * again. FindClick disables the Find button and shows a progress bar; the HTTP listener then hands
 * the reply to sendDataToServerCompleted, which decrypts and parses it and passes each getPosition
 * element to processGetPositionResponse. That method stores the coordinates and may switch the
 * parent tab host to its first tab. The data source is opened in onResume and closed in onPause,
 * so the click handlers' database calls expect a resumed activity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.bravilor.phonetracker.R;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.server.OnHttpGetCompletedListener;
import pl.bravilor.phonetracker.server.networkCommunication;
import pl.bravilor.phonetracker.tmp.AlertDialogManager;
import pl.bravilor.phonetracker.tmp.FriendSelectedAdapter;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class FindFriendsActivity extends Activity {
    private GPSDataSource datasource;
    /**
     * Listener for position requests, created on the first FindClick and reused by later requests.
     */
    private OnHttpGetCompletedListener httpl;
    private OnHttpGetCompletedListener httplfriend;
    private OnHttpGetCompletedListener httplfriendXML;
    /**
     * Shows the help and info dialogs used by the add, help and position-result paths.
     */
    AlertDialogManager alert = new AlertDialogManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friends_layout);
        // Create the data source; it is opened in onResume
        datasource = new GPSDataSource(this);

        ListView listView = (ListView) findViewById(R.id.FindFriendslist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {


                // Tapping the highlighted row again clears the highlight and stores 0, which the >
                // 0 check in onResume treats as no selection.
                if(adapter.getSelectedPosition() == position){
                    adapter.setSelectedPosition(-1);
                    MyConstants.SetIdSelectedFriend(getApplicationContext(), 0);
                }else{
                    adapter.setSelectedPosition(position);
                    // The adapter is filled from getAllFriends, so every row item can be cast to
                    // Friends and its database id stored.
                    Friends friend = (Friends) parent.getItemAtPosition(position);
                    MyConstants.SetIdSelectedFriend(getApplicationContext(), friend.getId());

                }
            }

        });

    }


/**
 * Created on the first RefreshList call, which runs from onResume, so it exists before any row can
 * be clicked.
 */
private FriendSelectedAdapter<Friends> adapter;
    private void RefreshList() {
        List<Friends> frList = datasource.getAllFriends();
        ListView listView = (ListView) findViewById(R.id.FindFriendslist);
            // The first call builds the adapter and attaches it. Later calls replace its contents
            // in place, so the ListView keeps the same adapter object and its selected-position
            // value.
            if(adapter == null) {
               adapter = new FriendSelectedAdapter<Friends>(this, R.layout.rowlayout, R.id.label, frList);
        listView.setAdapter(adapter);
         }else{
                adapter.clear();
                adapter.addAll(frList);
            }
    }
    /**
     * Returns true only for a valid index inside the range of rows currently drawn; for example,
     * with first 3 and last 9, position 5 gives true and 10 gives false.
     */
    private boolean isPositionVisible(ListView listView, int pos)
    {
        if(listView == null
                || pos < 0
                || pos >= listView.getCount())
        {
            return false;
        }
        int first = listView.getFirstVisiblePosition();
        int last  = listView.getLastVisiblePosition();

        return pos >= first && pos <= last;
    }
    @Override
    protected void onPause() {
        // Closes the database before the activity pauses, matching the open in onResume.
        datasource.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The database must be open before RefreshList reads the friends table.
        datasource.open();
        super.onResume();
        RefreshList();
        ListView listView = (ListView) findViewById(R.id.FindFriendslist);
        if(MyConstants.GetIdSelectedFriend(getApplicationContext()) > 0) {
            long selectedFriend = MyConstants.GetIdSelectedFriend(getApplicationContext());
            // Matches the stored id against each row's friend id; if that friend no longer exists,
            // no row is highlighted.
            for (int i = 0; i < listView.getCount(); i++) {
                Friends fr = (Friends) listView.getItemAtPosition(i);
                if(fr.getId()==selectedFriend){
                    adapter.setSelectedPosition(i);
                }
            }
        }
    }

    public void AddClick(View view) {

        switch (view.getId()) {
            case R.id.AddFriendBTN:


                List<Friends> frlist =  datasource.getAllFriends();

                // Counts the stored friends. With three already stored, i becomes 3, which is
                // greater than 2, so a fourth friend is refused with a toast and a log message
                // sent to the server.
                int i=0;
                for (Friends friends : frlist) {
                    i++;
                }

                if (i>2){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.find_frlimit), Toast.LENGTH_LONG).show();
                    OnHttpGetCompletedListener httpli = new OnHttpGetCompletedListener() {
                        public void OnHttpGetCompleted(String result, int responseCode) {
                        }
                    };
                    networkCommunication.sendLogMessageToServer(getApplication() , "AddFriend", "Request to add more than 3 friend." , httpli);
                    // Leaving here skips the default branch, so the list is not refreshed when the
                    // limit is hit.
                    break;
                }else {

                    // This branch has no break, so after the dialog is shown control falls into
                    // default and RefreshList runs while the dialog is still open.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = getLayoutInflater();
                    builder.setTitle(getString(R.string.friends_addFriend));

                    builder.setView(inflater.inflate(R.layout.dialog_signin, null))
                            // Add action buttons
                            .setPositiveButton(getString(R.string.friends_add),
                                    new DialogInterface.OnClickListener() {
                                        // AlertDialog buttons dismiss the dialog on click, so a
                                        // blank name or key only shows a toast and the user must
                                        // open the dialog again.
                                        public void onClick(DialogInterface dialog, int id) {
                                            EditText nameTXT = (EditText) ((Dialog) dialog).findViewById(R.id.friendname);
                                            EditText keyTXT = (EditText) ((Dialog) dialog).findViewById(R.id.idkey);
                                            if (nameTXT.getText().toString().trim().equals("")) {
                                                Toast.makeText(FindFriendsActivity.this, getString(R.string.friends_entername), Toast.LENGTH_LONG).show();
                                                return;
                                            } else if (keyTXT.getText().toString().trim().equals("")) {
                                                Toast.makeText(FindFriendsActivity.this, getString(R.string.friends_enterkey), Toast.LENGTH_LONG).show();
                                                return;
                                            } else {
                                                Friends fr = new Friends();
                                                fr.setFriendAccuracy(0);
                                                // The key is upper-cased before it is stored, and
                                                // later position requests send it as stored. The
                                                // name is kept exactly as typed, while the
                                                // coordinates, accuracy and provider start empty or
                                                // at zero until a position arrives.
                                                fr.setFriendKey(keyTXT.getText().toString().toUpperCase());
                                                fr.setFriendLat(0);
                                                fr.setFriendLon(0);
                                                fr.setFriendName(nameTXT.getText().toString());
                                                fr.setFriendProv("");
                                                fr.setFriendStatus("Find");
                                                // The deprecated Date constructor counts the year
                                                // from 1900 and uses the local time zone.
                                                fr.setFriendPosDate(new Date(100, 0, 1));
                                                datasource.createFriends(fr);
                                                // Refreshes after the insert so the new friend
                                                // appears in the list.
                                                RefreshList();
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(R.string.friends_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }).setNeutralButton(getString(R.string.friends_help),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The neutral button opens the same help text that HelpClick
                                    // shows.
                                    alert.showAlertDialog(FindFriendsActivity.this, FindFriendsActivity.this.getString(R.string.find_addhelpsbj)
                                            , FindFriendsActivity.this.getString(R.string.find_addhelpmsg), null);
                                }
                            });
                    builder.create().show();
                }

                default:
                    RefreshList();
                break;
        }
    }


    public void FindClick(View view) {

        // The friend is looked up by the stored id. With no selection, or a deleted friend, the
        // lookup finds nothing and a toast is shown instead of a request.
        long selectedFriend = MyConstants.GetIdSelectedFriend(getApplicationContext());
        Friends fr = datasource.getFriendsByID(selectedFriend);
        if (fr == null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.find_alert), Toast.LENGTH_LONG).show();
            return;
        } else {
            if (httpl == null) {
                httpl = new OnHttpGetCompletedListener() {
                    public void OnHttpGetCompleted(String result, int responseCode) {
                        sendDataToServerCompleted(result, responseCode);
                    }
                };
            }

            // Disabling Find blocks repeated requests; sendDataToServerCompleted enables it again
            // for every response code.
            Button b = (Button) findViewById(R.id.FindBTN);
            b.setEnabled(false);

            LinearLayout linlaProgress;
            //make the progressbar visible
            linlaProgress = (LinearLayout) findViewById(R.id.linlaProgress);
            linlaProgress.setVisibility(View.VISIBLE);
            // Sends the friend's stored key, and the reply arrives through httpl.
            networkCommunication.getPersonPosition(getApplication(), fr.getFriendKey(), httpl);
        }
    }

    /**
     * Runs from httpl. It first hides the progress bar and re-enables Find, so the screen is
     * restored even when the reply is an error.
     */
    private void sendDataToServerCompleted(String result, int responseCode) {
        //make the progress invisible
        LinearLayout linlaProgress = (LinearLayout) findViewById(R.id.linlaProgress);
        linlaProgress.setVisibility(View.GONE);
        Button b = (Button) findViewById(R.id.FindBTN);
        b.setEnabled(true);


        // A 404 shows a toast and then also goes through the non-200 branch, which logs the raw
        // result.
        if (responseCode == 404) {
            Toast.makeText(this, getString(R.string.error404), Toast.LENGTH_LONG).show();
        }
        if (responseCode != 200) {
            MyConstants.logMessage("XMLResponseError", result, true);
            return;
        } else {

            String decrypted = networkCommunication.decryptResponse(result);
            // If decryption gives null, the method returns without a message; the progress UI was
            // already restored above.
            if (decrypted == null) {
                return;
            } else {
                Document doc = networkCommunication.createXMLDocument(decrypted);
                NodeList nodeList = doc.getElementsByTagName("operationResponse");
                // Only element nodes whose type attribute is getPosition are handled; other
                // operation responses are skipped.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    if (node.getAttributes().getNamedItem("type").getNodeValue().equals("getPosition")) {
                        processGetPositionResponse(node);
                    }
                }
            }
        }
    }

    /**
     * Reads every attribute before checking respCode, so each one must be present on the element
     * even for NOUSER or NOCOORD replies.
     */
    private void processGetPositionResponse(Node operationResponse) {


        String userID = operationResponse.getAttributes().getNamedItem("userID").getNodeValue();
        String personID = operationResponse.getAttributes().getNamedItem("personID").getNodeValue();
        String slat = operationResponse.getAttributes().getNamedItem("lat").getNodeValue();
        String slng = operationResponse.getAttributes().getNamedItem("lng").getNodeValue();
        String saccuracy = operationResponse.getAttributes().getNamedItem("accuracy").getNodeValue();
        String lastVailidPositionTime = operationResponse.getAttributes().getNamedItem("lastVailidPositionTime").getNodeValue();
        String respCode = operationResponse.getAttributes().getNamedItem("respCode").getNodeValue();


        // NOUSER and NOCOORD only show information dialogs; any other respCode is treated as a
        // position to store.
        if (respCode.equals("NOUSER")) {
            alert.showAlertDialog(this, getString(R.string.menu_info),
                    getString(R.string.find_nouser) + "\r\n" + getString(R.string.find_addhelpmsg ), false);
        } else if(respCode.equals("NOCOORD")){
            alert.showAlertDialog(this, getString(R.string.menu_info),
                    getString(R.string.find_nopoint) , null);
        } else {
            // Commas become dots so that values written with a decimal comma parse, for example
            // "52,2297" becomes 52.2297.
            double lat = Double.parseDouble(slat.replace(",", "."));
            double lng = Double.parseDouble(slng.replace(",", "."));
            double accuracy = Double.parseDouble(saccuracy.replace(",", "."));
            Date locationTime = new Date();
            // The server time is parsed as GMT in the form year-month-day, underscore,
            // hours:minutes:seconds; if parsing fails, locationTime keeps the current time set
            // above.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            try {
                locationTime = sdf.parse(lastVailidPositionTime);
            } catch (Exception ex) {
            }

            // The data source is opened and closed around the update because this runs from the
            // network callback.
            datasource.open();
            datasource.updateFriendGPS(personID, lat, lng, accuracy, locationTime);
            datasource.close();
            // Switches to the parent's first tab only when both values are positive. For example,
            // 52.2 and 21.0 switch tabs, while a friend with a zero or negative coordinate stays
            // on this screen.
            if (lat > 0 && lng > 0) {
                TabHost tabHost = (TabHost) getParent().findViewById(android.R.id.tabhost);
                tabHost.setCurrentTab(0);
            }
        }
    }

    /**
     * Asks for confirmation before deleting. The friend is found by the stored id, and the list is
     * refreshed whether or not one was found.
     */
    public void DeleteClick(View view) {

        switch (view.getId()) {
            case R.id.DeleteFriendBTN:
                AlertDialog.Builder confirm = new AlertDialog.Builder(this);
                confirm.setTitle(R.string.friends_delete_sbj);
                confirm.setMessage(getString(R.string.friends_delete_msg));
                confirm.setCancelable(true);
                confirm.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        long selectedFriend = MyConstants.GetIdSelectedFriend(getApplicationContext());
                        Friends fr = datasource.getFriendsByID(selectedFriend);
                        if (fr != null) {
                            // The stored selected id is not reset here, so it keeps pointing at
                            // the deleted row's id.
                            datasource.deleteFriends(fr);
                        }
                        RefreshList();
                    }
                });

                confirm.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                AlertDialog confirmDialog = confirm.create();
                confirmDialog.show();
                break;
        }
    }
    /**
     * Shows the same help text as the add dialog's help button.
     */
    public void HelpClick(View view) {

        switch (view.getId()) {
            case R.id.HelpBTN:
                alert.showAlertDialog(this, getString(R.string.find_addhelpsbj)
                        , getString(R.string.find_addhelpmsg), null);
        }
    }

    }
