/*
 * Holds one recorded location point: its row id, the id of the track it belongs to, and the time,
 * latitude, longitude, accuracy and provider. toString renders each value on its own
 * CRLF-terminated line, so it needs every one of them set.
 */
package pl.bravilor.phonetracker.database;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPSCoordinates {
    private long id;
    private long trackid;
    private Date gpsdate;
    /**
     * Boxed Doubles, so these can hold null, and toString calls toString on each one directly.
     */
    private Double gpslat;
    private Double gpslon;
    private Double gpsaccuracy;
    private String gpsprovider;

    public Double getGpsaccuracy() {
        return gpsaccuracy;
    }

    public void setGpsaccuracy(Double gpsaccuracy) {
        this.gpsaccuracy = gpsaccuracy;
    }
    public String getGpsprovider() {
        return gpsprovider;
    }

    public void setGpsprovider(String gpsprovider) {
        this.gpsprovider = gpsprovider;
    }
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTrackId() {
        return trackid;
    }

    public void setTrackId(long trackid) {
        this.trackid = trackid;
    }


    public Date getGpsdate() {
        return gpsdate;
    }

    public void setGpsdate(Date gpsdate) {
        this.gpsdate = gpsdate;
    }

    public Double getGpslat() {
        return gpslat;
    }

    public void setGpslat(Double gpslat) {
        this.gpslat = gpslat;
    }

    public Double getGpslon() {
        return gpslon;
    }

    public void setGpslon(Double gpslon) {
        this.gpslon = gpslon;
    }

    @Override
    public String toString() {
        // Uses the same underscore-separated pattern the data source writes to and parses from the
        // gpsdate column, so printed and stored dates look alike.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String formatedDate = df.format(gpsdate);
        String result = "Date: " + formatedDate
                +"\r\nLat: "+ gpslat.toString()
                +"\r\nLon: "+ gpslon.toString()
                +"\r\nAccuracy:"+ gpsaccuracy.toString()
                +"\r\nProvider:"+ gpsprovider.toString()
                +"\r\n";
        return result;
    }

}
