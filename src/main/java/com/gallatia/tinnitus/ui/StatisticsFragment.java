package com.gallatia.tinnitus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.TinnitusGoogleAnalytics;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StatisticsFragment extends GoogleAnalyticsFragment {
	private static final String TAG = StatisticsFragment.class.getSimpleName();
	private View mView;
	private static SharedPreferences preferences = null;
	private static DBHelper db = null;

	private OnStatisticsTypeSelectedListener listener = null;
	private TextView textViewStartDate = null;

	/** The callback called from {@link StatisticsFragment} if user clicked on a list entry. */
	public interface OnStatisticsTypeSelectedListener {
		/**
		 * Called when one of the two playlist types has been selected.
		 * 
		 * @param type The {@link Playlist.PlaylistType} type of {@link Playlist playlists} to display the usage of.
		 */
		public void onStatisticsTypeSelected(Playlist.PlaylistType type);
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.statistics, container, false);

		TinnitusGoogleAnalytics.getInstance().addSurveyButton(inflater, mView);

		textViewStartDate = (TextView)mView.findViewById(R.id.textViewStartDate);

		// The preferences and db fields are static and are set here, so the static
		// getPlayListTypeUsage works only after some instance has run onCreateView.
		preferences = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		db = DBHelper.getInstance(null);

		Date startDate = new Date();
		// With no stored start time the default 0 is used, so the date shown is the epoch and
		// every average is spread over the time since then.
		startDate.setTime(preferences.getLong("Key_Statistics_Starttime", 0));
		// The date uses the app configuration's locale in SHORT style, so its order and separators
		// vary by device language.
		String currentDateTimeString = DateFormat.getDateInstance(DateFormat.SHORT, getSherlockActivity().getApplicationContext().getResources().getConfiguration().locale).format(startDate);
		textViewStartDate.setText(getString(R.string.startdate_fmt, currentDateTimeString));

		TextView textViewHourPerDay = (TextView) mView.findViewById(R.id.textViewHourPerDay);
		textViewHourPerDay.setText(new StringBuilder().append(averageUsagePerDay()).append(getString(R.string.h_per_day_text)).toString());

		TextView textViewSoundTypesPercentage = (TextView) mView.findViewById(R.id.textViewSoundTypesPercentage);
		textViewSoundTypesPercentage.setText(soundTypesPercentage());

		TextView textViewSituationsPercentage = (TextView) mView.findViewById(R.id.textViewSituationsPercentage);
		textViewSituationsPercentage.setText(situationsPercentage());

		View viewSoundTypes = mView.findViewById(R.id.layoutSoundTypes);
		viewSoundTypes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The listener is set in onAttach, which throws if the activity does not implement
				// the interface, so it is non-null once the fragment is attached.
				listener.onStatisticsTypeSelected(Playlist.PlaylistType.SOUND_TYPE);
			}
		});

		View viewSituations = mView.findViewById(R.id.layoutSituations);
		viewSituations.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				listener.onStatisticsTypeSelected(Playlist.PlaylistType.SITUATION);
			}
		});

		ImageButton imageButtonReset = (ImageButton) mView.findViewById(R.id.imageButtonReset);
		imageButtonReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetStatistics();
			}
		});
		// set BackgroundColor of layout_startdate_bar and layout_average_bar to white
		mView.findViewById(R.id.layout_startdate_bar).setBackgroundColor(Color.WHITE);
		mView.findViewById(R.id.layout_average_bar).setBackgroundColor(Color.WHITE);

		// Activate ticker
		mView.findViewById(R.id.textViewAverageUsage).setSelected(true);

		return mView;
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/** {@inheritDoc} */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// check if the parent Activity is the instance of the right callback
		if (activity instanceof OnStatisticsTypeSelectedListener) {
			// Then saving the listener
			listener = (OnStatisticsTypeSelectedListener) activity;
		} else {
			// Fails as soon as the fragment is attached to the wrong host, not later on the first
			// click.
			throw new ClassCastException(activity.toString() + " must implement OnStatisticsTypeSelectedListener");
		}
	}

	/**
	 * Calculates the average usage of the app per day since start of gathering the statistics.
	 * 
	 * @return A String representing the usage of the app in hours per day.
	 */
	private String averageUsagePerDay() {
		String ret = "";

		// Get total app usage in seconds
		Long totalUsageSec = (db.getTotalUsage() / 1000);

		// If it is not more than 1 sec., return < 0.5
		if (totalUsageSec <= 1) {
			// A total of one second or less always reads "< 0.5". Locale.getDefault() may turn the
			// decimal point into a comma.
			ret = String.format(Locale.getDefault(), "< %1.1f", 0.5);
		}
		else {

			// Get current time
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();

			// Calculate time difference
			Long durationMilliSec = now.toMillis(true) - preferences.getLong("Key_Statistics_Starttime", 0);
			// Convert duration into seconds
			Long durationSec = (durationMilliSec / 1000);

			Double averagePerDaySec = 0.0;

			// Within the first 24 hours the whole usage counts as one day, rather than being
			// scaled up to a full day.
			if (durationSec < (24*60*60)) {
				// Less than a day, daily average is equal total app usage
				averagePerDaySec = totalUsageSec.doubleValue();
			}
			else {
				// Calculate app usage per day in sec
				averagePerDaySec = (double) ((totalUsageSec * (24 * 60 * 60)) / durationSec);

			}
			Double averagePerDay = averagePerDaySec / (60 * 60);

			// If it is less then 0.5 h, return < 0.5
			if (averagePerDay <= 0.5) {
				ret = String.format(Locale.getDefault(), "< %1.1f", 0.5);
			}
			else {
				ret = String.format(Locale.getDefault(), "%1.1f", averagePerDay);
			}
		}
		return ret;
	}

	/**
	 * Sums up the usage of all playlists of a {@link Playlist.PlaylistType playlistType}.
	 * 
	 * @param playlistType The {@link Playlist.PlaylistType} of the requested usage.
	 * @return The usage of a {@link Playlist.PlaylistType playlistType}.
	 */
	public static Long getPlayListTypeUsage(Playlist.PlaylistType playlistType) {
		// Get the list of requested playlist type
		List<Playlist> list = db.getPlaylists(playlistType);

		Long totalUsageSoundTypes = 0L;
		Long soundUsage = 0L;

		for (Playlist p : list) {

			// Get playlist contents
			List<Long> pContents = db.getPlaylistcontentIDs(p.getId(), true);

			// Get usage of playlist content
			for (Long id : pContents) {
				soundUsage = db.getStatisticDuration(id);
				// Entries that hold the NOT_SET marker are skipped, so they do not lower the sum.
				if (soundUsage.longValue() != Constants.NOT_SET.intValue()) {
					totalUsageSoundTypes += soundUsage;
				}
			}
		}
		return totalUsageSoundTypes;
	}

	/** Calculates the percentage of the usage of a playlist type related to the total usage. */
	private String playlistPercentage(Playlist.PlaylistType playlistType) {
		// Set default value
		StringBuilder toRet = new StringBuilder("0 %");

		// Get total usage
		Long totalUsage = db.getTotalUsage();

		// Usage not more than 1 min. return 0 %
		if (totalUsage <= 60000) {
			toRet.setLength(0);
			toRet.append("0 %");
		}
		else {
			Long totalUsageSoundTypes = getPlayListTypeUsage(playlistType);

			// With no usage for this type the default "0 %" is kept and nothing is divided.
			if (totalUsageSoundTypes > 0) {
				toRet.setLength(0);
				// The cast truncates. Example: 90000 of 120000 gives 75, and 119999 of 120000
				// gives 99, not 100.
				toRet.append(String.format(Locale.getDefault(), "%d", (int) (100.0 * totalUsageSoundTypes.doubleValue() / totalUsage.doubleValue())));
				toRet.append("%");
			}
		}
		return toRet.toString();
	}

	/**
	 * Calculates the percentage of usage for the sounds types.
	 * 
	 * @return A String representing the percentage of sound types usage.
	 */
	private String soundTypesPercentage() {
		return playlistPercentage(Playlist.PlaylistType.SOUND_TYPE);
	}

	/**
	 * Calculates the percentage of usage for the situations.
	 * 
	 * @return A String representing the percentage of situation usage.
	 */
	private String situationsPercentage() {
		return playlistPercentage(Playlist.PlaylistType.SITUATION);
	}

	/** Handles the user action to reset the {@link StatisticsFragment statistics}. */
	private void resetStatistics() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setMessage(R.string.really_reset_statistics);
		// Back or an outside tap dismisses the dialog like the cancel button, and nothing changes.
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.really_reset_stats_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Nothing to do
			}
		});
		builder.setPositiveButton(R.string.really_reset_stats_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Reset
				db.clearStatistics();

				// Cleanup the statistics table
				List<Playlist> listPlaylist = db.getPlaylists();
				// Runs for all playlists of every type, not only the one being viewed.
				for (Playlist p : listPlaylist) {
					db.cleanUpStatistics(p.getId());
				}

				// Set start time (now()) (duplicate code!)
				Time now = new Time(Time.getCurrentTimezone());
				now.setToNow();

				// commit() writes synchronously, so the read just below and updateStatistics see
				// the new start time.
				preferences.edit().putLong("Key_Statistics_Starttime", now.toMillis(true)).commit();

				// Set textView to start time (duplicate code!)
				Date startDate = new Date();
				startDate.setTime(preferences.getLong("Key_Statistics_Starttime", 0));
				String currentDateTimeString = DateFormat.getDateInstance(DateFormat.SHORT, getSherlockActivity().getApplicationContext().getResources().getConfiguration().locale).format(startDate);
				textViewStartDate.setText(getString(R.string.startdate_fmt, currentDateTimeString));

				// Must run after the new start time is stored. The elapsed time is then under a
				// day, so the average equals the cleared total usage.
				updateStatistics();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/** Refreshes all displayed {@link StatisticsFragment statistics}. */
	private void updateStatistics() {
		// Statistics from Sound/Situation
		TextView textViewHourPerDay = (TextView) mView.findViewById(R.id.textViewHourPerDay);
		textViewHourPerDay.setText(new StringBuilder().append(averageUsagePerDay()).append(getString(R.string.h_per_day_text)).toString());

		TextView textViewSoundTypesPercentage = (TextView) mView.findViewById(R.id.textViewSoundTypesPercentage);
		textViewSoundTypesPercentage.setText(soundTypesPercentage());

		TextView textViewSituationsPercentage = (TextView) mView.findViewById(R.id.textViewSituationsPercentage);
		textViewSituationsPercentage.setText(situationsPercentage());
	}
}
