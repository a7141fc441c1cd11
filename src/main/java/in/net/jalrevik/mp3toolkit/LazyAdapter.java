/*
 * Adapts a list of string maps to list rows. The count, the items and the ids come straight from
 * the list and its indexes. getView reuses a recycled row when one is given, or else inflates the
 * platform's two-line row, then fills the first line from the title key and the second from the
 * artist key.
 */
package in.net.jalrevik.mp3toolkit;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows each song of the list, as Mp3List fills it, in a row with its title and artist.
 */
public class LazyAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		data = d;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The id is just the index, so an item's id changes if the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Inflating only when no recycled row is given keeps scrolling from building a new view
		// for every row.
		if (convertView == null) {
			vi = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		HashMap<String, String> song = data.get(position);
		((TextView) vi.findViewById(android.R.id.text1)).setText(song.get(Mp3List.KEY_TITLE));
		((TextView) vi.findViewById(android.R.id.text2)).setText(song.get(Mp3List.KEY_ARTIST));
		return vi;
	}
}
