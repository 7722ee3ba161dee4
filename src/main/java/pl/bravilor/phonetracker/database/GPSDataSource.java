/*
 * Maps location points, tracks, friends and friend requests to SQLite rows and back. Each create
 * method inserts a row and then re-reads it by the returned id, so the caller gets an object
 * carrying the stored _id. Each read walks a cursor through a private mapper that reads columns by
 * their position in the matching column array. Track rows are completed with start and end dates
 * by looking up the points their start and end ids name, which costs two extra queries per track.
 */
package pl.bravilor.phonetracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps the SQLite tables GPSCoordinates, GPSTracks, Friends and FriendRequests; every public
 * method reopens the database when it is closed.
 */
public class GPSDataSource {

    // Database fields
    private SQLiteDatabase database;

    /**
     * The order of these names sets the indices the cursorTo mappers read, with _id always at 0.
     * Adding or reordering a column means changing the matching mapper in the same way.
     */
    private String[] GPSCoordColumns = { "_id", "gpsdate", "gpslat", "gpslon", "gpsprovider", "gpsaccuracy",
            "trackid" };
    private String[] GPSTracksColumns = { "_id", "trackdistance", "tracktime", "trackstartpoint", "trackendpoint",
            "trackstatus" };
    private String[] FriendsColumns = { "_id", "friendname", "friendkey", "friendposdate", "friendlat", "friendlon",
            "friendprov", "friendaccuracy", "friendstatus", "friendimg" };
    private String[] FriendRequestsColumns = { "_id", "friendname", "friendkey", "friendstatus" };
    private MySQLiteHelper dbHelper;

    public GPSDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Must run once before any other method: the isOpen checks elsewhere dereference this field,
     * so they can only reopen a handle that an earlier open assigned.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Releases the connection through the helper. Methods called afterwards find the handle closed
     * and reopen it themselves.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Latitude, longitude and accuracy are stored as their Double text form, and the date in the
     * underscore pattern that cursorToGPSCoord parses back. The date and all four boxed fields
     * must be non-null, or a toString or format call throws.
     */
    public GPSCoordinates createGPSCoordinates(GPSCoordinates gps) {
        if (!database.isOpen()) open();

        ContentValues values = new ContentValues();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String formatedDate = df.format(gps.getGpsdate());
        values.put("gpsdate", formatedDate);
        values.put("gpslat", gps.getGpslat().toString());
        values.put("gpslon", gps.getGpslon().toString());
        values.put("gpsprovider", gps.getGpsprovider().toString());
        values.put("gpsaccuracy", gps.getGpsaccuracy().toString());
        values.put("trackid", gps.getTrackId());
        // Re-reading by the id that insert returned hands back the row as stored, including its
        // generated _id.
        long insertId = database.insert("GPSCoordinates", null, values);
        Cursor cursor = database.query("GPSCoordinates", GPSCoordColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        GPSCoordinates newGPS = cursorToGPSCoord(cursor);
        cursor.close();
        return newGPS;
    }

    /**
     * Only the five stored track columns are written. The start and end dates on the returned
     * object come from cursorToGPSTrack looking up the start and end point ids.
     */
    public GPSTracks createGPSTracks(GPSTracks gpsTrack) {
        if (!database.isOpen()) open();
        ContentValues values = new ContentValues();
        values.put("trackdistance", gpsTrack.gettrackdistance());
        values.put("tracktime", gpsTrack.gettracktime());
        values.put("trackstartpoint", gpsTrack.gettrackstartpoint());
        values.put("trackendpoint", gpsTrack.gettrackendpoint());
        values.put("trackstatus", gpsTrack.gettrackstatus());
        long insertId = database.insert("GPSTracks", null, values);
        Cursor cursor = database.query("GPSTracks", GPSTracksColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        GPSTracks newTrack = cursorToGPSTrack(cursor);
        cursor.close();
        return newTrack;
    }

    /**
     * The position date is written here as underscore-pattern text, while updateFriendGPS later
     * writes epoch milliseconds to the same column; cursorToFriend accepts both. getFriendPosDate
     * must be non-null for the format call.
     */
    public Friends createFriends(Friends friend) {
        if (!database.isOpen()) open();

        ContentValues values = new ContentValues();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String formatedDate = df.format(friend.getFriendPosDate());
        values.put("friendname", friend.getFriendName());
        values.put("friendkey", friend.getFriendKey());
        values.put("friendposdate", formatedDate);
        values.put("friendlat", friend.getFriendLat());
        values.put("friendlon", friend.getFriendLon());
        values.put("friendprov", friend.getFriendProv());
        values.put("friendaccuracy", friend.getFriendAccuracy());
        values.put("friendstatus", friend.getFriendStatus());
        long insertId = database.insert("Friends", null, values);
        Cursor cursor = database.query("Friends", FriendsColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Friends newFriend = cursorToFriend(cursor);
        cursor.close();
        return newFriend;
    }
    /**
     * Stores name, key and status, then re-reads the row so the returned request carries its new
     * _id.
     */
    public FriendRequests createFriendRequest(FriendRequests friendRequests) {
        if (!database.isOpen()) open();

        ContentValues values = new ContentValues();
        values.put("friendname", friendRequests.getFriendName());
        values.put("friendkey", friendRequests.getFriendKey());
        values.put("friendstatus", friendRequests.getFriendStatus());
        long insertId = database.insert("FriendRequests", null, values);
        Cursor cursor = database.query("FriendRequests", FriendRequestsColumns, "_id = "
                + insertId, null, null, null, null);
        cursor.moveToFirst();
        FriendRequests newFriendRequests = cursorToFriendRequest(cursor);
        cursor.close();
        return newFriendRequests;
    }

    public void deleteGPSCoordinates(GPSCoordinates gps) {
        if (!database.isOpen()) open();

        long id = gps.getId();
        // The id is printed before the delete whether or not a row with it exists; deleting a
        // missing id simply changes nothing.
        System.out.println("GPS deleted with id: " + id +"");
        database.delete("GPSCoordinates", "_id = " + id, null);
    }

    public void deleteGPSTracks(GPSTracks gpsTrack) {
        if (!database.isOpen()) open();

        long id = gpsTrack.getId();
        System.out.println("GPSTrack deleted with id: " + id +"");
        // Coordinates are removed before the track row, so no points remain that refer to the
        // deleted track id.
        database.delete("GPSCoordinates", "trackid = " + id, null);
        database.delete("GPSTracks", "_id = " + id, null);
    }
    public void deleteFriends(Friends friend) {
        if (!database.isOpen()) open();

        long id = friend.getId();
        System.out.println("Friends deleted with id: " + id +"");
        database.delete("Friends", "_id = " + id, null);
    }
    public void deleteFriendRequests(FriendRequests friendRequests) {
        if (!database.isOpen()) open();

        long id = friendRequests.getId();
        System.out.println("friendRequests deleted with id: " + id +"");
        database.delete("FriendRequests", "_id = " + id, null);
    }

    /**
     * Overwrites all five stored columns from the object, matched by its id. If no row has that
     * id, nothing changes.
     */
    public void updateGPSTrack(GPSTracks gpsTrack) {
        if (!database.isOpen()) open();

        ContentValues args = new ContentValues();
        args.put("trackdistance", gpsTrack.gettrackdistance());
        args.put("tracktime", gpsTrack.gettracktime());
        args.put("trackstartpoint", gpsTrack.gettrackstartpoint());
        args.put("trackendpoint", gpsTrack.gettrackendpoint());
        args.put("trackstatus", gpsTrack.gettrackstatus());
        database.update("GPSTracks", args, "_id=" + gpsTrack.getId(), null);
    }

    public List<GPSCoordinates> getAllGPSCoordinates() {
        if (!database.isOpen()) open();

        List<GPSCoordinates> GPSs = new ArrayList<GPSCoordinates>();
        // Sorting on the gpsdate text gives time order because the stored pattern is zero-padded
        // and starts with the year.
        Cursor cursor = database.query("GPSCoordinates", GPSCoordColumns, null, null, null, null, "gpsdate");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GPSCoordinates gps = cursorToGPSCoord(cursor);
            GPSs.add(gps);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return GPSs;
    }

    /**
     * Points come back in insertion order by _id. A NullPointerException inside the block is
     * logged, and whatever points were collected before it are returned.
     */
    public List<GPSCoordinates> getAllGPSCoordinatesByTrack(long idtrack) {
        if (!database.isOpen()) open();


        List<GPSCoordinates> GPSs = new ArrayList<GPSCoordinates>();


        try {
            Cursor cursor = database.query("GPSCoordinates", GPSCoordColumns, "trackid=" + idtrack, null, null, null, "_id");
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                GPSCoordinates gps = cursorToGPSCoord(cursor);
                GPSs.add(gps);
                cursor.moveToNext();
            }

            // Make sure to close the cursor
            cursor.close();
        } catch (NullPointerException e){
            Log.d("GPS - GetAllGPSCoordByIdTrack", e.toString());
        }
        return GPSs;
    }

    public List<GPSTracks> getAllGPSTracks() {
        if (!database.isOpen()) open();

        List<GPSTracks> GPSTracks = new ArrayList<GPSTracks>();

        // Newest track first by _id. Each row mapped here triggers two further point lookups in
        // cursorToGPSTrack.
        Cursor cursor = database.query("GPSTracks", GPSTracksColumns, null, null, null, null, "_id DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GPSTracks gps = cursorToGPSTrack(cursor);
            GPSTracks.add(gps);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return GPSTracks;
    }

    /**
     * Keeps the points whose gpsaccuracy compares less than the argument, ordered by gpsdate. A
     * null argument throws at toString before any query runs.
     */
    public List<GPSCoordinates> getGPSCoordinatesByAccuracy(Double accuracy) {
        if (!database.isOpen()) open();

        List<GPSCoordinates> GPSs = new ArrayList<GPSCoordinates>();

        Cursor cursor = database.query("GPSCoordinates", GPSCoordColumns, "gpsaccuracy< ?", new String[] {accuracy.toString()}, null, null, "gpsdate");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GPSCoordinates gps = cursorToGPSCoord(cursor);
            GPSs.add(gps);
            cursor.moveToNext();
        }

        cursor.close();
        return GPSs;
    }

    public List<Friends> getAllFriends() {
        if (!database.isOpen()) open();

        List<Friends> FriendList = new ArrayList<Friends>();

        // Sorted alphabetically by friendname as SQLite collates it.
        Cursor cursor = database.query("Friends", FriendsColumns, null, null, null, null, "friendname");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Friends friend = cursorToFriend(cursor);
            FriendList.add(friend);
            cursor.moveToNext();
        }

        cursor.close();
        return FriendList;
    }

    public List<Friends> getFriendsByStatus(String status) {
        if (!database.isOpen()) open();

        List<Friends> FriendList = new ArrayList<Friends>();
        // String.valueOf turns a null status into the text "null", so a null argument matches rows
        // holding that literal text, not SQL NULL.
        Cursor cursor = database.query("Friends", FriendsColumns, "friendstatus = ?", new String[] {String.valueOf(status)}, null, null, "friendname");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Friends friend = cursorToFriend(cursor);
            FriendList.add(friend);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return FriendList;
    }
    /**
     * Walks every match and keeps the last one, so with duplicate keys the result is the final row
     * in cursor order. Returns null when no row matches.
     */
    public Friends getFriendsByKey(String key) {
        if (!database.isOpen()) open();

        Friends friend = null;
        Cursor cursor = database.query("Friends", FriendsColumns, "friendkey = ?", new String[] {String.valueOf(key)}, null, null, "friendkey");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            friend = cursorToFriend(cursor);
            cursor.moveToNext();
        }

        cursor.close();
        return friend;
    }

    public List<FriendRequests> getFriendRequestsByStatus(String status) {
        if (!database.isOpen()) open();

        List<FriendRequests> FriendRequestsList = new ArrayList<FriendRequests>();
        // The same null-to-"null" conversion as in getFriendsByStatus applies to the bound status
        // here.
        Cursor cursor = database.query("FriendRequests", FriendRequestsColumns, "friendstatus = ?", new String[] {String.valueOf(status)}, null, null, "friendname");
        cursor.moveToFirst();


        while (!cursor.isAfterLast()) {
            FriendRequests friendRequests = cursorToFriendRequest(cursor);
            FriendRequestsList.add(friendRequests);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return FriendRequestsList;
    }

    public void updateFriendStatus(String friendkey, String friendstatus) {
        if (!database.isOpen()) open();


        ContentValues args = new ContentValues();

        args.put("friendstatus", friendstatus);

        // Changes every Friends row carrying this key, not just the first one.
        database.update("Friends", args, "friendkey=?", new String[] {String.valueOf(friendkey)});
    }
    public void updateFriendRequestStatus(String friendkey, String friendstatus) {
        if (!database.isOpen()) open();


        ContentValues args = new ContentValues();

        args.put("friendstatus", friendstatus);

        // Changes every FriendRequests row carrying this key.
        database.update("FriendRequests", args, "friendkey=?", new String[] {String.valueOf(friendkey)});
    }

    /**
     * Stores the time as epoch milliseconds rather than the text pattern createFriends uses;
     * cursorToFriend falls back to reading that number. The provider and status columns are left
     * as they were.
     */
    public void updateFriendGPS(String friendkey, double lat, double lon, double accuracy, Date locationTime) {
        if (!database.isOpen()) open();


        ContentValues args = new ContentValues();

        args.put("friendlat",lat);
        args.put("friendlon",lon);
        args.put("friendaccuracy",accuracy);
        args.put("friendposdate",locationTime.getTime());
        database.update("Friends", args, "friendkey=?", new String[] {String.valueOf(friendkey)});
    }

    /**
     * Returns null when no row has this id. cursorToGPSTrack relies on this to leave a date unset
     * when a start or end point is missing.
     */
    public GPSCoordinates getGPSCoordinatesByID(long id) {
        if (!database.isOpen()) open();


        GPSCoordinates gps = null;

        Cursor cursor = database.query("GPSCoordinates", GPSCoordColumns,
                "_id = "+ id, null, null, null, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            gps = cursorToGPSCoord(cursor);
        }

        // Make sure to close the cursor
        cursor.close();
        return gps;
    }
    public GPSTracks getGPSTrackByID(long id) {
        if (!database.isOpen()) open();

        GPSTracks gps = null;

        Cursor cursor = database.query("GPSTracks", GPSTracksColumns,
                "_id = "+ id, null, null, null, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            gps = cursorToGPSTrack(cursor);

        }

        // Make sure to close the cursor
        cursor.close();
        return gps;
    }
    /**
     * Unlike the other lookups, any exception, including one thrown while opening, is swallowed
     * and the method returns null.
     */
    public Friends getFriendsByID(long id) {
        Friends friend=null;
        try {
            if (!database.isOpen()) open();

            Cursor cursor = database.query("Friends", FriendsColumns,
                    "_id = " + id, null, null, null, null);
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                friend = cursorToFriend(cursor);
            }

            // Make sure to close the cursor
            cursor.close();
        } catch (Exception e) {

        }

        return friend;
    }

    public FriendRequests getFriendRequestByFriendKey(String id) {
        if (!database.isOpen()) open();


        FriendRequests friendRequests = null;

        // If several requests share a key, only the first row the query returns is used.
        Cursor cursor = database.query("FriendRequests", FriendRequestsColumns,
                "friendkey = ?", new String[] {String.valueOf(id)}, null, null, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            friendRequests = cursorToFriendRequest(cursor);
        }

        // Make sure to close the cursor
        cursor.close();
        return friendRequests;
    }

    public GPSCoordinates getLastGPSCoordinates(long idTrack) {
        if (!database.isOpen()) open();

        GPSCoordinates gps = null;

        // Picks the track's most recently inserted point that has a date, by _id rather than by
        // gpsdate. The limit of "1" keeps the cursor to a single row, and the result is null if
        // there is none.
        Cursor cursor =  database.query("GPSCoordinates", GPSCoordColumns, "trackid=" + idTrack + " and gpsdate is not null", null, null, null, "_id DESC", "1");
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            gps = cursorToGPSCoord(cursor);
        }

        // Make sure to close the cursor
        cursor.close();
        return gps;
    }

    /**
     * Reads columns by their index in GPSCoordColumns. A gpsdate that fails to parse is printed
     * and leaves the date null, while every other field is still filled.
     */
    private GPSCoordinates cursorToGPSCoord(Cursor cursor) {
        GPSCoordinates gps = new GPSCoordinates();
        gps.setId(cursor.getLong(0));
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            Date date = formatter.parse(cursor.getString(1));
            gps.setGpsdate(date);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        gps.setGpslat(cursor.getDouble(2));
        gps.setGpslon(cursor.getDouble(3));
        gps.setGpsprovider(cursor.getString(4));
        gps.setGpsaccuracy(cursor.getDouble(5));
        gps.setTrackId(cursor.getLong(6));
        return gps;
    }
    /**
     * After copying the stored columns, it runs two more queries on the same database for the
     * start and end point ids and copies their dates. A point that is not found leaves that date
     * unset.
     */
    private GPSTracks cursorToGPSTrack(Cursor cursor) {
        GPSTracks gpsTrack = new GPSTracks();
        gpsTrack.setId(cursor.getLong(0));
        gpsTrack.settrackdistance(cursor.getDouble(1));
        gpsTrack.settracktime(cursor.getLong(2));
        gpsTrack.settrackstartpoint(cursor.getLong(3));
        gpsTrack.settrackendpoint(cursor.getLong(4));
        gpsTrack.settrackstatus(cursor.getString(5));
        GPSCoordinates startPoint = getGPSCoordinatesByID(cursor.getLong(3));
        GPSCoordinates endPoint = getGPSCoordinatesByID(cursor.getLong(4));
        if (startPoint != null) {
            gpsTrack.setStartdate(startPoint.getGpsdate());
        }
        if (endPoint != null) {
            gpsTrack.setEnddate(endPoint.getGpsdate());
        }
        return gpsTrack;
    }
    /**
     * The position date is first parsed as underscore-pattern text. On ParseException the same
     * column is read as epoch milliseconds, so a stored 0 becomes the epoch start. A value that is
     * neither throws NumberFormatException out of the mapper.
     */
    private Friends cursorToFriend(Cursor cursor) {
        Friends friend = new Friends();
        friend.setId(cursor.getLong(0));
        friend.setFriendName(cursor.getString(1));
        friend.setFriendKey(cursor.getString(2));
        Date date;
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            date = formatter.parse(cursor.getString(3));
        } catch (ParseException e) {
            // Positions written by updateFriendGPS are stored as epoch milliseconds
            date = new Date(Long.parseLong(cursor.getString(3)));
        }
        friend.setFriendLat(cursor.getDouble(4));
        friend.setFriendLon(cursor.getDouble(5));
        friend.setFriendProv(cursor.getString(6));
        friend.setFriendAccuracy(cursor.getDouble(7));
        friend.setFriendStatus(cursor.getString(8));
        friend.setFriendPosDate(date);
        return friend;
    }

    /**
     * Reads _id, name, key and status by the positions in FriendRequestsColumns.
     */
    private FriendRequests cursorToFriendRequest(Cursor cursor) {
        FriendRequests friendRequest = new FriendRequests();
        friendRequest.setId(cursor.getLong(0));
        friendRequest.setFriendName(cursor.getString(1));
        friendRequest.setFriendKey(cursor.getString(2));
        friendRequest.setFriendStatus(cursor.getString(3));
        return friendRequest;
    }
}
