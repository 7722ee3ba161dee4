/*
 * Holds one friend's stored record: name, key, status and last known position with its time,
 * provider and accuracy. Instances are filled by the data source's row mapper. toString builds a
 * display text that looks up localized labels through the static Context, so that Context has to
 * be set first.
 */
package pl.bravilor.phonetracker.database;

import android.content.Context;

import java.sql.Blob;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bravilor.phonetracker.R;

public class Friends {
    private long id;
    private String friendname;
    private String friendkey;
    /**
     * The data source stores this either as underscore-pattern text or as epoch milliseconds and
     * turns both back into a Date on read.
     */
    private Date friendposdate;
    private double friendlat;
    private double friendlon;
    private String friendprov;
    private double friendaccuracy;
    private String friendstatus;
    private Blob friendimg;
    /**
     * Shared by all instances and read only by toString. It must be assigned before toString runs
     * on a friend whose position date is non-null, or the getString call throws
     * NullPointerException.
     */
    public static Context ctx=null;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    public String getFriendName() {
        return friendname;
    }
    public void setFriendName(String name) {
        this.friendname = name;
    }

    public String getFriendKey() {
        return friendkey;
    }
    public void setFriendKey(String key) {
        this.friendkey = key;
    }

    public Date getFriendPosDate() {
        return friendposdate;
    }
    public void setFriendPosDate(Date posdate) {
        this.friendposdate = posdate;
    }

    public double getFriendLat() {
        return friendlat;
    }
    public void setFriendLat(double lat) {
        this.friendlat = lat;
    }

    public double getFriendLon() {
        return friendlon;
    }
    public void setFriendLon(double lon) {
        this.friendlon = lon;
    }

    public String getFriendProv() {
        return friendprov;
    }
    public void setFriendProv(String prov) {
        this.friendprov = prov;
    }

    public double getFriendAccuracy() {
        return friendaccuracy;
    }
    public void setFriendAccuracy(double accuracy) {
        this.friendaccuracy = accuracy;
    }

    public String getFriendStatus() {
        return friendstatus;
    }
    public void setFriendStatus(String status) {
        this.friendstatus = status;
    }

    public Blob getFriendImg() {
        return friendimg;
    }
    public void setFriendImg(Blob img) {
        this.friendimg = img;
    }

    @Override
    public String toString() {
        // Formats to whole seconds in the device's default time zone, with a space between date
        // and time rather than the underscore used for storage.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String result = friendname + " - " + friendkey;
        // With no position date at all, only the name and key line is returned and no label is
        // looked up.
        if (friendposdate!=null) {
            // The deprecated constructor adds 1900 to the year and counts months from zero, so
            // this compares against 1 January 2000 at local midnight, the placeholder for no data.
            if (!friendposdate.equals(new Date(100,0,1))) {
                result+= "\r\n" +ctx.getString(R.string.friendlast);
                result+= "\r\n" +formatter.format(friendposdate);
            } else {
                // The placeholder prints the "last position" label followed by the no-data text.
                result+= "\r\n" +ctx.getString(R.string.friendlast);
                result+= "\r\n" +ctx.getString(R.string.find_nodata);
            }
        }
        return result;
    }

}
