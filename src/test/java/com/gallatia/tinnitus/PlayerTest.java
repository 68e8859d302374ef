/*
 * Opens rain from the Soothing list in the player and checks its controls with the media duration
 * set in the base class, 3000 ms unless a test changes it. The checks cover play, pause, rewind
 * and seeking; moving to the next sound and wrapping; audio focus and calls; ratings; repeat and
 * shut-off; linking to types; and the now-playing menu item. Playback state sits in the
 * GallatiaPlayer singleton and stored state in DBHelper, and the tests check both along with the
 * screen.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatia.tinnitus.ui.PlaySoundFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** Play, rate, repeat and shut-off, link to types, now playing. */
public class PlayerTest extends AppTestBase {
	private DBHelper db;
	private GallatiaPlayer player;

	/** Soothing holds rain and wind; rain is opened in the player. */
	private void playRain() throws Exception {
		db = openDb();
		db.addPlaylistcontent(1L, soundId("rain"));
		db.addPlaylistcontent(1L, soundId("wind"));
		startAccepted();
		clickRow(R.id.simpleListView, "Soothing");
		clickRow(R.id.soundListView, "Rain");
		waitPlaying();
		player = GallatiaPlayer.getInstance(null);
	}

	private PlaySoundFragment fragment() {
		return (PlaySoundFragment) current();
	}

	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void playPauseResumeRewindAndPlayedTime() throws Exception {
		playRain();
		assertEquals("Rain", barTitle());
		assertEquals(soundId("rain"), player.getSoundIDisPlaying());
		// The stop time shows the 3000 ms duration as 0:03, and a wake lock is held while playing.
		assertEquals("0:03", ((TextView) view(R.id.textViewStopTime)).getText().toString());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// 1200 ms of looper time moves the shadow player past one second.
		idle(1200);
		assertEquals("0:01", ((TextView) view(R.id.textViewStartTime)).getText().toString());
		assertTrue(((SeekBar) view(R.id.seekBarDuration)).getProgress() > 0);

		click(R.id.imageButtonPlay);
		assertFalse(player.isPlaying());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		int pausedAt = player.getCurrentPositionInt();
		assertTrue(pausedAt >= 1000);
		// Pausing stores the usage, which lies between 1000 ms and the position where playback
		// paused.
		Long played = db.getUsage(1L, soundId("rain"));
		assertTrue(played >= 1000 && played <= pausedAt);

		click(R.id.imageButtonPlay);
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPositionInt() >= pausedAt);

		click(R.id.imageButtonRewind);
		// Rewind only has to move the position back from where it paused.
		assertTrue(player.getCurrentPositionInt() < pausedAt);
	}

	@Test
	public void aPausedSoundResumesWhereItWasAfterAPreviewElsewhere() throws Exception {
		playRain();
		idle(1200);
		click(R.id.imageButtonPlay);
		// Rain is paused after about 1.2 s. A library sound is then previewed, and rain, when
		// opened again, must continue from that point or later.
		int pausedAt = player.getCurrentPositionInt();
		back();
		click(R.id.add_button);
		popup().getContentView().findViewById(R.id.buttonGallatiaLib).performClick();
		idle(500);
		// The first click on the toggle in row 0 starts the preview, and the second stops it.
		row(R.id.listViewLibSounds, 0).findViewById(R.id.toggleButtonPlay).performClick();
		waitPlaying();
		row(R.id.listViewLibSounds, 0).findViewById(R.id.toggleButtonPlay).performClick();
		back();
		clickRow(R.id.soundListView, "Rain");
		waitPlaying();
		assertTrue(player.getCurrentPositionInt() >= pausedAt);
	}

	@Test
	public void fastForwardPlaysTheNextSoundAndWrapsToTheFirst() throws Exception {
		playRain();
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		// The listener from rain's focus request is kept so it can be compared after the move to
		// wind.
		AudioManager.OnAudioFocusChangeListener first = audio.getLastAudioFocusRequest().listener;
		click(R.id.imageButtonFastForward);
		waitPlaying();
		assertEquals("Wind", barTitle());
		assertEquals(soundId("wind"), player.getSoundIDisPlaying());
		// The system takes the focus from a listener that is no longer the one requesting it.
		if (first != audio.getLastAudioFocusRequest().listener) {
			// Focus loss at rain's old listener must not pause wind.
			first.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		}
		assertTrue(player.isPlaying());

		// Wind is the last of the two sounds, so the next one wraps to rain.
		click(R.id.imageButtonFastForward);
		waitPlaying();
		assertEquals("Rain", barTitle());
	}

	@Test
	public void draggingTheSeekBarSeeksAndTheEndPlaysTheNextSound() throws Exception {
		playRain();
		SeekBar seekBar = view(R.id.seekBarDuration);
		// The start and stop tracking calls around setProgress stand where a drag's touch events
		// would be. The check only asks for at least 1500 ms, half of the 3000 ms sound.
		fragment().onStartTrackingTouch(seekBar);
		seekBar.setProgress(100);
		fragment().onStopTrackingTouch(seekBar);
		idle(100);
		assertTrue(player.getCurrentPositionInt() >= 1500);

		// The rest of rain, under 1500 ms, runs out within this span, and the player moves on to
		// wind.
		idle(1600);
		waitPlaying();
		assertEquals(soundId("wind"), player.getSoundIDisPlaying());
		assertEquals("Wind", barTitle());
	}

	@Test
	public void aSoundFileThatIsGoneShowsTheMissingAlert() throws Exception {
		db = openDb();
		// The path points to no file.
		Sound gone = new Sound(0L, "gone", "/nowhere/gone.mp3");
		db.addSound(gone);
		db.addPlaylistcontent(1L, gone.getId());
		startAccepted();
		clickRow(R.id.simpleListView, "Soothing");
		clickRow(R.id.soundListView, "gone");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// The alert title is built from the sound's name, and nothing plays.
		assertEquals("gone is missing", shadowOf(alert).getTitle().toString());
		assertFalse(GallatiaPlayer.getInstance(null).isPlaying());
	}

	@Test
	public void audioFocusLossAndPhoneCallsPause() throws Exception {
		playRain();
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		// A transient loss of focus pauses playback.
		audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle(100);
		assertFalse(player.isPlaying());

		click(R.id.imageButtonPlay);
		assertTrue(player.isPlaying());
		// A ringing call pauses playback, and going back to idle resumes it.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(100);
		assertFalse(player.isPlaying());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(100);
		assertTrue(player.isPlaying());
	}

	@Test
	public void ratingStoresTheStarsWithTheTypesCommentAndShowsThemOnReturn() throws Exception {
		playRain();
		click(R.id.layoutPleaseRate);
		PopupWindow rate = popup();
		assertTrue(rate.isShowing());
		View content = rate.getContentView();
		assertEquals("Rate as soothing sound", text(content, R.id.textViewRateSound));
		assertEquals("How soothing is this sound?", text(content, R.id.textViewRateNote));

		// The third image, at index 2, stores 3 stars and switches the note to that level's text.
		content.findViewById(R.id.imageViewRating2).performClick();
		assertEquals(3, db.getPlaylistcontentRate(1L, soundId("rain")).intValue());
		assertEquals("Somewhat soothing", text(content, R.id.textViewRateNote));
		assertEquals("rating 3", TinnitusGoogleAnalytics.getInstance().lastAction);

		// A tap on the background clears the rating back to NOT_SET. The fourth image then sets it
		// again before the popup closes.
		content.findViewById(R.id.layoutRateBackground).performClick();
		assertEquals(Constants.NOT_SET, db.getPlaylistcontentRate(1L, soundId("rain")));
		content.findViewById(R.id.imageViewRating3).performClick();
		rate.dismiss();
		idle(100);
		assertEquals(View.VISIBLE, view(R.id.layoutRating).getVisibility());

		back();
		// The first row of the Soothing list is rain, and it now shows its rating.
		View row = row(R.id.soundListView, 0);
		assertEquals("Rain", text(row, R.id.rowTextView));
		assertEquals(View.VISIBLE, row.findViewById(R.id.layoutRating).getVisibility());
	}

	@Test
	public void repeatModesAndShutOffAreStoredAndShownOnTheButton() throws Exception {
		playRain();
		click(R.id.buttonSetRepeat);
		View content = popup().getContentView();
		assertTrue(((CompoundButton) content.findViewById(R.id.buttonNoRepeat)).isChecked());
		// No repeat is checked for a list without a mode set, and the shut-off buttons stay
		// disabled until a repeat mode is chosen.
		assertFalse(content.findViewById(R.id.buttonAutoShutOff15).isEnabled());

		content.findViewById(R.id.buttonListRepeat).performClick();
		assertEquals(Playlist.RepeatMode.LIST_REPEAT, db.getPlaylist(1L).getRepeatMode());
		assertTrue(content.findViewById(R.id.buttonAutoShutOff15).isEnabled());
		content.findViewById(R.id.buttonAutoShutOff15).performClick();
		assertEquals(Playlist.AutoShutOff.STOP_TIME_15, db.getPlaylist(1L).getAutoShutOff());
		popup().dismiss();
		idle(100);

		Button button = view(R.id.buttonSetRepeat);
		assertEquals(View.VISIBLE, button.getVisibility());
		// getCompoundDrawables returns left, top, right and bottom, so index 0 shows the repeat
		// icon and index 2 the shut-off icon.
		assertEquals(R.drawable.timer_icon_repeatlist, shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(R.drawable.timer_icon_15min, shadowOf(button.getCompoundDrawables()[2]).getCreatedFromResId());

		// The popup's views still work after dismiss. Choosing no repeat also sets the shut-off
		// back to OFF and disables its buttons.
		content.findViewById(R.id.buttonNoRepeat).performClick();
		assertEquals(Playlist.AutoShutOff.OFF, db.getPlaylist(1L).getAutoShutOff());
		assertFalse(content.findViewById(R.id.buttonAutoShutOff15).isEnabled());
	}

	/** An hour-long rain plays with the given repeat button and a 15 minute shut-off chosen. */
	private void playRainWithShutOff15(int repeatButton) throws Exception {
		// An hour-long sound keeps playback going past the 15 minutes, so only the timer can stop
		// it.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60 * 60 * 1000, 0));
		playRain();
		click(R.id.buttonSetRepeat);
		popup().getContentView().findViewById(repeatButton).performClick();
		popup().getContentView().findViewById(R.id.buttonAutoShutOff15).performClick();
	}

	@Test
	public void theShutOffTimerStopsPlaybackWhenItRunsOut() throws Exception {
		playRainWithShutOff15(R.id.buttonSingleRepeat);
		popup().dismiss();
		// Still playing at 14 minutes and stopped by 16, which puts the 15 minute timer in
		// between.
		idle(14 * 60 * 1000);
		assertTrue(player.isPlaying());
		idle(2 * 60 * 1000);
		assertFalse(player.isPlaying());
	}

	@Test
	public void shutOffSwitchedOffWhileCountingStopsNothingLater() throws Exception {
		playRainWithShutOff15(R.id.buttonListRepeat);
		idle(60 * 1000);
		// One minute into the countdown, no repeat is chosen and another sound is started. Sixteen
		// minutes later it must still be playing.
		popup().getContentView().findViewById(R.id.buttonNoRepeat).performClick();
		popup().dismiss();
		click(R.id.imageButtonFastForward);
		waitPlaying();
		idle(16 * 60 * 1000);
		assertTrue(player.isPlaying());
	}

	@Test
	public void linkDialogAddsAndRemovesThePlayingSoundFromTypes() throws Exception {
		playRain();
		addSituation(db, "Night", 2);
		// Rain is in one type list, Soothing.
		assertEquals("1", ((TextView) view(R.id.textViewCount)).getText().toString());
		click(R.id.layoutSoundTypeCount);
		Dialog dialog = ShadowDialog.getLatestDialog();
		CompoundButton soothing = dialog.findViewById(R.id.switchSoothing);
		assertTrue(soothing.isChecked());

		((CompoundButton) dialog.findViewById(R.id.switchBackground)).setChecked(true);
		// Switching Background on adds rain to list 2 and also to Night, which is linked to type
		// 2.
		assertTrue(db.isPlaylistcontent(2L, soundId("rain")));
		assertTrue(db.isPlaylistcontent(db.getPlaylist("Night").getId(), soundId("rain")));
		// The count covers only type lists, Soothing and Background, so Night doesn't raise it to
		// 3.
		assertEquals("2", ((TextView) view(R.id.textViewCount)).getText().toString());

		// Switching Soothing off removes rain from list 1 and brings the count back to 1.
		soothing.setChecked(false);
		assertFalse(db.isPlaylistcontent(1L, soundId("rain")));
		assertEquals("1", ((TextView) view(R.id.textViewCount)).getText().toString());
	}

	@Test
	public void nowPlayingReopensThePlayerAndHidesWhenPlaybackEnds() throws Exception {
		playRain();
		back();
		// The menu item is private in the activity, so it is read by reflection.
		com.actionbarsherlock.view.MenuItem item = field(activity, "menuItemPlaying");
		assertTrue(item.isVisible());

		shadowOf(activity).clickMenuItem(R.id.menu_playing);
		idle(500);
		assertTrue(current() instanceof PlaySoundFragment);
		assertEquals("Rain", barTitle());
		// The item is hidden while the player screen is on top and shown again after back.
		assertFalse(item.isVisible());

		back();
		assertTrue(item.isVisible());
		// The 3 s rain ends and wind starts; once wind ends nothing further plays. The item then
		// hides and the wake lock is released.
		idle(3000);
		waitPlaying();
		idle(3000);
		assertFalse(player.isPlaying());
		assertFalse(item.isVisible());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
