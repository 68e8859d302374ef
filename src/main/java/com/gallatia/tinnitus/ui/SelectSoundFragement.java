package com.gallatia.tinnitus.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.GallatiaPlayer;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.Sound;
import com.gallatia.tinnitus.SoundManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sounds of one sound type that are not yet in that type's playlist. A row's toggle
 * previews a sound, and a tap on the row adds the sound to the playlist and notifies the host
 * activity.
 */
public class SelectSoundFragement extends GoogleAnalyticsFragment
		implements MediaPlayer.OnCompletionListener {

	private static final String TAG = SelectSoundFragement.class.getSimpleName();
	private View mView;
	/**
	 * Adapter position of the sound being previewed, or -1 when none. It is kept together with
	 * mPlayingButton, and resetCurrentlyPlaying clears both.
	 */
	private int mPlayingSoundPosition = -1;
	private ToggleButton mPlayingButton = null;
	private Long soundTypeID;
	private boolean isGallatia = false;
	List<Sound> sounds = null;
	DBHelper db = null;
	private OnSoundFinishedListener soundListener = null;
	private OnSoundSelectedListener soundSelectedListener = null;
	/**
	 * Set on the first toggle press. onDestroy stops the player and notifies soundListener only
	 * when this is true.
	 */
	private boolean previewUsed = false;

	public interface OnSoundFinishedListener {
		public void onSoundFinished();
	}

	public interface OnSoundSelectedListener {
		public void onSoundSelected(final Long soundTypeId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.select_gallatia_sounds, container, false);

		Bundle bundle = getArguments();
		isGallatia = bundle.getBoolean("KEY_isGallatia");
		bundle.getString("KEY_SoundTypeName");
		// getLong returns 0 when the key is absent, and 0 matches no header case below.
		soundTypeID = bundle.getLong("KEY_SoundTypeID");


		TextView header = (TextView) mView.findViewById(R.id.textViewSelectGallatiaSound);
		header.setBackgroundColor(Color.WHITE);

		// Types 1 to 3 pick a header string. Any other value leaves the header text from the
		// layout.
		switch (soundTypeID.intValue()) {
			case 1:
				header.setText(this.getString(R.string.select_sound_soothing));
				break;
			case 2:
				header.setText(this.getString(R.string.select_sound_background));
				break;
			case 3:
				header.setText(this.getString(R.string.select_sound_interesting));
			default:
				break;
		}

		db = DBHelper.getInstance(null);

		// IDs already in this type's playlist, so they can be hidden from the choice list.
		List<Long> soundsIdsInPlayList = db.getPlaylistcontentSoundIDs(soundTypeID);
		// When isGallatia is false, sounds stays null here and is filled asynchronously from
		// onResume.
		if(isGallatia) {
			sounds = db.getSounds(Sound.SoundType.GALLATIA_SOUND);

			// Walking backwards means removing an element cannot shift the entries still to be
			// checked.
			for(int i = sounds.size(); i > 0; i--) {
				Sound s = sounds.get(i - 1);

				if(soundsIdsInPlayList.contains(s.getId())) {
					sounds.remove(s);
				}
			}


		}

		// Registered once, even when the view is created again. onDestroy removes it.
		if (!GallatiaPlayer.getInstance(getSherlockActivity()).hasCompletionListener(this))
			GallatiaPlayer.getInstance(getSherlockActivity()).addCompletionListener(this);

		return mView;

	}

	/**
	 * Reads the cached sounds off the UI thread. It then drops, on the UI thread, those already in
	 * the playlist and rebuilds the list. It runs on every onResume when isGallatia is false.
	 */
	private void updateExternalSounds() {
		// show progress bar while parsing sound files in background
		final ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.progressBarGetSoundsFromStorage);
		progressBar.setVisibility(View.VISIBLE);

		AsyncTask<Void, Void, List<Sound>> taskGetSounds = new AsyncTask<Void, Void, List<Sound>>() {
			@Override
			protected List<Sound> doInBackground(Void... arg) {
				SoundManager soundManager = SoundManager.getInstance();
				return soundManager.getSoundsCached();
			}

			@Override
			protected void onPostExecute(List<Sound> soundList) {

				//filter out sounds already in this playlist
				try {
					List<Sound> soundsCopy = new ArrayList<Sound>();

					// Read again on each run so that sounds added since the view was created are
					// filtered as well.
					List<Long> soundsIdsInPlayList = db.getPlaylistcontentSoundIDs(soundTypeID);

					for(Sound sound : soundList) {
						// Stays -1 for an external sound with no database row yet. The soundId > 0
						// test below then always keeps such sounds.
						long soundId = -1;

						if(sound.getType() == Sound.SoundType.GALLATIA_SOUND) {
							soundId = sound.getId();
						} else {
							// look up the sound id in the database
							// in order be able to compare with soundsIdsInPlayList
							Sound externSound = db.getSound(sound.getName());
							if(externSound != null) {
								soundId = externSound.getId();
							}
						}

						// filter out sounds that are already in the play list
						if(soundId > 0 && soundsIdsInPlayList.contains(soundId)) {
							continue;
						}

						soundsCopy.add(sound);
					}

					// If anything above throws, sounds keeps its previous value and the list is
					// still redrawn below.
					sounds = soundsCopy;


				} catch (Exception e) {
					Log.w(TAG, "couldn't update sounds in onPostExecute() routine");
				}

				progressBar.setVisibility(View.INVISIBLE);

				try {
					displayListView();
                } catch (Exception e) {
                    Log.w(TAG, "couldn't display listView from onPostExecute() routine");
                }

			}
		};

		taskGetSounds.execute();
	}


	@Override
	public void onResume() {
		super.onResume();

		// If playback ended while the fragment was not visible, onCompletion skipped the UI
		// update. The stale toggle is cleared here instead.
		if(!GallatiaPlayer.getInstance(getActivity()).isPlaying() && mPlayingButton != null) {
			mPlayingButton.setChecked(false);
			resetCurrentlyPlaying();
		}

		// External sounds are reloaded on every resume, while the other list is fixed in
		// onCreateView.
		if(!isGallatia) {
			updateExternalSounds();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop player and remove listener for this fragment when destroying
		GallatiaPlayer gallatiaPlayer;
		// The shared player is stopped only if this fragment started a preview, so playback
		// started elsewhere keeps running.
		if(previewUsed) {
			GallatiaPlayer.getInstance(getActivity()).stopSound();
		}
		gallatiaPlayer = GallatiaPlayer.getInstance(getSherlockActivity());
		if (gallatiaPlayer != null) {
			gallatiaPlayer.removeCompletionListener(this);
		}

		if (soundListener != null && previewUsed) {
			soundListener.onSoundFinished();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
            displayListView();
        } catch (Exception e) {
            Log.w(TAG, "couldn't display listView from onActivityCreated()");
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// soundSelectedListener is used without a null check in row clicks, so rows must not be
		// clicked after detach.
		soundListener = null;
		soundSelectedListener = null;
	}

	/**
	 * Builds a new adapter over the current sounds on every call. It is called from
	 * onActivityCreated and after the background load.
	 */
	private void displayListView() {


		/** A customized array adapter for sounds. */
		ItemsAdapter adapter = new ItemsAdapter(
                getActivity(),
                R.layout.select_sound_item,
                R.id.rowTextView,
                sounds);

		ListView listView;
		if(mView == null) {
			listView = (ListView) (getView().findViewById(R.id.listViewLibSounds));
		} else {
			listView = (ListView) (mView.findViewById(R.id.listViewLibSounds));
		}

		// While sounds is still null, the list is left without an adapter.
		if(sounds != null) {
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long itemId) {
				}
			});
		}
	}


	/**
	 * Each row shows the sound name, a preview toggle and a click target that adds the sound.
	 */
	private class ItemsAdapter extends ArrayAdapter<Sound> {
		public ItemsAdapter(Context context, int resource,
				int textViewResourceId, List<Sound> objects) {
			super(context, resource, textViewResourceId, objects);

			// update the list view automatically when the collection
			// is changed through the ArrayAdapter's own methods
			this.setNotifyOnChange(true);    
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			// Row views are recycled, so every listener is rebound on each call for the position
			// the row now shows.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.select_sound_item, null);
			}

			// Retrieve the data item this position is scheduled to display.
			TextView textView = (TextView) convertView.findViewById(R.id.rowTextView);
			final Sound sound = this.getItem(position);
			textView.setText(sound.getName());

			final ToggleButton playButton = (ToggleButton) convertView.findViewById(R.id.toggleButtonPlay);
			// check for currently playing items and make sure not two items show buttons pressed/unpressed at same time
			playButton.setChecked(position == mPlayingSoundPosition);

			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					previewUsed = true;
					// Only one preview runs at a time, so the previous row's toggle is unchecked
					// if it is on screen. Rows off screen get their state from getView through
					// mPlayingSoundPosition.
					if(mPlayingSoundPosition >= 0 && mPlayingSoundPosition != position) {
						ListView listView = (ListView)parent;
						if(mPlayingSoundPosition >= listView.getFirstVisiblePosition() && mPlayingSoundPosition <= listView.getLastVisiblePosition()) {
							// child views are indexed relative to the first visible position
							ToggleButton currentPlayButton = (ToggleButton)(listView.getChildAt(mPlayingSoundPosition - listView.getFirstVisiblePosition()).findViewById(R.id.toggleButtonPlay));
							if(currentPlayButton != null) {
								currentPlayButton.setChecked(false);
							}
						}
					}

					// The click has already flipped the toggle, so isChecked is the new state.
					if(playButton.isChecked()) {
						Sound sound = getItem(position);
						if(!isGallatia) {
							// External sounds are written to the database before their id is used.
							db.addSound(sound);
						}
						GallatiaPlayer.getInstance(v.getContext()).playSound(sound.getId(), (long) Constants.NOT_SET.intValue(), false);
						mPlayingSoundPosition = position;
						mPlayingButton = playButton;
					} else {
						GallatiaPlayer.getInstance(v.getContext()).stopSound();
						resetCurrentlyPlaying();
					}
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Sound sound = getItem(position);
					if(!isGallatia) {
						db.addSound(sound);
					}
					// Order: the sound row first, then the playlist and linked lists, then the
					// host is notified with the type id.
					db.addPlaylistcontent(soundTypeID, sound.getId());
					db.addSoundToLinkedLists(soundTypeID, sound.getId());
					// onAttach sets this only when the host implements OnSoundSelectedListener.
					soundSelectedListener.onSoundSelected(soundTypeID);
				}
			});
			return convertView;
		}
	}

	/**
	 * Callers uncheck mPlayingButton themselves before calling this when needed.
	 */
	private void resetCurrentlyPlaying() {
		mPlayingSoundPosition = -1;
		mPlayingButton = null;
		return;
	}

	// Listen when sound has stopped - Needed to hide stop button on listview and show play button
	@Override
	public void onCompletion(MediaPlayer mp) {
		// make sure to only update UI if fragment is visible
		if(isVisible()) {
			if(mPlayingButton != null) {
				mPlayingButton.setChecked(false);
				resetCurrentlyPlaying();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each callback is optional. A host without it leaves the field null.
		if(activity instanceof OnSoundFinishedListener) {
			soundListener = (OnSoundFinishedListener) activity;
		}
		if(activity instanceof OnSoundSelectedListener) {
			soundSelectedListener = (OnSoundSelectedListener) activity;
		}
	}

}
