/*
 * Tells whether the device has a connected network, using the context given at construction.
 */
package pl.bravilor.phonetracker.tmp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
	private Context _context;

	public ConnectionDetector(Context context) {
		this._context = context;
	}

	/** True when the ConnectivityManager reports a connected network. */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// No active network gives null and so false; a network that is still connecting also gives
		// false.
		return info != null && info.isConnected();
	}
}
