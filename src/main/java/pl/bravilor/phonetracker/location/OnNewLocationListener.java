/*
 * Callback contract for receiving each new Location fix.
 */
package pl.bravilor.phonetracker.location;

import android.location.Location;

public interface OnNewLocationListener {
	public void onNewLocationReceived(Location loc);
}
