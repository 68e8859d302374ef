/*
 * Lists every sound-type playlist from the database with its number of items, for a host activity
 * that implements OnSoundTypeSelectedListener and OnTabClickedListener. A tap on a row sends the
 * playlist's name and ID to the host. The Situations toggle reports its view ID through
 * onTabClicked. The Sound Types toggle is shown checked and disabled as the current tab. The list
 * is built once the activity exists, and each row queries its own item count while it is drawn.
 */
package com.gallatia.tinnitus.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.TinnitusGoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the list of available sound types
 */
public class SoundTypesFragment extends GoogleAnalyticsFragment { 
	
    final static String TAG = SoundTypeFragment.class.getSimpleName(); 
	View mView;
	private OnSoundTypeSelectedListener listener;
	private OnTabClickedListener listenerTabClicked = null;

	private DBHelper db = null;
	/**
	 * Kept in the same order as the adapter's names, so a row position indexes straight into this
	 * list to get the playlist ID.
	 */
	private List<Playlist> soundTypeList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.sound_types_list, container, false);
		
		TinnitusGoogleAnalytics.getInstance().addSurveyButton(inflater, mView);
		
		db = DBHelper.getInstance(getSherlockActivity());

		ToggleButton tglBtnSoundTypes  = (ToggleButton)mView.findViewById(R.id.tglBtnSoundTypes);
		// The current tab is checked but disabled, so tapping it again does nothing; only the
		// other toggle gets a click listener.
		tglBtnSoundTypes.setEnabled(false); 
		tglBtnSoundTypes.setSelected(true);
		tglBtnSoundTypes.setChecked(true);
		tglBtnSoundTypes.setVisibility(View.VISIBLE);
		ToggleButton tglBtnSituations  = (ToggleButton)mView.findViewById(R.id.tglBtnSituations);
		tglBtnSituations.setEnabled(true); 
		tglBtnSituations.setSelected(false);
		tglBtnSituations.setChecked(false);
		tglBtnSituations.setVisibility(View.VISIBLE);
		tglBtnSituations.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the view ID so the host can tell which tab was tapped.
				listenerTabClicked.onTabClicked(v.getId());
			}
		});

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		displayListView();
		
		
	}
	private void displayListView() {

		// Names are copied in list order; position N in the adapter is soundTypeList.get(N).
		soundTypeList = db.getPlaylists(Playlist.PlaylistType.SOUND_TYPE);

		List<String> values = new ArrayList<String>();
		for (Playlist playlist : soundTypeList) {
			values.add(playlist.getName());
		}

		ArrayAdapter<String> adapter = new ItemsAdapter(getActivity(), R.layout.soundtype_item, R.id.rowTextView, values);
		ListView listView = null;
		// Falls back to getView() when mView is null.
		if(mView == null){
			listView = (ListView) getView().findViewById(R.id.simpleListView);
		}
		else{
			listView = (ListView) mView.findViewById(R.id.simpleListView);
		}
		listView.setAdapter(adapter);

		// Rows also set their own click listener in ItemsAdapter.getView, which sends the same
		// name and ID.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {

				String soundType = (String) av.getItemAtPosition(position);
				Log.d(TAG, "Soundtype==" + soundType);

				listener.onSoundTypeSelected(soundType, soundTypeList.get(position).getId());
			}
		});
	}
	
	/**
	 * Throws ClassCastException if the host lacks either interface, so listener and
	 * listenerTabClicked are non-null once attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the required listener interfaces. 
		if (!(activity instanceof OnSoundTypeSelectedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSoundTypeSelectedListener");
		}
		listener = (OnSoundTypeSelectedListener)activity;

		if (!(activity instanceof OnTabClickedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnTabClickedListener");
		}
		listenerTabClicked = (OnTabClickedListener)activity;
	}

	// Container Activity must implement this interface
	public interface OnSoundTypeSelectedListener {
		public void onSoundTypeSelected(String name, Long id);
	}

	public interface OnTabClickedListener {
		public void onTabClicked(int id);
	}


	/**
	 * Inflates soundtype_item itself and fills the name and an item count; it reads the outer
	 * soundTypeList and db, so it depends on displayListView having loaded them.
	 */
	private class ItemsAdapter extends ArrayAdapter<String> {

		public ItemsAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
			this.setNotifyOnChange(true);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.soundtype_item, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.rowTextView);
			textView.setText(getItem(position));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks up the ID by position, relying on values and soundTypeList sharing one
					// order.
					listener.onSoundTypeSelected(getItem(position), soundTypeList.get(position).getId());
				}
			});

			TextView count = (TextView) convertView.findViewById(R.id.textViewCount);
			Log.d (TAG, "postion==" + position + " id in playlistitem == " + soundTypeList.get(position).getId());
			// Queries the playlist contents every time a row is bound and shows only their size,
			// for example "3" for three items.
			count.setText(db.getPlaylistcontent(soundTypeList.get(position).getId()).size() + "");

			return convertView;
		}
	}
}
