/*
 * Moves through home, a sound type, the player, a rating and settings. It then reads the event
 * hits that the analytics library wrote to its own SQLite database and compares them, in the order
 * they were stored, with the expected sequence. The shadow connectivity service reports no active
 * network while this happens.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Usage tracking through the analytics library, which keeps its hits in its own store. */
public class AnalyticsTest extends AppTestBase {

	@Test
	public void screensAndRatingsReachTheTrackerAndARepeatedHomeScreenIsDropped() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Playlist 1 is Soothing. Adding rain to it makes the Rain row appear in the sound list.
		openDb().addPlaylistcontent(1L, soundId("rain"));
		startAccepted();
		TinnitusGoogleAnalytics tracking = TinnitusGoogleAnalytics.getInstance();
		tracking.eventTracking(activity, "screen", "home_screen", "");
		// The same event is requested again with an extra true argument. The expected list holds
		// home_screen only twice, so not every home_screen request ends up as a hit.
		tracking.eventTracking(activity, "screen", "home_screen", "", true);

		clickRow(R.id.simpleListView, "Soothing");
		clickRow(R.id.soundListView, "Rain");
		waitPlaying();
		click(R.id.layoutPleaseRate);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.imageViewRating2).performClick();
		back();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		idle(500);

		// The second main_types/Soothing follows the back from the player to the Soothing list.
		assertEquals("[screen/home_screen/, screen/home_screen/, screen/main_types/Soothing, screen/player/ph_rain, "
				+ "rating/rating 3/ph_rain, screen/main_types/Soothing, screen/settings_main/]", events(7).toString());
	}

	/** The event hits in the library's store, as category/action/label, once it holds the given count. */
	private static List<String> events(int count) throws Exception {
		File store = RuntimeEnvironment.getApplication().getDatabasePath("google_analytics_v4.db");
		List<String> events = new ArrayList<String>();
		// Polls up to 100 times with 50 ms between tries, about 5 s, because the library writes
		// its hits on a thread of its own.
		for (int tries = 0; tries < 100 && events.size() < count; tries++) {
			Thread.sleep(50);
			// Each try reads the whole table again, so the list is emptied first to avoid counting
			// hits twice.
			events.clear();
			if (!store.exists()) {
				continue;
			}
			SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null);
			while (cursor.moveToNext()) {
				// The leading "?" makes the stored hit string parse as a query. t is the hit type,
				// and ec, ea and el are the event's category, action and label.
				Uri hit = Uri.parse("?" + cursor.getString(0));
				if ("event".equals(hit.getQueryParameter("t"))) {
					events.add(hit.getQueryParameter("ec") + "/" + hit.getQueryParameter("ea") + "/" + hit.getQueryParameter("el"));
				}
			}
			cursor.close();
			db.close();
		}
		return events;
	}
}
