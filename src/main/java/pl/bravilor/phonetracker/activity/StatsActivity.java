/*
 * Shows summary statistics over all stored tracks: total recorded time, total distance and the
 * last update time. onResume opens the data source, sums the time and distance of every track and
 * fills the three text views. The source then stays open until onPause closes it.
 */
package pl.bravilor.phonetracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.bravilor.phonetracker.R;
import pl.bravilor.phonetracker.database.GPSDataSource;
import pl.bravilor.phonetracker.database.GPSTracks;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class StatsActivity extends Activity {
	
	private static final String URL = "https://play.google.com/store/apps/details?id=pl.bravilor.phonetracker";
	
	private PlusOneButton mPlusOneStandardButton;

    private static final int PLUS_ONE_REQUEST_CODE = 0;
	
	private GPSDataSource datasource;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.stats_layout);	
		datasource = new GPSDataSource(this);
		// The policy link view is made clickable only when the layout actually contains it.
		TextView mLink = (TextView) findViewById(R.id.txtPolicyLink);
		if (mLink != null)
		{
			mLink.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	}
	
	@Override
    protected void onResume() {
    	datasource.open();
    	List<GPSTracks> list = datasource.getAllGPSTracks();
        long summary_time = 0;
        Double summary_distance = 0.0;
        // Tracks with zero or negative time or distance are skipped, so those values never lower
        // the totals.
        for (GPSTracks gpsTracks : list) {
            if (gpsTracks.gettracktime() > 0)
        	{
            	summary_time += gpsTracks.gettracktime();
    		}
            if (gpsTracks.gettrackdistance() > 0)
            {
            	summary_distance += gpsTracks.gettrackdistance();
            }
        }
        TextView sync = (TextView)  findViewById(R.id.lastsyncTXT);
        TextView time = (TextView)  findViewById(R.id.clockTXT);
        TextView distance = (TextView)  findViewById(R.id.distanceTXT);
        // The summed milliseconds are turned into display text by getDateFromMsec, called on a
        // throwaway GPSTracks instance.
        time.setText(new GPSTracks().getDateFromMsec(summary_time));
        // Rounds to two decimals. For example, 12.3456 becomes round(1234.56) = 1235, which
        // divides back to 12.35.
        summary_distance = Math.round(summary_distance * 100.0) / 100.0;
        distance.setText(summary_distance.toString() + "km");
        // A stored last-update time of zero or less shows the no-data text instead of a timestamp.
        if (MyConstants.GetLastUpdate(getApplicationContext()) > 0)
		{
        	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	sync.setText(formatter.format(new Date(MyConstants.GetLastUpdate(getApplicationContext()))));
		}
    	else
    	{
    		sync.setText(R.string.stats_no_data);
    	}
        super.onResume();
    }
	
	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	}

}
