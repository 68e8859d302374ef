/*
 * Checks that back on each screen restores the action bar: the previous title, then the logo and
 * the settings item on the main screen. Back on the main screen after privacy finishes the
 * activity. The player singleton must drop every listener once the screens and the activity are
 * gone.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import com.gallatia.tinnitus.ui.SoundTypeFragment;
import com.gallatia.tinnitus.ui.SoundTypesFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Back pops the screen and restores the title, the logo and the settings item. */
public class NavigationTest extends AppTestBase {

	@Test
	public void backRestoresThePreviousTitleThenTheLogoAndSettings() throws Exception {
		// Soothing needs rain so that its sound list has a row to open.
		openDb().addPlaylistcontent(1L, soundId("rain"));
		startAccepted();
		clickRow(R.id.simpleListView, "Soothing");
		clickRow(R.id.soundListView, "Rain");
		waitPlaying();
		assertEquals("Rain", barTitle());
		// The player screen hides the settings item.
		assertFalse(activity.menuItemSettings.isVisible());

		back();
		assertTrue(current() instanceof SoundTypeFragment);
		assertEquals("Soothing", barTitle());

		back();
		assertTrue(current() instanceof SoundTypesFragment);
		assertEquals("", barTitle());
		// The main screen shows the logo image instead of a title.
		assertTrue(activity.getSupportActionBar().getCustomView() instanceof android.widget.ImageView);
		assertTrue(activity.menuItemSettings.isVisible());
		assertTrue(TinnitusGoogleAnalytics.getInstance().googleTracking);
	}

	@Test
	public void backOnTheMainPageAfterThePrivacyScreenClosesTheApp() {
		startAccepted();
		// With the last tracked action set to privacy, back on the main screen finishes the
		// activity.
		TinnitusGoogleAnalytics.getInstance().lastAction = "privacy";
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePlayerLetsGoOfClosedScreens() throws Exception {
		DBHelper db = openDb();
		addSituation(db, "Night", 1);
		startAccepted();
		GallatiaPlayer player = GallatiaPlayer.getInstance(null);
		// A copy of the registered listeners taken at start; it must contain the activity.
		List<Object> held = new ArrayList<Object>(AppTestBase.<List<Object>>field(player, "completionListeners"));
		held.addAll(AppTestBase.<List<Object>>field(player, "preperationListeners"));

		clickRow(R.id.simpleListView, "Soothing");
		click(R.id.add_button);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonGallatiaLib).performClick();
		idle(500);
		back();
		back();
		click(R.id.tglBtnSituations);
		clickRow(R.id.situationsListView, "Night");
		back();
		// The test visits a sound type, the library popup and a situation, then tears down the
		// activity. After that both listener lists must be empty.
		controller.pause().stop().destroy();

		List<Object> now = new ArrayList<Object>(AppTestBase.<List<Object>>field(player, "completionListeners"));
		now.addAll(AppTestBase.<List<Object>>field(player, "preperationListeners"));
		assertTrue(held.contains(activity));
		assertEquals(Collections.emptyList(), now);
	}
}
