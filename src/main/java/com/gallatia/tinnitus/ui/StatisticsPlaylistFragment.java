package com.gallatia.tinnitus.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.Sound;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StatisticsPlaylistFragment extends GoogleAnalyticsFragment {
	private static final String TAG = StatisticsPlaylistFragment.class.getSimpleName();
	private View mView;
	private Long playlistID;
	public Playlist playlist = null;
	private static DBHelper db = null;
	private List<Pair<Sound, Integer>> ratedSounds = null;

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.statistics_details, container, false);

		// Bundle.getLong returns 0 when the key is missing, so a caller must always pass
		// KEY_PlaylistID.
		playlistID = getArguments().getLong("KEY_PlaylistID");

		db = DBHelper.getInstance(getSherlockActivity());
		// The code below calls playlist.getType() without a check, so the ID must name an existing
		// playlist.
		playlist = db.getPlaylist(playlistID);
		if (playlistID != null) {
			ratedSounds = db.getPlaylistcontent(playlistID, true);
		}

		// The adapter holds the list that getPlaylistcontent returned, one pair of sound and
		// rating per row.
		SoundsAdapter adapter = new SoundsAdapter(getActivity(), R.layout.statistics_playlist_item, R.id.rowTextView, ratedSounds);
		// Fall back to the fragment's view if no view was inflated
		ListView listView;
		if (mView == null) {
			listView = (ListView) getView().findViewById(R.id.listViewPlaylists);
		}
		else {
			listView = (ListView) mView.findViewById(R.id.listViewPlaylists);
		}
		listView.setAdapter(adapter);

		TextView textViewUsageOfX = (TextView) mView.findViewById(R.id.textViewUsageOfX);
		if (playlist.getType() == Playlist.PlaylistType.SITUATION) {
			textViewUsageOfX.setText(getString(R.string.stats_usage_label_fmt, getString(R.string.situations)));
		}
		else if (playlist.getType() == Playlist.PlaylistType.SOUND_TYPE) {
			textViewUsageOfX.setText(getString(R.string.stats_usage_label_fmt, getString(R.string.sound_types)));
		}
		else {
			textViewUsageOfX.setText(getString(R.string.stats_usage_label_fmt, playlist.getName()));
		}

		return mView;
	}

	/** This is the adapter for the list of the rated sounds of the playlist. */
	private class SoundsAdapter extends ArrayAdapter<Pair<Sound, Integer>> {

		/** {@inheritDoc} */
		public SoundsAdapter(Context context, int resource, int textViewResourceId, List<Pair<Sound, Integer>> objects) {
			super(context, resource, textViewResourceId, objects);
			// List changes made through the adapter refresh the ListView at once.
			setNotifyOnChange(true);
		}

		/** {@inheritDoc} */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			// Rows are recycled, so every view state below is set on each call and a reused row
			// never shows an earlier item's stars.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.statistics_playlist_item, null);
			}

			Sound sound = getItem(position).first;
			Integer rate = getItem(position).second;
			TextView textView = (TextView) row.findViewById(R.id.rowTextView);
			textView.setText(sound.getName());
			TextView textViewPercentage = (TextView) row.findViewById(R.id.textViewPercentage);
			textViewPercentage.setText(soundPercentage(sound.getId()));
			ArrayList<ImageView> rateViews = new ArrayList<ImageView>();
			rateViews.add((ImageView) row.findViewById(R.id.imageViewRating0));
			rateViews.add((ImageView) row.findViewById(R.id.imageViewRating1));
			rateViews.add((ImageView) row.findViewById(R.id.imageViewRating2));
			rateViews.add((ImageView) row.findViewById(R.id.imageViewRating3));
			rateViews.add((ImageView) row.findViewById(R.id.imageViewRating4));
			// Star images are set before visibility. For a NOT_SET rating they end all grey and
			// are then hidden.
			setRatingInViews(rate, rateViews, R.drawable.star_green, R.drawable.star_grey);
			// Both branches set every star and the "not rated" label, because a recycled row may
			// come from the opposite case.
			if (rate.intValue() == Constants.NOT_SET.intValue()) {
				for (int i = 0; i < rateViews.size(); i++) {
					rateViews.get(i).setVisibility(View.GONE);
				}
				row.findViewById(R.id.textViewNotRatedYet).setVisibility(View.VISIBLE);

			}
			else {
				for (int i = 0; i < rateViews.size(); i++) {
					rateViews.get(i).setVisibility(View.VISIBLE);
				}
				row.findViewById(R.id.textViewNotRatedYet).setVisibility(View.GONE);
			}
			return row;
		}

	}

	/**
	 * Calculates the percentage of the usage of a sound related to the overall usage of the playlist.
	 * 
	 * @param soundID The id of the sound.
	 * @return A String representing the percentage.
	 */
	private String soundPercentage(Long soundID) {
		// Set default value
		StringBuilder toRet = new StringBuilder("0 %");

		// Get total usage
		Long totalUsage = StatisticsDetailsFragment.playlistUsage(playlistID);

		// Usage lower then half a min. return 0 %
		if (totalUsage < 30000) {
			return toRet.toString();
		}
		else {
			Long usageSound = db.getUsage(playlist.getId(), soundID);

			// A sound with no usage shows "0%" and is not divided.
			if (usageSound < 1) {
				toRet.setLength(0);
				toRet.append(String.format(Locale.getDefault(), "%.0f", 0.0));
				toRet.append("%");
			}
			if (usageSound > 0) {
				toRet.setLength(0);
				// %.0f rounds rather than truncates. Example: 40000 of 60000 ms gives 66.67, shown
				// as 67%.
				toRet.append(String.format(Locale.getDefault(), "%.0f", 100.0 * usageSound.doubleValue() / totalUsage.doubleValue()));
				toRet.append("%");
			}
		}
		return toRet.toString();
	}

	/**
	 * Sets the appropriate color for the given rating on the given views.
	 * 
	 * @param rate rating containing a value between 0 and 5.
	 * @param rateViews ArrayList with star ImageViews
	 * @param resIDGreen The int for the image of a green star
	 * @param resIDGrey The int for the image of a grey star
	 */
	private void setRatingInViews(Integer rate, ArrayList<ImageView> rateViews, Integer resIDGreen, Integer resIDGrey) {
		// NOT_SET is treated as zero stars, so all five are grey.
		if (rate.intValue() == Constants.NOT_SET.intValue()) {
			rate = 0;
		}
		// rate must be between 0 and 5, since each value indexes one of the five star views.
		// Example: rate 3 makes stars 0 to 2 green and 3 to 4 grey.
		for (int i = 0; i < rate; i++) {
			rateViews.get(i).setImageResource(resIDGreen);
		}
		for (int i = rate; i < 5; i++) {
			rateViews.get(i).setImageResource(resIDGrey);
		}
	}

}
