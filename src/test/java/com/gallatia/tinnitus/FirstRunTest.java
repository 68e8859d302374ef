/*
 * Starts the app from cleared preferences and statics and follows the first run: the splash, the
 * seeding of the database, the introduction and the privacy screen. The privacy screen accepts
 * only when its box is ticked, and refusing sends the user back to the first picture. Most tests
 * use start, which leaves the introduction and privacy flags unset, so the introduction comes up
 * first.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.gallatia.tinnitus.ui.IntroductionFragment;
import com.gallatia.tinnitus.ui.PrivacyFragment;
import com.gallatia.tinnitus.ui.SoundTypesFragment;
import com.gallatia.tinnitus.ui.TinnitusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Start, introduction, privacy. */
public class FirstRunTest extends AppTestBase {

	@Test
	public void startShowsSplashThenSeedsTheDatabaseAndShowsTheIntroduction() {
		// The activity is built here without idling, so the splash can be checked before the
		// looper moves on.
		controller = Robolectric.buildActivity(TinnitusActivity.class).setup();
		activity = controller.get();
		assertEquals(View.VISIBLE, view(R.id.imgViewSplash).getVisibility());

		idle(2100);
		assertEquals(View.GONE, view(R.id.imgViewSplash).getVisibility());
		assertTrue(current() instanceof IntroductionFragment);
		assertFalse(activity.getSupportActionBar().isShowing());
		DBHelper db = DBHelper.getInstance(null);
		// The seeded library holds one GALLATIA_SOUND for each raw resource.
		assertEquals(R.raw.class.getFields().length, db.getSounds(Sound.SoundType.GALLATIA_SOUND).size());
		List<String> types = new ArrayList<String>();
		for (Playlist p : db.getPlaylists(Playlist.PlaylistType.SOUND_TYPE)) {
			types.add(p.getName());
		}
		assertEquals("[Soothing, Background, Interesting]", types.toString());
		// Only the key's presence is checked, not its value.
		assertTrue(preferences().contains("Key_Statistics_Starttime"));
	}

	@Test
	public void leavingDuringTheSplashStillEndsItOnReturn() {
		controller = Robolectric.buildActivity(TinnitusActivity.class).setup();
		activity = controller.get();
		// The activity is paused 1000 ms into the splash for 2000 ms. After resuming and a further
		// 2100 ms, the splash must still have given way to the introduction.
		idle(1000);
		controller.pause();
		idle(2000);
		controller.resume();
		idle(2100);
		assertEquals(View.GONE, view(R.id.imgViewSplash).getVisibility());
		assertTrue(current() instanceof IntroductionFragment);
	}

	@Test
	public void introductionStepsThroughPicturesAndTextsThenStoresThatItWasSeen() {
		start();
		IntroductionFragment intro = (IntroductionFragment) current();
		assertEquals(0, intro.introductionStep);
		assertEquals(activity.getString(R.string.introduction_1), ((android.widget.TextView) view(R.id.textViewIntroduction)).getText().toString());

		click(R.id.imageViewIntroduction);
		assertEquals(1, intro.introductionStep);
		assertEquals(activity.getString(R.string.introduction_2), ((android.widget.TextView) view(R.id.textViewIntroduction)).getText().toString());
		// The logged action carries the step number after the move, so it reads 1 here.
		assertEquals("intro 1", TinnitusGoogleAnalytics.getInstance().lastAction);
		click(R.id.buttonIntroductionNext);
		click(R.id.buttonIntroductionNext);
		// Two more taps bring the index to 3, the last step, where the button reads Close.
		assertEquals("Close", ((android.widget.TextView) view(R.id.buttonIntroductionNext)).getText().toString());
		// The default is true, so true here means the flag is not yet stored as false.
		assertTrue(preferences().getBoolean("KEY_ShowIntroduction", true));

		click(R.id.buttonIntroductionNext);
		assertFalse(preferences().getBoolean("KEY_ShowIntroduction", true));
		assertTrue(current() instanceof PrivacyFragment);
	}

	@Test
	public void privacyIsAcceptedOnlyWithTheTickAndRefusingShowsTheIntroductionAgain() {
		start();
		passIntroduction();
		assertEquals("file:///android_asset/privacy_policy.htm", shadowOf((WebView) view(R.id.privacy_webview)).getLastLoadedUrl());

		// Back on the privacy screen keeps the user on that screen.
		back();
		assertTrue(current() instanceof PrivacyFragment);
		// Accepting without the tick leaves the screen and the stored flag unchanged.
		click(R.id.privacyScreenAcceptButton);
		assertTrue(current() instanceof PrivacyFragment);
		assertFalse(preferences().getBoolean("KEY_Accept_Privacy", false));

		click(R.id.privacyScreenCancelButton);
		assertTrue(current() instanceof IntroductionFragment);
		// Refusing shows the introduction again from step 0.
		assertEquals(0, ((IntroductionFragment) current()).introductionStep);

		passIntroduction();
		((CheckBox) view(R.id.privacy_checkBox)).setChecked(true);
		click(R.id.privacyScreenAcceptButton);
		assertTrue(preferences().getBoolean("KEY_Accept_Privacy", false));
		assertTrue(current() instanceof SoundTypesFragment);

		// A new activity with acceptance stored skips both the introduction and privacy.
		start();
		assertTrue(current() instanceof SoundTypesFragment);
	}

	private void passIntroduction() {
		// Three taps step through the pictures and the fourth one closes.
		for (int i = 0; i < 4; i++) {
			click(R.id.buttonIntroductionNext);
		}
	}
}
