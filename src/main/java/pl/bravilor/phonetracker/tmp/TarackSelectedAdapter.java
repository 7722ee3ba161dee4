package pl.bravilor.phonetracker.tmp;

import android.content.Context;

import java.util.List;

/**
 * The tracks list's adapter: the same row selection as the friends lists.
 */
public class TarackSelectedAdapter<T> extends FriendSelectedAdapter<T> {
	/**
	 * Adds nothing, but gives the tracks list a type of its own.
	 */
	public TarackSelectedAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}
}
