/*
 * Defines the schema of the local SQLite file GPS.db as column-name constants and CREATE
 * statements for four tables: track coordinates, tracks, friends and friend requests. Other
 * classes use the public constants to build queries, so a renamed column must match both its
 * constant and its CREATE string. SQLiteOpenHelper calls onCreate once, when the file is first
 * created, and calls onUpgrade when DATABASE_VERSION is higher than the stored version. Upgrading
 * drops every table and rebuilds it, so all stored data is lost.
 */
package pl.bravilor.phonetracker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	//GPSCoordinates ; GPSTracks
	public static final String TABLE_GPSTracks = "GPSTracks";
	public static final String TABLE_GPSCoordinates = "GPSCoordinates";
	/**
	 * Each table uses "_id" as its key name, which Android cursor adapters expect to find.
	 */
	public static final String GPSTracks_ID = "_id";
	public static final String GPSTracks_TRACKDISTANCE = "trackdistance";
	public static final String GPSTracks_TRACKTIME = "tracktime";	
	public static final String GPSTracks_TRACKSTARTPOINT = "trackstartpoint";	
	public static final String GPSTracks_TRACKENDPOINT = "trackendpoint";	
	public static final String GPSTracks_STATUS = "trackstatus";	
	public static final String GPSCoordinates_ID = "_id";
	public static final String GPSCoordinates_DATE = "gpsdate";
	public static final String GPSCoordinates_LAT = "gpslat";
	public static final String GPSCoordinates_LON = "gpslon";
	public static final String GPSCoordinates_PROV  = "gpsprovider";
	public static final String GPSCoordinates_ACCURACY = "gpsaccuracy";
	public static final String GPSCoordinates_TRACKID = "trackid";
	
	private static final String DATABASE_NAME = "GPS.db";
	/**
	 * Raising this value makes the next open run onUpgrade, which wipes all four tables.
	 */
	private static final int DATABASE_VERSION = 1;	
	
	/**
	 * The Friends and FriendRequests tables use the same name, key and status column strings, so
	 * one constant can serve either table in a query.
	 */
	public static final String TABLE_Friends = "Friends";
	public static final String TABLE_FriendRequests = "FriendRequests";	
	
	public static final String Friends_ID = "_id";
	public static final String Friends_NAME = "friendname";
	public static final String Friends_KEY = "friendkey";
	public static final String Friends_LAT = "friendlat";
	public static final String Friends_LON = "friendlon";
	public static final String Friends_PROV = "friendprov";
	public static final String Friends_ACCURACY = "friendaccuracy";
	public static final String Friends_POSDATE = "friendposdate";
	public static final String Friends_STATUS = "friendstatus";
	public static final String Friends_IMG = "friendimg";
	
	public static final String FriendRequests_ID = "_id";
	public static final String FriendRequests_NAME = "friendname";
	public static final String FriendRequests_KEY = "friendkey";
	public static final String FriendRequests_STATUS = "friendstatus";
	
	
	/**
	 * The trackid column ties each coordinate to a GPSTracks row, but no foreign key enforces it;
	 * GPSDataSource.deleteGPSTracks removes a track's points itself.
	 */
	private static final String CREATE_GPSCOORD = "create table "
		      + TABLE_GPSCoordinates
		      + "("
		      + GPSCoordinates_ID
			  + " integer primary key autoincrement, "
		      + GPSCoordinates_DATE
		      + " date null, "
		      + GPSCoordinates_LAT
		      + " double null, "
		      + GPSCoordinates_LON
		      + " double null, "
		      + GPSCoordinates_PROV
		      + " text null, "
		      + GPSCoordinates_ACCURACY
		      + " double null, "
		      + GPSCoordinates_TRACKID
		      + " integer null "		      		
		      + "); ";
	/**
	 * The start and end point columns are integers that hold coordinate row ids; nothing in the
	 * schema checks them.
	 */
	private static final String CREATE_GPSTRACKS = "create table "
		      + TABLE_GPSTracks
		      + "("
		      + GPSTracks_ID
			  + " integer primary key autoincrement, "
		      + GPSTracks_TRACKDISTANCE
		      + " double null, "
		      + GPSTracks_TRACKTIME
		      + " integer null, "
		      + GPSTracks_TRACKSTARTPOINT
		      + " integer null, "
		      + GPSTracks_TRACKENDPOINT
		      + " integer null, "
		      + GPSTracks_STATUS
		      + " string null "
		      + "); ";
	/**
	 * The friend's picture is kept inline in each row as a blob.
	 */
	private static final String CREATE_FRIENDS =  "create table "
		      + TABLE_Friends
		      + "("
		      + Friends_ID
			  + " integer primary key autoincrement, "
		      + Friends_NAME
		      + " string null, "		      
		      + Friends_KEY
		      + " string null, "
		      + Friends_POSDATE
		      + " date null, "
		      + Friends_LAT
		      + " double null, "
		      + Friends_LON
		      + " double null, "
		      + Friends_PROV
		      + " double null, "
		      + Friends_ACCURACY
		      + " double null, "
		      + Friends_STATUS
		      + " string null, "
		      + Friends_IMG
		      + " blob null "		      		
		      + "); ";		
	private static final String CREATE_FRIENDREQUESTS = "create table "
		      + TABLE_FriendRequests
		      + "("
		      + FriendRequests_ID
			  + " integer primary key autoincrement, "
		      + FriendRequests_NAME
		      + " string null, "		      
		      + FriendRequests_KEY
		      + " string null, "
		      + FriendRequests_STATUS
		      + " string null "
		      + "); ";			
	

	  /**
	   * Passing a null cursor factory gives the default cursors; the file is created or upgraded
	   * lazily, on the first request for a database.
	   */
	  public MySQLiteHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(CREATE_GPSCOORD);
	    database.execSQL(CREATE_GPSTRACKS);
	    database.execSQL(CREATE_FRIENDS);
	    database.execSQL(CREATE_FRIENDREQUESTS);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(MySQLiteHelper.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_GPSCoordinates);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_GPSTracks);	    
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_Friends);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_FriendRequests);
	    onCreate(db);
	  }

}
