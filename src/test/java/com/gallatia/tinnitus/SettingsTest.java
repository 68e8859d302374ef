/*
 * Drives the settings screens of the started activity: reset with its confirm dialog, the
 * instructions, usage statistics and their drill-down, the language choice and the survey button.
 * Tests seed the database or preferences before startAccepted, then click views by id and check
 * the shown fragment, bar title, texts, preferences and database state.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallatia.tinnitus.ui.IntroductionFragment;
import com.gallatia.tinnitus.ui.SettingsFragment;
import com.gallatia.tinnitus.ui.SoundTypesFragment;
import com.gallatia.tinnitus.ui.StatisticsDetailsFragment;
import com.gallatia.tinnitus.ui.StatisticsFragment;
import com.gallatia.tinnitus.ui.StatisticsPlaylistFragment;
import com.gallatia.tinnitus.ui.SurveyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** Settings, statistics, language, survey. */
public class SettingsTest extends AppTestBase {

	/**
	 * Opens settings from the options menu and idles so the screen change finishes before the
	 * caller looks.
	 */
	private void openSettings() {
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		idle(500);
	}

	@Test
	public void resetAsksFirstThenClearsEverythingAndShowsTheIntroduction() {
		DBHelper db = openDb();
		db.addPlayList(new Playlist("Night", Playlist.PlaylistType.SITUATION));
		db.addPlaylistcontent(1L, soundId("rain"));
		// Playlist 1 gets usage so the reset can be seen zeroing the total.
		db.addStatistic(db.getPlaylistcontentID(1L, soundId("rain")), 5000L);
		startAccepted();
		openSettings();
		assertTrue(current() instanceof SettingsFragment);
		assertEquals("Settings", barTitle());

		click(R.id.layoutReset);
		// The neutral button cancels: the privacy flag stays set and playlist 1 still holds rain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(100);
		assertTrue(preferences().getBoolean("KEY_Accept_Privacy", false));
		assertEquals(1, db.getPlaylistcontent(1L).size());

		click(R.id.layoutReset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		// With default true, this passes only if the key is stored as false, not merely absent.
		assertFalse(preferences().getBoolean("KEY_Accept_Privacy", true));
		assertNull(db.getPlaylist("Night"));
		assertEquals(0, db.getPlaylistcontent(1L).size());
		assertEquals(0L, db.getTotalUsage().longValue());
		// After the reset the sound table holds exactly one entry per raw resource.
		assertEquals(R.raw.class.getFields().length, db.getSounds().size());
		assertTrue(current() instanceof IntroductionFragment);
	}

	@Test
	public void instructionsShowTheIntroductionFromSettings() {
		startAccepted();
		openSettings();
		click(R.id.layoutInstructions);
		IntroductionFragment intro = (IntroductionFragment) current();
		// Opened from settings, the introduction knows its source and hides the action bar.
		assertTrue(intro.getArguments().getBoolean(Constants.KEY_FROM_SETTINGS));
		assertFalse(activity.getSupportActionBar().isShowing());
		// Four Next clicks end the introduction; it is then marked as seen and the bar comes back.
		for (int i = 0; i < 4; i++) {
			click(R.id.buttonIntroductionNext);
		}
		assertFalse(preferences().getBoolean("KEY_ShowIntroduction", true));
		assertTrue(activity.getSupportActionBar().isShowing());
		assertFalse(current() instanceof IntroductionFragment);
	}

	@Test
	public void statisticsShowUsageSharesAndDrillDownAndReset() {
		DBHelper db = openDb();
		// Usage: Soothing rain 3 h and wind 1 h, Night rain 2 h, 6 h in all.
		Long night = addSituation(db, "Night", 1);
		db.addPlaylistcontent(1L, soundId("rain"));
		db.addPlaylistcontent(1L, soundId("wind"));
		db.addPlaylistcontent(night, soundId("rain"));
		db.setPlaylistcontentRate(1L, soundId("rain"), 4);
		db.addStatistic(db.getPlaylistcontentID(1L, soundId("rain")), 3 * 3600000L);
		db.addStatistic(db.getPlaylistcontentID(1L, soundId("wind")), 1 * 3600000L);
		db.addStatistic(db.getPlaylistcontentID(night, soundId("rain")), 2 * 3600000L);
		android.text.format.Time now = new android.text.format.Time();
		now.setToNow();
		// Start set 4 days back, so 6 h over 4 days gives the 1.5 h per day checked below.
		long start = now.toMillis(true) - 4 * 24 * 3600000L;
		preferences().edit().putLong("Key_Statistics_Starttime", start).commit();
		startAccepted();
		openSettings();
		click(R.id.layoutUsageStatstics);
		assertTrue(current() instanceof StatisticsFragment);

		String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(start));
		assertEquals("Since " + date, ((TextView) view(R.id.textViewStartDate)).getText().toString());
		assertEquals(String.format(Locale.getDefault(), "%1.1f", 1.5) + " h per day", ((TextView) view(R.id.textViewHourPerDay)).getText().toString());
		// Sound types have 4 of 6 h, shown as 66%, cut down and not rounded to 67; situations have
		// 2 of 6, 33%.
		assertEquals("66%", ((TextView) view(R.id.textViewSoundTypesPercentage)).getText().toString());
		assertEquals("33%", ((TextView) view(R.id.textViewSituationsPercentage)).getText().toString());

		click(R.id.layoutSoundTypes);
		assertTrue(current() instanceof StatisticsDetailsFragment);
		assertEquals("Soothing", text(row(R.id.listViewPlaylists, 0), R.id.rowTextView));
		// Soothing holds all 4 h of type usage, so the next type shows 0%.
		assertEquals("100%", text(row(R.id.listViewPlaylists, 0), R.id.textViewPercentage));
		assertEquals("0%", text(row(R.id.listViewPlaylists, 1), R.id.textViewPercentage));

		clickRow(R.id.listViewPlaylists, "Soothing");
		assertTrue(current() instanceof StatisticsPlaylistFragment);
		View rain = row(R.id.listViewPlaylists, 0);
		assertEquals("Rain", text(rain, R.id.rowTextView));
		// Rain has 3 of Soothing's 4 h, 75%, and its rating 4 makes imageViewRating3, the fourth
		// star, visible; wind, unrated, shows the not-rated text.
		assertEquals("75%", text(rain, R.id.textViewPercentage));
		assertEquals(View.VISIBLE, rain.findViewById(R.id.imageViewRating3).getVisibility());
		assertEquals(View.VISIBLE, row(R.id.listViewPlaylists, 1).findViewById(R.id.textViewNotRatedYet).getVisibility());

		// Two steps back lead to the statistics summary; after its reset the share reads "0 %",
		// with a space unlike "66%".
		back();
		back();
		click(R.id.imageButtonReset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(0L, db.getTotalUsage().longValue());
		assertEquals("0 %", ((TextView) view(R.id.textViewSoundTypesPercentage)).getText().toString());
	}

	@Test
	public void choosingALanguageAppliesItStoresItAndReturnsToSettings() {
		startAccepted();
		openSettings();
		click(R.id.layoutLanguage);
		assertEquals("English", text(row(R.id.listViewLanguages, 0), R.id.textViewLanguageNative));
		assertEquals("Deutsch", text(row(R.id.listViewLanguages, 1), R.id.textViewLanguageNative));
		// English is current, so the German row's check mark is hidden.
		assertEquals(View.INVISIBLE, row(R.id.listViewLanguages, 1).findViewById(R.id.imgViewCheckMark).getVisibility());

		// Picking German stores its code, returns to settings and redraws them in German.
		row(R.id.listViewLanguages, 1).performClick();
		idle(500);
		assertEquals("de", preferences().getString("KEY_Language_Code", ""));
		assertTrue(current() instanceof SettingsFragment);
		assertEquals("Einstellungen", barTitle());
		assertEquals("Statistik", ((TextView) view(R.id.layoutUsageStatstics)).getText().toString());
	}

	@Test
	public void aSavedLanguageIsAppliedAtStart() {
		preferences().edit().putString("KEY_Language_Code", "de").commit();
		startAccepted();
		// The stored code alone makes the first sound-type row appear in German at start.
		assertEquals("Beruhigend", text(row(R.id.simpleListView, 0), R.id.rowTextView));
	}

	@Test
	public void theSurveyButtonOpensTheSurveyOnEachScreen() {
		startAccepted();
		click(R.id.survey_button);
		assertTrue(current() instanceof SurveyFragment);
		// The survey loads the bundled asset page and records the analytics action "survey".
		assertEquals("file:///android_asset/survey.htm", shadowOf((WebView) view(R.id.survey_webview)).getLastLoadedUrl());
		assertEquals("survey", TinnitusGoogleAnalytics.getInstance().lastAction);
		back();
		assertTrue(current() instanceof SoundTypesFragment);

		// The button must work from settings and from statistics too.
		openSettings();
		click(R.id.survey_button);
		assertTrue(current() instanceof SurveyFragment);
		back();
		click(R.id.layoutUsageStatstics);
		click(R.id.survey_button);
		assertTrue(current() instanceof SurveyFragment);
	}
}
