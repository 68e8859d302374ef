/*
 * Shows the playlists of one type, situations or sound types, chosen by the enum ordinal in
 * "KEY_PlaylistType", each with its share of usage as a whole percent. A tap on a row sends that
 * playlist's ID to the host through OnStatisticsPlaylistSelectedListener, which onAttach requires.
 * Percentages divide a playlist's summed statistic durations by the type total from
 * StatisticsFragment. playlistUsage is static and reads the static db, which onCreateView sets, so
 * it works only after some instance has created its view.
 */
package com.gallatia.tinnitus.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;

import java.util.List;
import java.util.Locale;

/**
 * Displays the usage of situations or sound types
 * 
 */
public  class StatisticsDetailsFragment extends GoogleAnalyticsFragment {

	private static final String TAG = StatisticsDetailsFragment.class.getSimpleName();
	private View mView;
	/**
	 * Static so that the static playlistUsage can reach it; it is assigned in onCreateView.
	 */
	private static DBHelper db = null;
	private List<Playlist> playlists = null; 
	/**
	 * Set from the argument in onCreateView: true for SITUATION, false for any other type.
	 */
	public Boolean isSituationsPlaylist = true;

	private OnStatisticsPlaylistSelectedListener listener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.statistics_details, container, false);

		Bundle arguments = getArguments();
		// Ordinal of Playlist.PlaylistType; Bundle.getInt returns 0 for a missing key.
		Integer playlistType = arguments.getInt("KEY_PlaylistType");

		db = DBHelper.getInstance(getSherlockActivity());

		// An ordinal outside the enum leaves playlists null.
		if (playlistType<Playlist.PlaylistType.values().length){
			playlists = db.getPlaylists(Playlist.PlaylistType.values()[playlistType]);
		}

		PlaylistsAdapter adapter = new PlaylistsAdapter(getActivity(), R.layout.statistics_item, R.id.rowTextView, playlists);
		ListView listView = null;
		if(mView == null){
			listView = (ListView) getView().findViewById(R.id.listViewPlaylists);
		}
		else{
			listView = (ListView) mView.findViewById(R.id.listViewPlaylists);
		}
		listView.setAdapter(adapter);

		// Usage label: situations or sound types
		TextView textViewUsageOfX = (TextView)mView.findViewById(R.id.textViewUsageOfX);
		
		// Any ordinal other than SITUATION gets the sound-types label.
		if (playlistType == Playlist.PlaylistType.SITUATION.ordinal()) {
			textViewUsageOfX.setText(getString(R.string.stats_usage_label_fmt, getString(R.string.situations)));
			isSituationsPlaylist = true;
		} else {
			textViewUsageOfX.setText(getString(R.string.stats_usage_label_fmt, getString(R.string.sound_types)));
			isSituationsPlaylist = false;
		}

		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the OnStatisticsPlaylistSelectedListener interface. 
		if (!(activity instanceof OnStatisticsPlaylistSelectedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnStatisticsPlaylistSelectedListener");
		}
		listener = (OnStatisticsPlaylistSelectedListener)activity;
	}

	// Container Activity must implement this interface
	public interface OnStatisticsPlaylistSelectedListener {
		public void onStatisticsPlaylistSelected(Long playlistID);
	}

	private class PlaylistsAdapter extends ArrayAdapter<Playlist> {

		public PlaylistsAdapter(Context context, int resource, int textViewResourceId, List<Playlist> objects) {
			super(context, resource, textViewResourceId, objects);
			this.setNotifyOnChange(true);
		}

		/**
		 * Each bind writes the name and the computed percentage and adds a click listener that
		 * reports the row's playlist ID.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.statistics_item, null);
			}
			
			final Playlist playlist = getItem(position);

			TextView textView = (TextView) convertView.findViewById(R.id.rowTextView);
			textView.setText(playlist.getName());

			TextView textViewPercentage = (TextView) convertView.findViewById(R.id.textViewPercentage);
			textViewPercentage.setText(playlistPercentage(playlist.getId()));
			
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onStatisticsPlaylistSelected(playlist.getId());
				}
			});		

			return convertView;
		}
	}
	
	/**
	 * Sums the recorded usage of all content of the given playlist.
	 * 
	 * @param playlistID
	 * @return
	 */
	public static Long playlistUsage(Long playlistID) {
		Long totalUsagePlaylist = 0L;

		List<Long> playlistContentIDs = db.getPlaylistcontentIDs(playlistID, true); 

		for (Long playlistContentID : playlistContentIDs) {
			Long usage = db.getStatisticDuration(playlistContentID);
			if  (usage.longValue() != Constants.NOT_SET.intValue()) {
				totalUsagePlaylist += usage;
			}
		}

		return totalUsagePlaylist;
	}

	/**
	 * Returns "0 %" unless the type total is above 30000. Otherwise it rounds the playlist's share
	 * to a whole percent. For example, a total of 40000 and playlist usage of 10000 give 100 *
	 * 10000 / 40000 = 25.0, shown as "25%".
	 */
	private String playlistPercentage(Long playlistID) {
		StringBuilder toRet = new StringBuilder("0 %");
		Long totalUsage;

		// Playlist IDs below 4 are measured against the sound-type total; all others are measured
		// against the situation total.
		if (playlistID < 4L) {
			totalUsage = StatisticsFragment.getPlayListTypeUsage(Playlist.PlaylistType.SOUND_TYPE);
		} else {
			totalUsage =  StatisticsFragment.getPlayListTypeUsage(Playlist.PlaylistType.SITUATION);
		} 
		
		if (totalUsage <= 30000) {
			//return 0%
		} else {

			Long totalUsagePlaylist = playlistUsage(playlistID);
			// A playlist with no usage formats 0.0, giving "0%".
			if (totalUsagePlaylist<1) {
				toRet = new StringBuilder(String.format(Locale.getDefault(),"%.0f", Double.valueOf(0.0)) + "%");
			} else {
				toRet = new StringBuilder(String.format(Locale.getDefault(), "%.0f", Double.valueOf(100*(double)totalUsagePlaylist/(double)totalUsage)) + "%");
			}
		}
		return toRet.toString();
	}
}
