/*
 * Runs the playback screen for one sound of a playlist. It starts or resumes the sound through the
 * shared player, moves through the playlist's sound IDs on completion or fast-forward, and shows
 * progress, rating, repeat mode and auto shut-off. onCreateView wires every control; then a
 * Handler loop (updateTimeTask posting to handleMessage) refreshes the seek bar every 50 ms until
 * its callbacks are removed. A CountDownTimer stops playback when the shut-off time runs out,
 * while phone-state and audio-focus listeners pause playback and use the shared timerIsPaused flag
 * to resume it later. The pair soundIDpausedAt carries the resume position between stopPlaySound,
 * the seek bar and playSound.
 */
package com.gallatia.tinnitus.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.GallatiaPlayer;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.Playlist.AutoShutOff;
import com.gallatia.tinnitus.Playlist.PlaylistType;
import com.gallatia.tinnitus.Playlist.RepeatMode;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.Sound;
import com.gallatia.tinnitus.Sound.SoundType;
import com.gallatia.tinnitus.TinnitusGoogleAnalytics;
import com.gallatia.tinnitus.Utils;

import de.ankri.views.Switch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the player's completion listener to advance through the playlist, and as the seek
 * bar's listener to seek.
 */
public class PlaySoundFragment extends	GoogleAnalyticsFragment	implements MediaPlayer.OnCompletionListener, OnSeekBarChangeListener
{
	private static final String		TAG							= PlaySoundFragment.class.getSimpleName();
	/**
	 * Static, so every instance shares one play button reference; the phone and focus listeners
	 * pass it to togglePlay.
	 */
	private static ImageButton	imageButtonPlay				= null;
	/**
	 * Last playback position in ms read by the update loop. lastDuration is the position last
	 * written to the start-time label, and 0 there means the label must be refreshed on the next
	 * tick.
	 */
	private static Integer		currentDuration				= 0;
	private static Integer		lastDuration					= 0;

	/**
	 * "COUNT_DOWN_INTERVALL_MSEC" is the interval for the timer to provide
	 * ticks, during this interval functions get called, which can take a little
	 * time and should be less then this intervall!
	 * "FIFTEEN_MINUTES" is the minimum of the autoshut off time and if the user
	 * selects 45', then its the autoShutoff 3*"FIFTEEN_MINUTES"
	 */
	static final Integer		COUNT_DOWN_INTERVALL_MSEC		= 10000;
	static final Integer		FIFTEEN_MINUTES				= 15 * 60 * 1000;
	static final Integer		FIFTEEN_SECONDS				= 15 * 1000;
	/**
	 * Audio-focus polling period: 15000 / 3 = 5000 ms. TimerTaskAudioRequest uses it as both its
	 * first delay and its repeat period.
	 */
	static final Integer		CHECK_AUDIO_FOCUS_INTERVALL	= FIFTEEN_SECONDS / 3;
	/**
	 * Remaining shut-off time as recorded on the last countdown tick. It becomes Constants.NOT_SET
	 * once the timer finishes or is switched off; continueTimer restarts only when it is above 0.
	 */
	private static Long			millisUntilFinished			= (long) Constants.NOT_SET;
	/**
	 * Set when playback was interrupted (countdown paused, a call, or a focus loss) and should
	 * resume. The phone listener, the focus listener and TimerTaskAudioRequest read it to decide
	 * whether to restart.
	 */
	private static boolean		timerIsPaused					= false;
	/**
	 * Sound ID and position in ms from which playSound resumes; null means the next play starts
	 * the sound from scratch.
	 */
	private static Pair<Long, Integer>	soundIDpausedAt							= null;
	
	/**
	 * Seek bar range. position = progress / 200 * duration, so each step is 0.5% of the sound.
	 */
	private static int			MAX_PROGRESS					= 200;
	/**
	 * Delay in ms between runs of updateTimeTask.
	 */
	private static int			SEEK_TIME					= 50;

	/**
	 * The one instance handed out by getInstance.
	 */
	private static PlaySoundFragment	playSoundFragment		= null;

	private View					mView;
	
	private TextView			textViewStartTime				= null;
	private TextView			textViewStopTime				= null;
	private	GallatiaPlayer	gallatiaPlayer					= null;
	/**
	 * Sound being shown; NOT_SET means nothing is played when the view opens. updateTimeTask
	 * reloads it from the arguments on each tick.
	 */
	public Long					soundID						= (long) Constants.NOT_SET;
	private Long				soundTypeID					= (long) Constants.NOT_SET;
	/**
	 * Ordered sound IDs of the playlist, used to find the next sound and to detect the last one.
	 */
	private List<Long>			soundIDs						= null;
	private DBHelper			db							= null;
	
	private Handler				handler						= null;
	private SeekBar				seekBarDuration				= null;
	private View				layoutSoundTypeCount			= null;
	/**
	 * Formatted total duration; null tells updateTimeTask to re-read the duration and total on its
	 * next run.
	 */
	private String				duration						= null;
	private Integer				totalDuration					= null;
	
	private RepeatMode			repeatMode					= RepeatMode.NOT_SET;
	private AutoShutOff			autoShutOff					= AutoShutOff.NOT_SET;
	
	private CountDownTimer		timer							= null;
	/**
	 * Polls for free audio after a permanent focus loss. It is null when no poll runs, and that
	 * check keeps at most one poll running.
	 */
	private Timer				timerAutoLost				= null;
	private Button				buttonRepeatAndShutOff			= null;
	private ImageButton			buttonRepeatOnly				= null;
	private View					layoutRepeatAndShutOff		= null;
	private TextView			textViewSoundCountInSoundType	= null;
	
	private ArrayList<ImageView>	rateViews						= null;
	private Playlist				playlist						= null;
	
	private TelephonyManager	telephonyManager				= null;
	private AudioManager		audioManager					= null;
	private OnAudioFocusChangeListener	afChangeListener		= null;
	private View				layoutRating					= null;
	private PowerManager		powerManager					= null;
	/**
	 * Partial wake lock, created on first use and reused afterwards.
	 */
	private WakeLock				wackLock						= null;

	public PlaySoundFragment()
	{
		db = DBHelper.getInstance(getActivity());
	}
	
	/**
	 * Returns the same instance on every call, creating it on the first call.
	 */
	public static PlaySoundFragment getInstance()
	{
		if (playSoundFragment == null)
			playSoundFragment = new PlaySoundFragment();
		return playSoundFragment;
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Expects arguments holding KEY_SoundID and KEY_SoundTypeID. The playlist with the second
		// ID supplies the stored repeat and shut-off settings.
		Bundle bundle = getArguments();
		soundID = bundle.getLong("KEY_SoundID");
		soundTypeID = bundle.getLong("KEY_SoundTypeID");
		/*
		 * SoundType is needed to set repeat and shutoff time from the DataBase!
		 */
		playlist = db.getPlaylist(soundTypeID);
		if (playlist != null)
		{
			repeatMode = playlist.getRepeatMode();
			autoShutOff = playlist.getAutoShutOff();
		}
		mView = inflater.inflate(R.layout.play_sound, container, false);
		// The player is a shared instance. The listener check keeps this fragment from being
		// registered twice, which would run onCompletion twice for each finished sound.
		if (gallatiaPlayer == null)
		{
			gallatiaPlayer = GallatiaPlayer.getInstance(mView.getContext());
			if (!gallatiaPlayer.hasCompletionListener(this))
				gallatiaPlayer.addCompletionListener(this);
		}

		// control buttons
		imageButtonPlay = (ImageButton) mView.findViewById(R.id.imageButtonPlay);
		imageButtonPlay.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				togglePlay(v);
			}
		});

		ImageButton imageButtonFastForward = (ImageButton) mView.findViewById(R.id.imageButtonFastForward);
		imageButtonFastForward.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fastForward();
			}
		});

		ImageButton imageButtonRewind = (ImageButton) mView.findViewById(R.id.imageButtonRewind);
		imageButtonRewind.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Rewind stops the update loop and drops any saved resume position, so a later
				// play does not jump back to it. It then seeks to 0 and restarts the loop.
				handler.removeCallbacks(updateTimeTask);
				soundIDpausedAt = null;
				gallatiaPlayer.seekTo(0);
				updateProgressBar();
			}
		});

		// duration views
		textViewStartTime = (TextView) mView.findViewById(R.id.textViewStartTime);
		textViewStopTime = (TextView) mView.findViewById(R.id.textViewStopTime);
		
		textViewSoundCountInSoundType = (TextView) mView.findViewById(R.id.textViewCount);
		
		layoutRating = mView.findViewById(R.id.layoutRating);
		rateViews = getRateViews();
		// Opening the rating popup highlights the rating area in green with white stars.
		// Dismissing it reloads the stored rate and restores the grey look.
		final RatePopup ratePopup = new RatePopup(getSherlockActivity());
		
		ratePopup.setOnDismissListener(new RatePopup.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				Integer rate = db.getPlaylistcontentRate(soundTypeID, soundID);
				Utils.setRatingInViews(rate, rateViews, R.drawable.star_green, R.drawable.star_grey, mView);

				mView.findViewById(R.id.layoutRating).setBackgroundColor(getResources().getColor(R.color.tinitus_background_light_gray));
				mView.findViewById(R.id.layoutPleaseRate).setBackgroundColor(getResources().getColor(R.color.tinitus_background_light_gray));
				((ImageView) mView.findViewById(R.id.imageViewRating)).setImageDrawable(getResources().getDrawable(R.drawable.star_black));
				((TextView) mView.findViewById(R.id.textViewPleaseRate)).setTextColor(Color.BLACK);
			}
		});

		ratePopup.setOnRatingChangedListener(new RatePopup.OnRatingChangedListener()
		{
			@Override
			public void onRatingChanged(int newRating)
			{
				// The popup reports each new rating, which setRating stores and redraws.
				setRating(newRating, rateViews, (View) layoutRating.getParent());
			}
		});

		OnClickListener ratingClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ratePopup.show(v);

				Integer rate = db.getPlaylistcontentRate(soundTypeID, soundID);
				Utils.setRatingInViews(rate, rateViews, R.drawable.star_white, R.drawable.star_grey, mView);

				mView.findViewById(R.id.layoutRating).setBackgroundColor(getResources().getColor(R.color.tinitus_green));
				mView.findViewById(R.id.layoutPleaseRate).setBackgroundColor(getResources().getColor(R.color.tinitus_green));
				((ImageView) mView.findViewById(R.id.imageViewRating)).setImageDrawable(getResources().getDrawable(R.drawable.star_white));
				((TextView) mView.findViewById(R.id.textViewPleaseRate)).setTextColor(Color.WHITE);

				ratePopup.setRatings(playlist, soundTypeID, soundID, rate);
			}
		};
		layoutRating.setOnClickListener(ratingClickListener);
		View layoutPleaseRate = mView.findViewById(R.id.layoutPleaseRate);
		layoutPleaseRate.setOnClickListener(ratingClickListener);

		buttonRepeatAndShutOff = (Button) mView.findViewById(R.id.buttonSetRepeat);
		buttonRepeatOnly = (ImageButton) mView.findViewById(R.id.imageButtonSetRepeatOnly);
		layoutRepeatAndShutOff = mView.findViewById(R.id.layoutSetRepeat);
		// The repeat popup highlights the repeat controls while open; on dismiss they go grey and
		// their icons are redrawn inactive.
		final RepeatPopup repeatPopup = new RepeatPopup(getSherlockActivity());

		repeatPopup.setOnDismissListener(new RepeatPopup.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				buttonRepeatAndShutOff.setBackgroundColor(getResources().getColor(R.color.tinitus_background_light_gray));
				buttonRepeatOnly.setBackgroundColor(getResources().getColor(R.color.tinitus_background_light_gray));
				layoutRepeatAndShutOff.setBackgroundColor(getResources().getColor(R.color.tinitus_background_light_gray));
				displayRepeatModeAndAutoShutOFF(repeatMode, autoShutOff, false);
			}
		});

		repeatPopup.setOnRepeatModeChangedListener(new RepeatPopup.OnRepeatModeChangedListener()
		{
			@Override
			public void onRepeatModeChanged(RepeatMode newRepeatMode, AutoShutOff newTimerMode)
			{
				repeatMode = newRepeatMode;
				autoShutOff = newTimerMode;

				// setRepeat runs first and forces the shut-off to OFF for NO_REPEAT or NOT_SET.
				// handleAutoShutOff then applies the chosen timer, so the popup's timer value is
				// the one that stays.
				setRepeat(newRepeatMode);
				setRepeatMode(newRepeatMode);
				handleAutoShutOff(newTimerMode);
				
				displayRepeatModeAndAutoShutOFF(newRepeatMode, newTimerMode, true);
			}
		});

		OnClickListener onClickRepeat = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				repeatPopup.show(v);
				
				buttonRepeatAndShutOff.setBackgroundColor(getResources().getColor(R.color.tinitus_green));
				buttonRepeatOnly.setBackgroundColor(getResources().getColor(R.color.tinitus_green));
				layoutRepeatAndShutOff.setBackgroundColor(getResources().getColor(R.color.tinitus_green));

				// Unset values become NO_REPEAT and OFF before the popup opens, so it starts on a
				// concrete choice, and these values are saved to the playlist.
				if (repeatMode == RepeatMode.NOT_SET)
					repeatMode = RepeatMode.NO_REPEAT;

				if (autoShutOff == AutoShutOff.NOT_SET)
					autoShutOff = AutoShutOff.OFF;
				
				repeatPopup.setRepeatMode(repeatMode, autoShutOff);
				
				setRepeat(repeatMode);
				setRepeatMode(repeatMode);
				handleAutoShutOff(autoShutOff);
				
				displayRepeatModeAndAutoShutOFF(repeatMode, autoShutOff, true);
			}
		};
		
		buttonRepeatAndShutOff.setOnClickListener(onClickRepeat);
		buttonRepeatOnly.setOnClickListener(onClickRepeat);
		layoutRepeatAndShutOff.setOnClickListener(onClickRepeat);

		// Applies the stored repeat mode to the player and playlist, then draws the icons
		// inactive.
		setRepeat(repeatMode);
		displayRepeatModeAndAutoShutOFF(repeatMode, autoShutOff, false);
		
		/*
		 * Init the audio manager and listener to check for alarm, incoming
		 * calls etc. The phone listener is registered once for this fragment.
		 */
		if (telephonyManager == null)
			initPhoneListener();
		// The phone listener is registered only once, because telephonyManager stays non-null
		// after the first call. The audio manager is fetched again on each view creation.
		initAudioManager(this.getSherlockActivity());

		// Handles the messages posted by updateTimeTask on the thread that created this Handler,
		// so seek bar and label changes run there.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				updateProgressbar();
			}
		};

		// If the chosen sound is already playing on the shared player, only the display is
		// refreshed, so playback does not restart from the beginning. Otherwise playSound resumes
		// or starts it.
		if (soundID != (long) Constants.NOT_SET)
		{
			checkPlayButton(true);
			// If gallatiaPlayer is playing, we don't want to start the play
			Sound sound = db.getSound(soundID);
			if (gallatiaPlayer.isPlaying() && gallatiaPlayer.getSoundIDisPlaying() == soundID)
			{
				Log.d(TAG, "sound already playing (with soundID==" + soundID + ")");
				displayPlayingSound(sound);
			}
			else
			{
				playSound();
			}
		}

		// Starts the shut-off countdown if the stored setting calls for one.
		startTimer();
		

		if (soundTypeID != (long) Constants.NOT_SET)
		{
			// Playlists of type SOUND_TYPE list their own content; other types read the content of
			// the playlist their alias points to.
			Long listId = playlist.getType() == PlaylistType.SOUND_TYPE ? soundTypeID
					: playlist.getAlias();

			soundIDs = db.getPlaylistcontentSoundIDs(listId, true);
		}
		
		seekBarDuration = (SeekBar) mView.findViewById(R.id.seekBarDuration);
		seekBarDuration.setMax(MAX_PROGRESS);
		// Replaces the seek bar's progress and background layers with bitmaps. The progress layer
		// is wrapped in a horizontal ClipDrawable, so its level reveals only the filled part.
		LayerDrawable layer = (LayerDrawable) seekBarDuration.getProgressDrawable();
		
		Bitmap bmImg = BitmapFactory.decodeResource(getSherlockActivity().getApplicationContext().getResources(), R.drawable.media_scrubber_slider_filling);
		Drawable progressDrawable = new ClipDrawable(new BitmapDrawable(bmImg), 2, ClipDrawable.HORIZONTAL);
		layer.setDrawableByLayerId (android.R.id.progress, progressDrawable);
		bmImg = BitmapFactory.decodeResource(getSherlockActivity().getApplicationContext().getResources(), R.drawable.media_scrubber_slider);
		Drawable backgroundDrawable = new BitmapDrawable(bmImg);
		layer.setDrawableByLayerId(android.R.id.background, backgroundDrawable);
		seekBarDuration.setOnSeekBarChangeListener(this);
		
		textViewSoundCountInSoundType.setText(db.countSoundInSoundTypes(soundID)+"");
		
		Utils.setRatingInViews(db.getPlaylistcontentRate(soundTypeID, soundID), rateViews, R.drawable.star_green, R.drawable.star_grey, mView);

		
		/*
		 * LinkToSoundType!
		 */
		layoutSoundTypeCount =	mView.findViewById(R.id.layoutSoundTypeCount);
		final ImageView	imageViewSounds	= (ImageView) mView.findViewById(R.id.imageViewSounds);
		// Opening the link dialog highlights this area; dismissing the dialog restores its colour
		// and badge.
		layoutSoundTypeCount.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "SoundTypeCount clicked");
				layoutSoundTypeCount.setBackgroundColor(getResources().getColor(R.color.tinitus_green));
				imageViewSounds.setImageResource(R.drawable.badge_touch);
				Dialog dialog = new LinkToSoundTypeDialog(v.getContext(), android.R.style.Theme_Translucent);
				dialog.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						layoutSoundTypeCount.setBackgroundColor(getResources().getColor(R.color.tinitus_background_light_gray));
						imageViewSounds.setImageResource(R.drawable.badge);
					}
				});
				dialog.show();
			}
		});
		
		displayRepeatModeAndAutoShutOFF(repeatMode, autoShutOff, false);
		RelativeLayout buttonBar = (RelativeLayout) mView.findViewById(R.id.layoutDuration);
		buttonBar.setBackgroundColor(Color.WHITE);

		
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Pauses when the player is playing; otherwise playSound resumes or starts the sound.
	 */
	private void togglePlay(View v)
	{
		if (gallatiaPlayer.isPlaying())
			stopPlaySound();
		else
			playSound();
	}

	private void setRating(Integer rate, ArrayList<ImageView> rateViews, View iView)
	{
		// For SITUATION playlists the sound is first added as content if it is not already, so the
		// rate is stored for a member of the playlist.
		if (playlist.getType() == PlaylistType.SITUATION)
		{
			if (!db.isPlaylistcontent(soundTypeID, soundID))
				db.addPlaylistcontent(soundTypeID, soundID);
		}

		/*
		 * track the rating in GoogleAnalytics
		 */
		TinnitusGoogleAnalytics.getInstance().eventTracking(getActivity(), "rating", "rating " + rate, soundID);
		
		db.setPlaylistcontentRate(soundTypeID, soundID, rate);
		// Stars are redrawn white, to match the green highlight shown while the popup is open.
		Utils.setRatingInViews(rate, getRateViews(), R.drawable.star_white, R.drawable.star_grey, mView);
	}

	/**
	 * Resumes the current sound from soundIDpausedAt when that pair belongs to the same sound;
	 * otherwise starts it fresh. Nothing happens when no sound is set.
	 */
	private void playSound()
	{
		if (soundID != (long) Constants.NOT_SET)
		{
			checkPlayButton(true);
			// Start the timer if it isn't already running
			if (timer == null)
				startTimer();
			if ( soundIDpausedAt != null && soundID.equals(soundIDpausedAt.first) )
			{
				/*
				 * when there was a timer running for the audioFocus, gallatiaPlayer already stopped playing and this thread/timer also runs playSound
				 * so we must not change soundID, else we jump to the wrong location of our sound.
				 */
				Pair<Long, Integer> pausedAt = soundIDpausedAt;
				if ( !gallatiaPlayer.isPrepared() )
				{
					// A stopped player is no longer prepared, so the sound is loaded again before
					// seeking and continuing. The reload stores 0 as the resume point, so the
					// position kept above is the one sought.
					playSound(soundIDpausedAt.first);
				}
				gallatiaPlayer.seekTo(pausedAt.second);
				// Cleared so that a later play without a new pause takes the fresh-start branch.
				soundIDpausedAt = null;
				gallatiaPlayer.continuePlay();
				setWackupLock(true);

				Sound sound = db.getSound(soundID);
				displayPlayingSound(sound);
				checkPlayButton(true);
			}
			else
			{
				soundIDpausedAt = null;
				playSound(soundID);
			}
		}
	}

	/**
	 * Pausing keeps the sound loaded and records its position so playSound can resume it. A player
	 * that is not playing is stopped outright, which leaves it unprepared, so a later resume
	 * reloads the sound.
	 */
	public void stopPlaySound()
	{
		if (handler != null)
			handler.removeCallbacks(updateTimeTask);
		if (gallatiaPlayer != null)
		{
			if ( gallatiaPlayer.isPlaying())
			{
				soundIDpausedAt = new Pair<Long, Integer>(soundID,gallatiaPlayer.getCurrentPositionInt());
				gallatiaPlayer.pause();
			}
			else
				gallatiaPlayer.stopSound();
			// The countdown and the wake lock are released together with playback, so paused time
			// does not count toward the shut-off.
			pauseTimer();
			checkPlayButton(false);
			setWackupLock(false);
			
		}
	}

	/**
	 * Skips to the next playlist sound; in every listed repeat mode it wraps from the last sound
	 * to the first.
	 */
	private void fastForward()
	{
		handler.removeCallbacks(updateTimeTask);
		textViewStartTime.setText("0:00");
		switch (repeatMode)
		{
		case NOT_SET:
		case NO_REPEAT:
		case SINGLE_REPEAT:
		case LIST_REPEAT:
			if (soundID.equals(soundIDs.get(soundIDs.size() - 1)))
			{
				soundID = soundIDs.get(0);
				// The new ID also goes into the arguments, because updateTimeTask reloads soundID
				// from there on each tick and would otherwise switch back.
				updateFragmentAugumentsWithNewIds(soundID, Constants.NOT_SET);
				checkPlayButton(true);
				playSound(soundID);
			}
			else
				playNextSound();
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the given IDs into the arguments, skipping NOT_SET values, then reloads soundIDs from
	 * the database.
	 */
	private void updateFragmentAugumentsWithNewIds(long newSoundId, long newPlaylistId)
	{
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			if (newSoundId != Constants.NOT_SET)
				arguments.putLong("KEY_SoundID", newSoundId);
			if (newPlaylistId != Constants.NOT_SET)
				arguments.putLong("KEY_PlaylistID", newPlaylistId);
		}

		if (soundTypeID != (long) Constants.NOT_SET)
		{
			Long listId = playlist.getType() == PlaylistType.SOUND_TYPE ? soundTypeID
					: playlist.getAlias();

			soundIDs = db.getPlaylistcontentSoundIDs(listId, true);
		}
	}

	private void playNextSound()
	{
		boolean isSoundOk;
		// A list with fewer than two sounds has no next sound. The loop also stops before the last
		// index, so the last sound never advances here; onCompletion and fastForward handle the
		// wrap.
		if (soundIDs != null && soundIDs.size() > 1)
		{
			for (int i = 0; i < soundIDs.size() - 1; i++)
			{
				if (soundID.equals(soundIDs.get(i)))
				{
					soundID = soundIDs.get(i + 1);
					updateFragmentAugumentsWithNewIds(soundID, Constants.NOT_SET);
					Sound sound = DBHelper.getInstance(getActivity()).getSound(soundID);
					isSoundOk = false;
					// A bundled sound always counts as playable; any other sound counts only when
					// a file exists at its stored path.
					if (sound.getType() == SoundType.GALLATIA_SOUND)
						isSoundOk = true;
					else
						// check, if SoundFile exists on SDCARD...
						if (sound != null)
						{
							String path = sound.getPath();
							if (path != null)
							{
								File file = new File(path);
								if (file != null && file.exists())
									isSoundOk = true;
							}
						}
					if (isSoundOk)
					{
						/*
						 * only remove the callback if the nextSound is really
						 * a GallatiaSound or already exists on the SDcard to be
						 * played. If not, we don't remove the callback and
						 * just try the next one.
						 */
						handler.removeCallbacks(updateTimeTask);
						checkPlayButton(true);
						playSound(soundID);
						return;
					}
					// soundID already points at the skipped sound, so the recursive call continues
					// from there. Example: with the list 4, 7, 9, playing 4 and 7's file missing,
					// it moves to 7, recurses and plays 9. If 9 is missing too, the search ends
					// with nothing started.
					playNextSound();
					return;
				}
			}

		}
	}

	/**
	 * Refreshes the title, link count and stars for the sound, restarts the progress loop, and
	 * resumes a paused shut-off countdown. It does nothing when the fragment has no activity.
	 */
	private void displayPlayingSound(Sound sound)
	{
		if (getSherlockActivity() != null)
		{
			((TinnitusActivity) getSherlockActivity()).setActionBarTitle(sound.getName(), false);
			textViewSoundCountInSoundType.setText(db.countSoundInSoundTypes(soundID)+"");
			Utils.setRatingInViews(db.getPlaylistcontentRate(soundTypeID, soundID), rateViews, R.drawable.star_green, R.drawable.star_grey, mView);
			updateProgressBar();
			if (timerIsPaused)
				continueTimer();
		}
	}

	/**
	 * Starts the given sound from the beginning once audio focus is granted. It returns true only
	 * when the player accepted the sound, and asks for looping when the playlist's repeat mode is
	 * SINGLE_REPEAT.
	 */
	private boolean playSound(Long soundID)
	{
		boolean played = false;
		if (!requestAudioFocus())
		{
			Log.d(TAG, "AudioFocus not gained.");
			Toast.makeText(getSherlockActivity(), getResources().getString(R.string.audiofocus_not_gained_error_msg), Toast.LENGTH_LONG).show();
		}
		else
		{
			Sound sound = db.getSound(soundID);
			boolean playGallatiaSound = gallatiaPlayer.playSound(soundID,
					soundTypeID, playlist.getRepeatMode() == RepeatMode.SINGLE_REPEAT);
			if ( playGallatiaSound )
			{
				// The start becomes the resume point until stopPlaySound or a seek records another
				// position.
				soundIDpausedAt = new Pair<Long, Integer>(soundID,0);
				gallatiaPlayer.seekTo(0);
				updateProgressBar();
				currentDuration = 0;
				checkPlayButton(true);
				displayPlayingSound(sound);
				setWackupLock(true);
				played = true;
			}
			else
			{
				// A sound the player refuses is reported to the user as missing from the SD card.
				alertMissingSDCardSound(sound.getName());
				checkPlayButton(false);
			}
		}
		return played;

	}

	/**
	 * When a sound completed, play the next sound or stop if last.
	 * 
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.d(TAG, "Sound completed soundID==" + this.soundID);
		// The update loop stops and the time label resets before the repeat mode decides what
		// comes next.
		handler.removeCallbacks(updateTimeTask);
		textViewStartTime.setText("0:00");
			
		switch (repeatMode)
		{
		case NOT_SET:
		case NO_REPEAT:
			// Without repeat, the list advances until the last sound. After the last one, the
			// position returns to 0, that becomes the resume point, and the screen shows stopped.
			if (!this.soundID.equals(soundIDs.get(soundIDs.size() - 1)))
			{
				updateProgressBar();
				playNextSound();
			}
			else
			{
				soundIDpausedAt = new Pair<Long, Integer>(soundID,0);
				gallatiaPlayer.seekTo(0);
				updateProgressBar();
				if (gallatiaPlayer.isPlaying())
					stopPlaySound();
				checkPlayButton(false);
				setWackupLock(false);
			}
			break;

		case SINGLE_REPEAT:
			// SINGLE_REPEAT replays the same sound through playSound, which requests audio focus
			// again.
			playSound(this.soundID);
			updateProgressBar();
			break;

		case LIST_REPEAT:
			updateProgressBar();
			// LIST_REPEAT wraps from the last sound to the first and writes the new ID into the
			// arguments for the update loop.
			if (this.soundID.equals(soundIDs.get(soundIDs.size() - 1)))
			{
				this.soundID = soundIDs.get(0);
				updateFragmentAugumentsWithNewIds(this.soundID, Constants.NOT_SET);
				playSound(soundID);
			}
			else
				playNextSound();
			break;
		default:
			setWackupLock(false);
			Log.d(TAG, "Unhandled repeat mode==" + repeatMode);
			break;
		}
	}

	/**
	 * Clearing duration makes the next run re-read the total, and lastDuration 0 forces a label
	 * refresh. The task starts 400 ms later and reposts itself every 50 ms until
	 * removeCallbacks(updateTimeTask) is called.
	 */
	public void updateProgressBar()
	{
		duration = null;
		lastDuration = 0;
		handler.postDelayed(updateTimeTask, 400);
	}

	private Runnable	updateTimeTask	= new Runnable()
										{
											@Override
											public void run()
											{
												// On the first run after updateProgressBar, reads
												// and shows the total duration.
												if (duration == null)
												{
													duration = gallatiaPlayer.getDuration();
													totalDuration = gallatiaPlayer.getDurationInt();
													textViewStopTime.setText(duration);
												}
												// IDs are reloaded from the arguments on each tick
												// and passed to the player, so both follow whatever
												// sound fastForward or the completion handler stored
												// there.
												Bundle bundle = getArguments();
												if (bundle != null)
												{
													soundID = bundle.getLong("KEY_SoundID");
													soundTypeID = bundle.getLong("KEY_SoundTypeID");
													if (soundID != null)
														gallatiaPlayer.setSoundIdToPlay(soundID);
													if (soundTypeID != null)
														gallatiaPlayer.setPlaylistIdToPlay(soundTypeID);
												}
												// The position is read here and drawn by
												// handleMessage, which calls updateProgressbar.
												currentDuration = gallatiaPlayer.getCurrentPositionInt();
												handler.sendEmptyMessage(0);
												handler.postDelayed(this, SEEK_TIME);
											}
										};

										
	/**
	 * show the current seekTime.
	 */
	private void updateProgressbar()
	{
		int progress = 0;
		// totalDuration comes from an earlier updateTimeTask run; a zero duration leaves the bar
		// at 0. Example: 30000 of 120000 ms gives 0.25 * 200 = 50.
		if (totalDuration > 0)
			progress = (int) (((double) currentDuration / (double) totalDuration) * MAX_PROGRESS);
		seekBarDuration.setProgress(progress);

		// The label changes only after a reset, when playback has moved more than 1000 ms past the
		// shown time, or when the position went back (a seek or restart). This keeps it from being
		// rewritten every 50 ms.
		if (lastDuration == 0 || currentDuration - lastDuration > 1000 || currentDuration <= lastDuration)
		{
			String time = Utils.formatTime(currentDuration);
			textViewStartTime.setText(time);
			lastDuration = currentDuration;
		}
	}

	/** when user starts moving the progress handler */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// remove message Handler from updating progress bar
		handler.removeCallbacks(updateTimeTask);
		// Stopping the update loop while dragging keeps it from moving the thumb under the finger.
		// Zeroing the positions makes the next label update unconditional.
		lastDuration = 0;
		currentDuration = 0;
		seekBarDuration.setThumb(getResources().getDrawable(R.drawable.media_scrubber_knob_active));
	}

	/** When user stops moving the progress hanlder */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// remove message Handler from updating progress bar
		handler.removeCallbacks(updateTimeTask);
		lastDuration = 0;
		currentDuration = 0;
		seekBarDuration.setThumb(getResources().getDrawable(R.drawable.media_scrubber_knob));
		
		// Maps the thumb back to ms: progress 100 of 200 on a 180000 ms sound gives 90000. Saving
		// this as the resume point makes a paused sound continue from where the thumb was dropped.
		int totalDuration = gallatiaPlayer.getDurationInt();
		int currentPosition = (int) (((double) seekBar.getProgress() / (double) MAX_PROGRESS) * totalDuration);
		
		soundIDpausedAt = new Pair<Long, Integer>(soundID,currentPosition);
		gallatiaPlayer.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}

	/**
	 * While user moves, show the seekTime proactively!
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
	{
		// Only touch changes update the label, using the duration cached by updateTimeTask.
		// Progress set by the update loop leaves the label alone.
		if (fromTouch)
		{
			int position = (int) (((double) progress / (double) MAX_PROGRESS) * totalDuration);
			String time = Utils.formatTime(position);
			textViewStartTime.setText(time);
		}
	}

	/**
	 * Starts the auto shut off timer with the selected time. The time value
	 * should be one of STOP_TIME_xx!
	 */
	private void startTimer()
	{
		// Cancels any running countdown and starts a new one only for a real shut-off choice. The
		// delay is (ordinal - 1) fifteen-minute units, so an entry with ordinal 2 gives 900000 ms;
		// the result depends on the declaration order of AutoShutOff.
		if (null != timer)
			timer.cancel();
		if ( autoShutOff != AutoShutOff.NOT_SET && autoShutOff != AutoShutOff.OFF )
			startTimer(Long.valueOf((autoShutOff.ordinal() - 1) * FIFTEEN_MINUTES));
	}

	
	private void startTimer(Long shutOffTime)
	{
		Log.d(TAG, "ShutOff after " + shutOffTime + " msec = " + shutOffTime / (1000) + " sec = " + shutOffTime / (1000 * 60) + " min");
		// Every 10000 ms a tick records the remaining time for pauseTimer and continueTimer. When
		// the time runs out, shutOff is posted to the handler and the remaining time is marked
		// NOT_SET.
		timer = new CountDownTimer(shutOffTime, COUNT_DOWN_INTERVALL_MSEC)
				{
					public void onTick(long millisFinished)
					{
						millisUntilFinished = millisFinished;
					}

					public void onFinish()
					{
						handler.post(shutOff);
						millisUntilFinished = (long) Constants.NOT_SET;
						Log.d(TAG, "ShutOFF _ because time expried.");
					}

				};
		timer.start();

	}

	/**
	 * shutOFF stops the currently playing sound after the ShutOffTime
	 * expired.
	 */
	private Runnable	shutOff			= new Runnable()
										{
											@Override
											public void run()
											{
												// Clearing timer means a later playSound starts a
												// fresh countdown; playback is paused only if it is
												// still running.
												checkPlayButton(false);
												timer = null;
												if (gallatiaPlayer.isPlaying())
													stopPlaySound();
											}
										};

	/**
	 * Cancels the countdown but keeps millisUntilFinished, and the flag lets displayPlayingSound
	 * continue it. The value changes only on ticks, so a resumed countdown can run up to one 10000
	 * ms interval longer than the real remainder.
	 */
	private void pauseTimer()
	{
		Log.d(TAG, "ShutOFF - pauseTimer with millisUntilFinished==" + millisUntilFinished);
		if (null != timer)
		{
			timer.cancel();
			timerIsPaused = true;
		}
	}

	private void continueTimer()
	{
		Log.d(TAG, "ShutOFF - continueTimer with millisUntilFinished==" + millisUntilFinished);
		// A value of NOT_SET or 0 leaves the countdown off and the paused flag set.
		if (millisUntilFinished > 0)
		{
			timerIsPaused = false;
			startTimer(millisUntilFinished);
		}
	}

	private ArrayList<ImageView> getRateViews()
	{
		// Returns the five star views in order 0 to 4, for Utils.setRatingInViews to colour by
		// rate.
		ArrayList<ImageView> rateViews = new ArrayList<ImageView>();
		rateViews.add((ImageView) mView.findViewById(R.id.imageViewRating0));
		rateViews.add((ImageView) mView.findViewById(R.id.imageViewRating1));
		rateViews.add((ImageView) mView.findViewById(R.id.imageViewRating2));
		rateViews.add((ImageView) mView.findViewById(R.id.imageViewRating3));
		rateViews.add((ImageView) mView.findViewById(R.id.imageViewRating4));
		return rateViews;
	}

	private void setAutoShutOff(AutoShutOff newAutoShutOff)
	{
		// Stores the choice in both the field and the playlist, then redraws the icons as active.
		autoShutOff = newAutoShutOff;
		playlist.setAutoShutOff(newAutoShutOff);
		displayRepeatModeAndAutoShutOFF(repeatMode, newAutoShutOff, true);
		// The shut-off timer restarts only while playing; choosing NOT_SET or OFF cancels it and
		// drops its remaining time, so no later start resumes it.
		if ( gallatiaPlayer.isPlaying() )
			startTimer();
		if (autoShutOff == AutoShutOff.NOT_SET || autoShutOff == AutoShutOff.OFF)
		{
			pauseTimer();
			timerIsPaused = false;
			millisUntilFinished = (long) Constants.NOT_SET;
		}
	}

	private void setRepeatMode(RepeatMode newRepeatMode)
	{
		// Stores the repeat mode; while playing, it also switches the player's looping on for
		// SINGLE_REPEAT and off for every other mode.
		repeatMode = newRepeatMode;
		playlist.setRepeatMode(newRepeatMode);

		displayRepeatModeAndAutoShutOFF(newRepeatMode, autoShutOff, true);
		if (gallatiaPlayer.isPlaying())
		{
			if (newRepeatMode == RepeatMode.SINGLE_REPEAT)
				/*
				 * Sets the looping mode of the current player
				 */
				gallatiaPlayer.setLooping(true);
			else
				gallatiaPlayer.setLooping(false);
		}

	}

	private void displayRepeatModeAndAutoShutOFF(RepeatMode newRepeatMode, AutoShutOff newAutoShutOff, boolean active)
	{
		// Chooses a repeat icon and a shut-off icon (none for NOT_SET and OFF), in active or
		// normal variants. With no shut-off icon and a set repeat mode, only the image button is
		// shown; otherwise the text button shows repeat on the left and the timer on the right.
		if (newRepeatMode != null && buttonRepeatAndShutOff != null)
		{
			// The button's text is cleared once a repeat mode is chosen.
			if ( newRepeatMode != RepeatMode.NOT_SET )
				buttonRepeatAndShutOff.setText("");
			
			Drawable repeatIcon = null;
			Drawable autoShutOffIcon = null;
			Resources Res = getResources();
			
			if ( active )
			{
				switch (newRepeatMode)
				{
				case NOT_SET:
					repeatIcon = Res.getDrawable(R.drawable.timer_icon_repeat_active);
					break;
				case NO_REPEAT:
					repeatIcon = Res.getDrawable(R.drawable.timer_icon_norepeat_active);
					break;
				case SINGLE_REPEAT:
					repeatIcon = Res.getDrawable(R.drawable.timer_icon_repeattrack_active);
					break;
				case LIST_REPEAT:
					repeatIcon = Res.getDrawable(R.drawable.timer_icon_repeatlist_active);
					break;
	
				default:
					break;
				}
			}
			else
			{
				switch (newRepeatMode)
				{
				case NOT_SET:
					repeatIcon = Res.getDrawable(R.drawable.timer_icon_repeat);
					break;
				case NO_REPEAT:
					repeatIcon = Res.getDrawable(R.drawable.timer_icon_norepeat);
					break;
				case SINGLE_REPEAT:
					repeatIcon = Res.getDrawable(R.drawable.timer_icon_repeattrack);
					break;
				case LIST_REPEAT:
					repeatIcon = Res.getDrawable(R.drawable.timer_icon_repeatlist);
					break;
	
				default:
					break;
				}
			}

			if ( active )
			{
				switch (newAutoShutOff)
				{
				case NOT_SET:
					autoShutOffIcon = null;
					break;
				case OFF:
					autoShutOffIcon = null;
					break;
				case STOP_TIME_15:
					autoShutOffIcon = Res.getDrawable(R.drawable.timer_icon_15min_active);
					break;
				case STOP_TIME_30:
					autoShutOffIcon = Res.getDrawable(R.drawable.timer_icon_30min_active);
					break;
				case STOP_TIME_45:
					autoShutOffIcon = Res.getDrawable(R.drawable.timer_icon_45min_active);
					break;
				case STOP_TIME_60:
					autoShutOffIcon = Res.getDrawable(R.drawable.timer_icon_60min_active);
					break;
				default:
					break;
				}
			}
			else
			{
				switch (newAutoShutOff)
				{
				case NOT_SET:
					autoShutOffIcon = null;
					break;
				case OFF:
					autoShutOffIcon = null;
					break;
				case STOP_TIME_15:
					autoShutOffIcon = Res.getDrawable(R.drawable.timer_icon_15min);
					break;
				case STOP_TIME_30:
					autoShutOffIcon = Res.getDrawable(R.drawable.timer_icon_30min);
					break;
				case STOP_TIME_45:
					autoShutOffIcon = Res.getDrawable(R.drawable.timer_icon_45min);
					break;
				case STOP_TIME_60:
					autoShutOffIcon = Res.getDrawable(R.drawable.timer_icon_60min);
					break;
				default:
					break;
				}
			}
			
			if ( autoShutOffIcon == null && newRepeatMode != RepeatMode.NOT_SET )
			{
				buttonRepeatOnly.setImageDrawable(repeatIcon);
				buttonRepeatAndShutOff.setVisibility(View.GONE);
				buttonRepeatOnly.setVisibility(View.VISIBLE);
			}
			else
			{
				buttonRepeatAndShutOff.setCompoundDrawablesWithIntrinsicBounds(repeatIcon, null, autoShutOffIcon, null);
				buttonRepeatAndShutOff.setVisibility(View.VISIBLE);
				buttonRepeatOnly.setVisibility(View.GONE);
			}
			Log.d(TAG, "displayRepeatMode==" + newRepeatMode);
		}
	}

	
	private void refreshLinktToSoundTypeCount()
	{
		// Re-reads how many playlists contain the sound, after the link dialog changed membership.
		textViewSoundCountInSoundType.setText(db.countSoundInSoundTypes(soundID)+"");
	}

	/**
	 * Periodically checks whether the audio is free again and restarts the
	 * paused sound.
	 */
	private class TimerTaskAudioRequest extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "check for AudioFocus...");
			// Runs on the Timer's own thread every 5000 ms and acts only while timerIsPaused is
			// set. Once no music is active, it restarts the sound, seeks to the saved position if
			// that belongs to the same sound, and stops itself and the timer. Clearing
			// timerAutoLost lets a later focus loss start a new poll.
			if (timerIsPaused)
			{
				if (!audioManager.isMusicActive())
				{
					Log.d(TAG, "regained focus ---> ready to restart playing.");
					timerIsPaused = false;
					if (soundIDpausedAt != null )
					{
						gallatiaPlayer.playSound(soundID,	soundTypeID, playlist.getRepeatMode() == RepeatMode.SINGLE_REPEAT);
						if ( soundID.equals(soundIDpausedAt.first) )
						{
							gallatiaPlayer.seekTo(soundIDpausedAt.second);
							soundIDpausedAt = null;
						}
						else
						{
							soundIDpausedAt = null;
						}
					}
					cancel();
					timerAutoLost.cancel();
					timerAutoLost.purge();
					timerAutoLost = null;
				}
			}
			else
			{
				// The flag was cleared elsewhere, for example by a call ending or a focus gain, so
				// polling ends.
				Log.d(TAG, "timerTaskRequestAudioFocus stopped.");
				cancel();
				timerAutoLost.cancel();
				timerAutoLost.purge();
				timerAutoLost = null;
			}

		}
	}

	


	/**
	 * Pauses the playback during calls and resumes it afterwards.
	 */
	private void initPhoneListener()
	{
		telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			telephonyManager.listen(new PhoneStateListener()
			{
				@Override
				public void onCallStateChanged(int state, String incomingNumber)
				{
					// Ringing or an active call pauses playback when it is playing. The flag marks
					// that pause so the idle state restarts only what a call interrupted.
					if (state == TelephonyManager.CALL_STATE_RINGING)
					{
						// Incoming call
						Log.d(TAG, "TelephonyManager: Incomming call");
						if (gallatiaPlayer.isPlaying())
						{
							timerIsPaused = true;
							togglePlay(imageButtonPlay);
						}

					}
					else if (state == TelephonyManager.CALL_STATE_IDLE)
					{
						// not in call -> we can play a sound
						Log.d(TAG, "TelephonyManager: Not in call -> we can play a sound(timerpaused==" + timerIsPaused + ")");
						// Back to idle: playback restarts only if a call paused it, and clearing
						// the flag first keeps a second idle event from toggling again.
						if (timerIsPaused)
						{
							timerIsPaused = false;
							togglePlay(imageButtonPlay);
						}
					}
					else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
					{
						// a call is dialing, active or on hold
						Log.d(TAG, "TelephonyManager: A call is dialing, active or on hold");
						if (gallatiaPlayer.isPlaying())
						{
							timerIsPaused = true;
							togglePlay(imageButtonPlay);
						}
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);

		}
	}



	private boolean initAudioManager(Context context)
	{
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Returns whether the audio service was found.
		return (audioManager != null);
	}



	/**
	 * Requests the audio focus for music playback and registers a listener for
	 * focus changes.
	 */
	private boolean requestAudioFocus()
	{
		boolean focusGained = true;
		// The listener is built on the first request and reused, so a later request does not
		// take the focus from this fragment's own earlier listener.
		if (afChangeListener == null)
		afChangeListener = new OnAudioFocusChangeListener()
		{
			@Override
			public void onAudioFocusChange(int focusChange)
			{
				// A short loss pauses and saves the position. The gain branch resumes only when
				// timerIsPaused is set, which pauseTimer does when a shut-off countdown was
				// running.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				{
					Log.d(TAG, "AudioManger Focus change==" + focusChange);
					if (gallatiaPlayer.isPlaying())
					{
						stopPlaySound();
					}
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
				{
					// resume playback
					Log.d(TAG, "AudioManger Focus change to AUDIOFOCUS_GAIN");
					if (timerIsPaused)
						togglePlay(imageButtonPlay);
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
				{
					// A permanent loss gives up the focus request and pauses. It then starts a
					// 5000 ms poll that resumes once no music is active.
					audioManager.abandonAudioFocus(afChangeListener);
					Log.d(TAG, "AudioManger Focus change==" + focusChange + " -> stop playback");
					// AUDIOFOCUS_LOSS means that a user of the AudioManager is
					// now the primary user of the audio hardware, and the
					// former primary user is not expected to gain audio focus
					// back without some action on the user's behalf.
					if (gallatiaPlayer.isPlaying())
					{
						timerIsPaused = true;
						stopPlaySound();
						/*
						 * Periodically check whether the audio is free again
						 * to restart our sound.
						 */
						if (timerAutoLost == null)
						{
							try
							{
								timerAutoLost = new Timer();
								timerAutoLost.schedule(new TimerTaskAudioRequest(), CHECK_AUDIO_FOCUS_INTERVALL, CHECK_AUDIO_FOCUS_INTERVALL);
							}
							catch (IllegalStateException e)
							{
								Log.d(TAG, "Failed to start timer task with e==" + e);
							}
						}
					}
				}
				else
				{
					Log.d(TAG, "AudioManger Focus change unhandled==" + focusChange);
				}
			}
		};
		// Requests permanent focus on the music stream; any result other than granted makes this
		// return false.
		int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			Log.d(TAG, "RequestAudioFocusFailed with result==" + result);
			focusGained = false;
		}
		return focusGained;
	}

	private void setRepeat(RepeatMode newRepeatMode)
	{
		// Applies the mode to the field, the player's looping and the playlist. It then reloads
		// the playlist from the database, sets the mode on the fresh object that later calls use,
		// and forces the shut-off to OFF for NO_REPEAT and NOT_SET.
		Log.d(TAG, "repeatMode==" + newRepeatMode);
		setRepeatMode(newRepeatMode);
		playlist = db.getPlaylist(soundTypeID);
		playlist.setRepeatMode(newRepeatMode);
		// Update the AutoShutoff here to OFF when repeat is NOT_SET or NO_REPEAT
		if (newRepeatMode == RepeatMode.NOT_SET || newRepeatMode == RepeatMode.NO_REPEAT)
			setAutoShutOff(AutoShutOff.OFF);
	}

	private void handleAutoShutOff(AutoShutOff autoShutOff, boolean enable)
	{
		setAutoShutOff(autoShutOff);
		if (playlist != null)
			playlist.setAutoShutOff(autoShutOff);
	}

	private void handleAutoShutOff(AutoShutOff autoShutOff)
	{
		// Passes along whether a repeat mode other than NOT_SET or NO_REPEAT is active.
		handleAutoShutOff(autoShutOff, repeatMode != RepeatMode.NOT_SET && repeatMode != RepeatMode.NO_REPEAT);
	}
	


	/**
	 * Translucent, untitled dialog with three switches, each showing and changing whether the
	 * current sound belongs to the playlist with ID 1, 2 or 3. Turning one on adds the sound to
	 * that playlist and its linked lists. Turning it off removes the sound and cleans up the
	 * statistics. Either way the count label is refreshed.
	 */
	private class LinkToSoundTypeDialog extends Dialog
	{
		public LinkToSoundTypeDialog(Context context, int theme)
		{
			super(context, theme);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
			setContentView(R.layout.linked_to_category_dialog);

			Switch switchSoothing = (Switch) findViewById(R.id.switchSoothing);
			// The initial state is set before the listener is attached, so showing it does not add
			// or delete content.
			switchSoothing.setChecked(db.isPlaylistcontent(1L, soundID));
			switchSoothing.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						Log.d(TAG, "Smoothing checked.");
						db.addPlaylistcontent(1L, soundID);
						db.addSoundToLinkedLists(1L, soundID);
					}
					else
					{
						Log.d(TAG, "Smoothing un checked.");
						db.deletePlaylistcontent(1L, soundID);
						db.cleanUpStatistics(1L, soundID);
						db.cleanUpLinkedPlaylistsStatisctics(1L, soundID);
					}
					refreshLinktToSoundTypeCount();
				}
			});

			Switch switchBackground = (Switch) findViewById(R.id.switchBackground);
			switchBackground.setChecked(db.isPlaylistcontent(2L, soundID));
			switchBackground.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						Log.d(TAG, "Background checked.");
						db.addPlaylistcontent(2L, soundID);
						db.addSoundToLinkedLists(2L, soundID);
					}
					else
					{
						Log.d(TAG, "Background un-checked.");
						db.deletePlaylistcontent(2L, soundID);
						db.cleanUpStatistics(2L, soundID);
						db.cleanUpLinkedPlaylistsStatisctics(2L, soundID);
					}
					refreshLinktToSoundTypeCount();
				}
			});

			Switch switchInteresting = (Switch) findViewById(R.id.switchInteresting);
			switchInteresting.setChecked(db.isPlaylistcontent(3L, soundID));
			switchInteresting.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						Log.d(TAG, "Interesting checked.");
						db.addPlaylistcontent(3L, soundID);
						db.addSoundToLinkedLists(3L, soundID);
					}
					else
					{
						Log.d(TAG, "Interesting un-checked.");
						db.deletePlaylistcontent(3L, soundID);
						db.cleanUpStatistics(3L, soundID);
						db.cleanUpLinkedPlaylistsStatisctics(3L, soundID);
					}
					refreshLinktToSoundTypeCount();
				}
			});
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			// A touch outside the view with ID touchView dismisses the dialog; the event is still
			// passed on.
			Utils.dismissDialogIfTouchedOutside(ev, this, R.id.touchView);
			return super.dispatchTouchEvent(ev);
		}
	}
	

	
	/**
	 * Shows a non-cancelable alert naming the sound; its OK button only closes it.
	 */
	private void alertMissingSDCardSound(String soundName)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getSherlockActivity());
		builder.setTitle(getString(R.string.sound_missing_title, soundName));
		builder.setMessage(R.string.sound_missing_msg);
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	private void checkPlayButton(boolean showPause)
	{
		// Shows the pause icon while playing and the play icon otherwise. It does nothing when the
		// fragment is not attached, since getResources then has no activity to read from.
		if (imageButtonPlay != null && isAdded())
		{
			Log.d(TAG, "checkPlayButton.setChecked(" + showPause+");\t");
			if ( showPause )
				imageButtonPlay.setImageDrawable(getResources().getDrawable(R.drawable.player_icon_pause));
			else
				imageButtonPlay.setImageDrawable(getResources().getDrawable(R.drawable.player_icon_play));
		}
	}

	/**
	 * Holds a partial wake lock while playing, so the CPU keeps running with the screen off and
	 * playback and the shut-off countdown continue. The isHeld checks keep acquire and release
	 * paired, so one release frees the lock however often playing starts.
	 */
	@SuppressLint("Wakelock")
	private void setWackupLock(boolean doNotSleep)
	{
		Log.d(TAG, "setWackupLock(" + doNotSleep + ");");
		if (powerManager == null)
		{
			powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		}
		if (powerManager != null)
		{
			if (doNotSleep)
			{
				if (wackLock == null)
				{
					wackLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TinitusAppPlaying");
				}
				if (wackLock != null && !wackLock.isHeld())
				{
					/*
					 * Ensures that the app won't go to sleep,
					 * e.g. during the shutoffTime!
					 */
					wackLock.acquire();
				}

			}
			else
			{
				if (wackLock != null && wackLock.isHeld())
					wackLock.release();
			}
		}
	}


}
