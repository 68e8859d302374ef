package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallatia.tinnitus.ui.SoundTypeFragment;
import com.gallatia.tinnitus.ui.SoundTypesFragment;

import org.junit.Test;

/** Job 21: back pops the screen and restores the title, the logo and the settings item. */
public class NavigationTest extends AppTestBase {

	@Test
	public void backRestoresThePreviousTitleThenTheLogoAndSettings() throws Exception {
		openDb().addPlaylistcontent(1L, soundId("rain"));
		startAccepted();
		clickRow(R.id.simpleListView, "Soothing");
		clickRow(R.id.soundListView, "Rain");
		waitPlaying();
		assertEquals("Rain", barTitle());
		assertFalse(activity.menuItemSettings.isVisible());

		back();
		assertTrue(current() instanceof SoundTypeFragment);
		assertEquals("Soothing", barTitle());

		back();
		assertTrue(current() instanceof SoundTypesFragment);
		assertEquals("", barTitle());
		assertTrue(activity.getSupportActionBar().getCustomView() instanceof android.widget.ImageView);
		assertTrue(activity.menuItemSettings.isVisible());
		assertTrue(TinnitusGoogleAnalytics.getInstance().googleTracking);
	}
}
