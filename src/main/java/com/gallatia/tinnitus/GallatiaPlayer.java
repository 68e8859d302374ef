package com.gallatia.tinnitus;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Wraps one MediaPlayer held in static fields and adds each playlist entry's playing time to the
 * DBHelper statistics. getInstance keeps one instance, and any further instance shares the same
 * player, context and db.
 */
public class GallatiaPlayer implements OnPreparedListener {
	
	// ==========================================================================
	// Constants
	// ==========================================================================
	private static final String TAG = GallatiaPlayer.class.getSimpleName();

	
	// ==========================================================================
	// Static Fields
	// ==========================================================================
	private static GallatiaPlayer mGallatiaPlayer = null;
	private static MediaPlayer mediaPlayer = null;
	private static Context context = null;
	private static DBHelper db = null;
	private static Integer currentDuration = 0;
	private static Integer currentPosition;
	private static int positionOnLastUpdate = 0;
	private static int positionOnPrepared = 0;


	// ==========================================================================
	// Fields
	// ==========================================================================
	private ArrayList<MediaPlayer.OnCompletionListener> completionListeners = new ArrayList<MediaPlayer.OnCompletionListener>();
	private ArrayList<MediaPlayer.OnPreparedListener> preperationListeners = new ArrayList<MediaPlayer.OnPreparedListener>();
	private static Long soundIDToPlay; 
	private static Long playlistIDToPlay; 
	private static Long playlistContentIDofSoundToPlay; 
	private int statisticCounter = 0;

	private static Long soundIDisPlaying; 
	private static Long playlistContentIDofSoundIsPlaying; 
	private static Long durationSofar;

	private boolean isPrepared = false;
	
	// ==========================================================================
	// Constructors
	// ==========================================================================
	public GallatiaPlayer(Context context) {
		// Only the first construction creates the player, and the first context passed is kept for
		// all later playback.
		if(mediaPlayer == null){
			isPrepared = false;
			mediaPlayer = new MediaPlayer();
			initMediaPlayer(mediaPlayer, false);
			
		}
		if(GallatiaPlayer.context == null) {
			GallatiaPlayer.context = context;
		}
		if(db == null){
			db = DBHelper.getInstance(context);	
		}
	}
	// ==========================================================================
	// Static Methods
	// ==========================================================================
	public static GallatiaPlayer getInstance(Context context){
		if(mGallatiaPlayer == null){
			mGallatiaPlayer = new GallatiaPlayer(context);
		}
		return mGallatiaPlayer;
	}
	// ==========================================================================
	// Methods
	// ==========================================================================

	public void stopSound(){
		// Statistics are written before the counters are reset, because updateStatistics needs the
		// current position.
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.stop();
			isPrepared = false;
			updateStatistics();
			durationSofar = 0L;
			currentPosition = 0;
			positionOnLastUpdate = 0;
		}
		
	}

	public boolean playSound(Long soundID, Long playlistID, boolean looping) {
		boolean playingSound = false;
		// The sound played until now keeps its time before the ids and the position move on.
		updateStatistics();
		currentPosition = 0;
		positionOnPrepared = 0;
		soundIDToPlay = soundID;
		playlistIDToPlay = playlistID;
		playlistContentIDofSoundToPlay = db.getPlaylistcontentID(playlistID, soundID);
		Sound sound = db.getSound(soundID);
		if(sound == null || sound.isDeleted()){
			return false;
		}
		if((playlistContentIDofSoundToPlay == null || playlistContentIDofSoundToPlay.longValue() == Constants.NOT_SET ) && (playlistID)>= Sound.SoundType.values().length){
			// playlists beyond the sound type lists need a content entry before statistics can be recorded
			db.addPlaylistcontent(playlistID, soundID);
			// Read again so the new entry's id is used for the statistics below.
			playlistContentIDofSoundToPlay = db.getPlaylistcontentID(playlistID, soundID);
		}
		// addStatistic with 0 creates the row only if it is missing. durationSofar then holds the
		// stored total, and the delta baseline restarts at 0 for the new sound.
		if(playlistContentIDofSoundToPlay != null && playlistContentIDofSoundToPlay.longValue() != Constants.NOT_SET ){
			db.addStatistic(playlistContentIDofSoundToPlay, 0L); //if not existing
			durationSofar = db.getStatisticDuration(playlistContentIDofSoundToPlay);
			positionOnLastUpdate = 0;
		}
		Log.d(TAG, "playSound for id=="+soundID+" playlistID=="+playlistID+" (playlistContentID=="+playlistContentIDofSoundToPlay+") begins with DurationSofar=="+durationSofar);

		// Bundled sounds play from a raw resource id, all others from a file path.
		if(sound.getType() == Sound.SoundType.GALLATIA_SOUND){
			playingSound = playSound(sound.getResourceID(), looping);
		}
		else{
			playingSound = playSound(sound.getPath(), looping);
		}
		return playingSound;
	}
	
	private boolean playSound(final Integer resourceID, final boolean looping) {
		Log.d(TAG, "playSound withID=="+resourceID);
		// Preparation runs on a new thread, so this method returns true before it finishes or
		// fails. Exceptions are only printed, and playback starts in onPrepared. One thread at a
		// time resets and prepares the shared player.
		Thread thread = new Thread() {
			public void run() {		
				synchronized (GallatiaPlayer.class) {
				if (mediaPlayer == null) {
					mediaPlayer = MediaPlayer.create(context, resourceID);
				} else {
					// Cleared first so that position and duration queries stop using the player
					// while it is being reset.
					isPrepared = false;
					if(mediaPlayer.isPlaying()){
						mediaPlayer.stop();
					}
					AssetFileDescriptor afd;
					afd  = context.getResources().openRawResourceFd(resourceID);
					// reset() returns the player to idle so that setDataSource is allowed again.
					// Clearing currentDuration makes getDurationInt fetch it anew.
					mediaPlayer.reset();
					currentDuration = 0;
					try (afd) {
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
						initMediaPlayer(mediaPlayer, looping);
						mediaPlayer.prepare();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				}
			}
		};
		// Cleared before the thread starts, so a seek right after this call waits for onPrepared.
		isPrepared = false;
		thread.start();
		
		return true;
	}
	
	private boolean playSound(final String soundPath, final boolean looping) {
		Log.d(TAG, "PlaySound soundPath=="+soundPath);
		// An unreadable file returns false and leaves the current player untouched.
		if(SoundManager.canReadFile(soundPath))	{
			Thread thread = new Thread() {
				public void run() {		
					synchronized (GallatiaPlayer.class) {
	            	// Cleared first so that position and duration queries stop using the player
	            	// while it is being reset.
	            	isPrepared = false;
	                if (mediaPlayer == null) {
	                	mediaPlayer = new MediaPlayer();
	                }
	                
	                if(mediaPlayer.isPlaying()){
						mediaPlayer.stop();
					}
	                mediaPlayer.reset();
	                currentDuration = 0;
					try {					
						mediaPlayer.setDataSource(soundPath);	
						initMediaPlayer(mediaPlayer, looping);
		                mediaPlayer.prepare();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					}
		        }
			};
			isPrepared = false;
			thread.start();
			return true;
		}
		else{
			return false;
		}
		
	}
	
	

	public void pause(){
		// This saves the delta up to the last polled position.
		mediaPlayer.pause();
		updateStatistics();
	}

	public void continuePlay(){
		// A player that is still being prepared starts in onPrepared.
		if(isPrepared)
			mediaPlayer.start();
		updateStatistics();
	}
	
	private void initMediaPlayer(MediaPlayer mediaPlayer, boolean looping) {
		if(mediaPlayer != null) {
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.d(TAG, "MediaPlayer error=="+what+"extra=="+extra);
					// Returning false marks the error as unhandled, so MediaPlayer then calls the
					// completion listener.
					return false;
				}
			});
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The final delta, up to the position where playback ended, is recorded before
					// the ids and counters are reset. Listeners run last and so see the cleared state.
					currentPosition = mp.getCurrentPosition();
					updateStatistics();
					soundIDisPlaying = (long) Constants.NOT_SET;
					soundIDToPlay = (long) Constants.NOT_SET;
					Log.d(TAG, "onCompletion for (playlistContentID=="+playlistContentIDofSoundToPlay+" ) ends with DurationSofar=="+durationSofar+" currentPosition=="+currentPosition);
					durationSofar = 0L;
					currentPosition = 0;
					positionOnLastUpdate = 0;
					if(completionListeners.size()>0){
						for (OnCompletionListener completionListener : completionListeners) {
							if(completionListener != null) {
								completionListener.onCompletion(mp);
							}
						}
					}
				}
			});
			mediaPlayer.setLooping(looping);
			// This object is the prepared listener: onPrepared starts playback and forwards the
			// event to the registered listeners.
			mediaPlayer.setOnPreparedListener(this);
		}
	}

	public void addCompletionListener(OnCompletionListener completionListener) {
		completionListeners.add(completionListener);
	}
	
	public boolean hasCompletionListener(OnCompletionListener completionListener) {
		return completionListeners.contains(completionListener);
	}

	public void removeCompletionListener(OnCompletionListener completionListener) {
		completionListeners.remove(completionListener);
	}
	
	public void addPreperationListener(OnPreparedListener preperationListener) {
		preperationListeners.add(preperationListener);
	}
	
	public void removePreperationListener(OnPreparedListener preperationListener) {
		preperationListeners.remove(preperationListener);
	}

	public boolean isPlaying(){
		return mediaPlayer.isPlaying();
	}
		
	public String getDuration(){
		Integer duration = getDurationInt();
		// Returns null while the duration is unknown (0) or negative.
		if(duration <= 0)
			return null;
		
		return Utils.formatTime(duration);
	}
	public Integer getDurationInt(){
		// The duration is fetched lazily once prepared and then cached, with 0 meaning not yet
		// known.
		if(currentDuration == 0 && isPrepared){
			currentDuration = mediaPlayer.getDuration();
		}
		return currentDuration;
	}
	public Integer getCurrentPositionInt(){
		Integer curPos = 0;
		// Before preparation, 0 is returned and nothing is recorded.
		if(isPrepared){
			curPos = mediaPlayer.getCurrentPosition();
			currentPosition = curPos;
			// Thresholds are in milliseconds: within the last 100 ms the volume drops to 0.9, and
			// within 70 ms to 0.6. onPrepared restores 1.0 for the next sound.
			if(currentDuration-currentPosition<100){ //reduce volume before end of file
				mediaPlayer.setVolume(0.9f, 0.9f);
			}
			if(currentDuration-currentPosition<70){ //reduce volume before end of file
				mediaPlayer.setVolume(0.6f, 0.6f);
			}
			// The database is written on every 20th poll. For example, polling every 500 ms saves
			// about every 10 s.
			statisticCounter++;
			if(statisticCounter>=20){ //every 20 cycles -> update duration in DB
				statisticCounter = 0;
				updateStatistics();
			}
		}
		return curPos;
	}
	
	public String getCurrentPosition(Integer position){
		if(position == null){ //not set
			position = getCurrentPositionInt();
		}
		return Utils.formatTime(position);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
		mediaPlayer.setVolume(1.0f, 1.0f); // reset volume after prepeare
		soundIDisPlaying = soundIDToPlay; // set this just after real playing
		playlistContentIDofSoundIsPlaying = playlistContentIDofSoundToPlay;
		currentDuration = mp.getDuration();
		positionOnLastUpdate = 0;
		// A seek made while the sound was being prepared takes effect now.
		if(positionOnPrepared > 0){
			mediaPlayer.seekTo(positionOnPrepared);
			positionOnLastUpdate = positionOnPrepared;
			positionOnPrepared = 0;
		}
		isPrepared = true;
		if(preperationListeners.size()>0){
			for (OnPreparedListener preperationListener : preperationListeners) {
				if(preperationListener != null){
					preperationListener.onPrepared(mp);
				}
			}
		}
	}
	
	public void seekTo(Integer position){
		// The time played up to the seek is saved first. Moving the baseline and the position then
		// keeps the seek from counting as playing time, or as a loop's restart, so the next update
		// adds only the time played from the seek target.
		updateStatistics();
		if(isPrepared)
			mediaPlayer.seekTo(position);
		else
			positionOnPrepared = position;
		currentPosition = position;
		positionOnLastUpdate = position;
	}

	public boolean isPrepared(){
		return isPrepared;
	}
	
	/**
	 * Returns NOT_SET whenever the player is paused or stopped, even if a sound is loaded.
	 */
	public Long getSoundIDisPlaying(){
		if(isPlaying()){
			return soundIDisPlaying;
		}
		else{
			return (long)Constants.NOT_SET;
		}
	}

	public Long getSoundTypeIDisPlaying(){
		if(isPlaying()){
			return playlistContentIDofSoundIsPlaying;
		}
		else{
			return (long) Constants.NOT_SET;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		updateStatistics();
		super.finalize();
	}

	/**
	 * Adds only the time played since the last update to the stored total. Example: stored 60000
	 * ms, last update at 20000, now at 35000, so the stored total becomes 75000 and the baseline
	 * moves to 35000. A position below the baseline means a looping sound started again, so the
	 * rest of the last pass counts as well. Nothing is written while the position is null or 0.
	 */
	private void updateStatistics() {
		if(currentPosition != null && currentPosition>0) {
			// The content id is looked up again from the ids to play, which the two setters below
			// may have changed since playSound.
			playlistContentIDofSoundToPlay = db.getPlaylistcontentID(playlistIDToPlay, soundIDToPlay); 
			db.addStatistic(playlistContentIDofSoundToPlay, 0L); // add with duration 0 if not existing
			durationSofar = db.getStatisticDuration(playlistContentIDofSoundToPlay);
			int played = currentPosition >= positionOnLastUpdate ? currentPosition-positionOnLastUpdate : currentDuration-positionOnLastUpdate+currentPosition;
			Log.d(TAG, "update Statistics with playlistContentID=="+playlistContentIDofSoundToPlay+" duration=="+(durationSofar+played));
			db.updateStatistic(playlistContentIDofSoundToPlay, durationSofar+played); //add delta from last statistic update
			positionOnLastUpdate = currentPosition;		
		}
	}
	
	public void setPlaylistIdToPlay(long playListId) {
		playlistIDToPlay = playListId;
	}

	public void setSoundIdToPlay(long soundId) {
		soundIDToPlay = soundId;
	}

    public void setLooping(boolean loop) {
	    mediaPlayer.setLooping(loop);
    }
}
