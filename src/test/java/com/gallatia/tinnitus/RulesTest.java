/*
 * Checks the app's ordering and text rules: the rated-sounds adapter's row order and stars, the
 * rating comments from Utils, the minutes-and-seconds format, and how the shared player adds
 * played time to usage. The adapter and comment tests seed the database directly. The playing
 * tests start rain in playlist 1 through one helper, drive the player with pauses, seeks and idle
 * time, and then read the stored usage.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The rules of the rating order, the comments, the time format and the played time. */
public class RulesTest extends AppTestBase {

	/**
	 * Collects each row's base name in adapter position order, so a whole order can be compared as
	 * one string such as "[waves, creek, wind]".
	 */
	private static List<String> order(RatedSoundsAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).first.getBaseName());
		}
		return names;
	}

	@Test
	public void ratedSoundsComeHighestFirstWithUnratedAmongTheZeros() {
		DBHelper db = openDb();
		Context context = RuntimeEnvironment.getApplication();
		List<Pair<Sound, Integer>> sounds = new ArrayList<Pair<Sound, Integer>>();
		String[] names = { "blackbirds", "creek", "rain", "waves", "wind" };
		// Ratings pair with names by index; the equal ratings (creek and wind at 3, blackbirds
		// unset and rain at 0) are expected in the order given here, which is also name order.
		int[] rates = { Constants.NOT_SET, 3, 0, 5, 3 };
		for (int i = 0; i < names.length; i++) {
			sounds.add(new Pair<Sound, Integer>(db.getSound(names[i]), rates[i]));
		}
		// The first adapter gets a copy so the second adapter starts from the same input order
		// whatever the first does with its list. Expected: waves at 5, the two 3s, then the unset
		// and the 0 together.
		assertEquals("[waves, creek, wind, blackbirds, rain]",
				order(new RatedSoundsAdapter(context, R.layout.sound_item, R.id.rowTextView, new ArrayList<Pair<Sound, Integer>>(sounds), 1L)).toString());

		db.addPlayList(new Playlist("Night", Playlist.PlaylistType.SITUATION));
		Long night = db.getPlaylist("Night").getId();
		db.addPlaylistcontent(night, soundId("rain"));
		db.setPlaylistcontentRate(night, soundId("rain"), 4);
		// For the Night situation the pair ratings no longer decide: rain's stored 4 in Night puts
		// it first, and the others, unrated there, follow in name order.
		assertEquals("[rain, blackbirds, creek, waves, wind]",
				order(new RatedSoundsAdapter(context, R.layout.sound_item, R.id.rowTextView, sounds, night)).toString());
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnStars() {
		DBHelper db = openDb();
		db.addPlaylistcontent(1L, soundId("rain"));
		db.addPlaylistcontent(1L, soundId("wind"));
		db.setPlaylistcontentRate(1L, soundId("rain"), 5);
		db.setPlaylistcontentRate(1L, soundId("wind"), 2);
		RatedSoundsAdapter adapter = new RatedSoundsAdapter(RuntimeEnvironment.getApplication(), R.layout.sound_item,
				R.id.rowTextView, db.getPlaylistcontent(1L), 1L);
		// Position 0 is rain, rated 5; handing its view back for position 1 reuses that row for
		// wind, rated 2.
		android.view.View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("Wind", ((android.widget.TextView) row.findViewById(R.id.rowTextView)).getText().toString());
		// imageViewRating2 is the third star, which must be grey for a rating of 2 even though the
		// reused row last showed five.
		android.widget.ImageView third = row.findViewById(R.id.imageViewRating2);
		assertEquals(R.drawable.star_grey, org.robolectric.Shadows.shadowOf(third.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void rateCommentsFollowTheTypeAndTheSituationsLink() {
		openDb();
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("How soothing is this sound?", Utils.getRateComment(null, Constants.NOT_SET, 1L, context));
		assertEquals("Helps a bit", Utils.getRateComment(null, 3, 2L, context));
		assertEquals("Fascinating", Utils.getRateComment(null, 5, 3L, context));
		// A rating of 6 is out of range and yields the empty string.
		assertEquals("", Utils.getRateComment(null, 6, 1L, context));
		Playlist night = new Playlist(9L, "Night", Playlist.PlaylistType.SITUATION, Playlist.RepeatMode.NOT_SET,
				Playlist.AutoShutOff.NOT_SET, 2L);
		// The playlist id is 9 but it is linked to type 2, and 4 gives the type-2 wording, so a
		// situation's comment follows its link.
		assertEquals("Helps a lot", Utils.getRateComment(night, 4, 9L, context));
	}

	@Test
	public void timesShowMinutesAndSeconds() {
		// With a half-hour zone offset any zone shift would show; 125000 ms is 125 s, that is 2
		// minutes and 5 seconds.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		assertEquals("2:05", Utils.formatTime(125000L));
		assertEquals("0:00", Utils.formatTime(0L));
	}

	/** Adds rain to Soothing and plays it there. */
	private static GallatiaPlayer playRainInSoothing(boolean looping) throws Exception {
		openDb().addPlaylistcontent(1L, soundId("rain"));
		GallatiaPlayer player = GallatiaPlayer.getInstance(RuntimeEnvironment.getApplication());
		player.playSound(soundId("rain"), 1L, looping);
		waitPlaying();
		return player;
	}

	@Test
	public void onlyPlayedTimeCountsAndASeekIsNotPlayedTime() throws Exception {
		// Expected: 1000 ms played, the 5000 ms pause and the seek from about 1000 to 2500 not
		// counted, then 200 ms more, so 1200 with 100 ms slack.
		GallatiaPlayer player = playRainInSoothing(false);
		idle(1000);
		player.getCurrentPositionInt();
		player.pause();
		idle(5000);
		player.seekTo(2500);
		player.continuePlay();
		idle(200);
		player.getCurrentPositionInt();
		player.stopSound();
		long played = DBHelper.getInstance(null).getUsage(1L, soundId("rain"));
		assertTrue("played " + played, played >= 1200 && played <= 1300);
	}

	@Test
	public void theTimePlayedBeforeASeekIsKept() throws Exception {
		GallatiaPlayer player = playRainInSoothing(false);
		idle(1000);
		player.getCurrentPositionInt();
		// The seek comes before any stop, yet the 1000 ms already played must be in the usage.
		player.seekTo(2000);
		player.pause();
		long played = DBHelper.getInstance(null).getUsage(1L, soundId("rain"));
		assertTrue("played " + played, played >= 1000 && played <= 1100);
	}

	@Test
	public void aLoopingSoundCountsEveryPass() throws Exception {
		GallatiaPlayer player = playRainInSoothing(true);
		// Twelve steps of 700 ms make 8400 ms; the range allows 100 ms either way, so each loop
		// pass must be counted. The position is polled twenty times per step.
		for (int step = 0; step < 12; step++) {
			idle(700);
			for (int poll = 0; poll < 20; poll++) {
				player.getCurrentPositionInt();
			}
		}
		player.stopSound();
		long played = DBHelper.getInstance(null).getUsage(1L, soundId("rain"));
		assertTrue("played " + played, played >= 8300 && played <= 8500);
	}
}
