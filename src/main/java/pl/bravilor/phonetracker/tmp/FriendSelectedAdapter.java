/*
 * ArrayAdapter that remembers one selected position and colours that row whenever the list asks
 * for its view. Changing the position calls notifyDataSetChanged, so the list redraws at once.
 */
package pl.bravilor.phonetracker.tmp;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import pl.bravilor.phonetracker.R;

/**
 * A list adapter that marks one row, the selected one, with the colour listcolor.
 */
public class FriendSelectedAdapter<T> extends ArrayAdapter<T> {
	/**
	 * -1 means no selection; no row matches it, because positions start at 0.
	 */
	private int selectedPos = -1;

	public FriendSelectedAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	/** -1 clears the selection. */
	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Every row's background is set, not only the selected one's, because a recycled
		// convertView would otherwise keep the colour of its earlier row.
		v.setBackgroundColor(position == selectedPos ? getContext().getResources().getColor(R.color.listcolor) : Color.TRANSPARENT);
		return v;
	}
}
