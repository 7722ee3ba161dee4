/*
 * Holds one recorded track's dates, distance, stored duration, start and end point ids and status,
 * and prints it as a multi-line summary. toString gets its labels through the static ctx, so ctx
 * must be set before any track is printed, and trackdistance must be non-null or the call throws.
 * The duration shown comes from CalculateTime, which prefers the stored tracktime over the dates,
 * and getDateFromMsec turns those milliseconds into a days, hours, minutes and seconds string.
 */
package pl.bravilor.phonetracker.database;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bravilor.phonetracker.R;

public class GPSTracks {
	private long id;
	private Date startdate;
	private Date enddate;
	
	private Double trackdistance;	
	private long tracktime;
	private long trackstartpoint;
	private long trackendpoint;
	private String trackstatus;
	

	/**
	 * Shared by every instance; nothing here assigns it, so toString throws a NullPointerException
	 * until some caller sets it.
	 */
	public static Context ctx = null;
	
	public Date getEnddate() {
		return enddate;
	}
	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}
	public Date getStartdate() {
		return startdate;
	}
	public void setStartdate(Date startdate) {
		this.startdate = startdate;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public Double gettrackdistance() {
		return trackdistance;
	}
	public void settrackdistance(Double trackdistance) {
		this.trackdistance = trackdistance;
	}
	public long gettracktime() {
		return tracktime;
	}
	public void settracktime(long tracktime) {
		this.tracktime = tracktime;
	}
	public long gettrackstartpoint() {
		return trackstartpoint;
	}
	public void settrackstartpoint(long trackstartpoint) {
		this.trackstartpoint = trackstartpoint;
	}
	public long gettrackendpoint() {
		return trackendpoint;
	}
	public void settrackendpoint(long trackendpoint) {
		this.trackendpoint = trackendpoint;
	}
	public String gettrackstatus() {
		return trackstatus;
	}
	public void settrackstatus(String trackstatus) {
		this.trackstatus = trackstatus;
	}
	/**
	 * Returns 0 when tracktime is not positive and startdate is null; for example, start 10:00 and
	 * end 10:45 give 2,700,000 ms.
	 */
	private long CalculateTime(){
		// stored time wins; otherwise derive it from the dates (open tracks run until now)
		long diff = 0;
		if (tracktime > 0){
			diff = tracktime;
		} else {
			if (startdate != null){
				if (enddate != null){
					diff = enddate.getTime() - startdate.getTime();	
				} else {
					diff = new Date().getTime() - startdate.getTime();	
				}				
			}
		}
		return diff;

	}
	/**
	 * Each unit carries its remainder to the next: 93,784,000 ms gives 93784 s, so ss=4 and 1563
	 * min, then mm=3 and 26 h, then hh=2 and dd=1, which prints "1D 2h 3m 4s".
	 */
	public String getDateFromMsec(long diffMSec){
		int ss = 0;
		int mm = 0;
		int hh = 0;
		int dd = 0;
		String diff="";
		
		int iDiff = (int)( diffMSec / 1000);		
		ss = iDiff % 60;
		iDiff = iDiff / 60; 
		if (iDiff > 0){
			mm = iDiff % 60;
			iDiff = iDiff / 60; 
			if (iDiff > 0){
				hh = iDiff % 24;
				iDiff = iDiff / 24;
				if (iDiff > 0){
					dd = iDiff;
				}
			}
		}
		diff = Integer.toString(dd)+"D "+Integer.toString(hh)+"h "+Integer.toString(mm)+"m "+Integer.toString(ss)+"s";
	
		return diff;
	}	
	@Override
	public String toString() {
		// Uses the device's default time zone, and a missing date prints as an empty string.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s_dateStrat,s_dateEnd;
		if (startdate != null){
			s_dateStrat = formatter.format(startdate);			
		} else {
			s_dateStrat = "";
		}
		if (enddate != null){
			s_dateEnd = formatter.format(enddate);			
		} else {
			s_dateEnd = "";
		}		
		
        // Lines are joined with CRLF, and the distance is printed with a "km" suffix after
        // Double.toString.
        String result=
        		ctx.getString(R.string.track_data_start)+" "+ s_dateStrat + "\r\n"+
				ctx.getString(R.string.track_data_stop)+" "+ s_dateEnd + "\r\n"+
				ctx.getString(R.string.track_distance)+" "+ trackdistance.toString() + "km\r\n"+
				ctx.getString(R.string.track_time)+" "+ getDateFromMsec(CalculateTime());
		return result;
	}	
}
