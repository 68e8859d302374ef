/*
 * Checks DBHelper against database files written in the older schemas and against a freshly seeded
 * database. The tests cover upgrades from versions 1 and 2, soft deletion of playlist entries,
 * ratings kept per list, situations linked to a sound type, clean-up of removed entries, and usage
 * totals. Each test opens the singleton through openDb, which runs any upgrade needed. The tests
 * on a fresh database use the seeded type lists 1 to 3 and bundled sounds such as rain, wind and
 * creek.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The database upgrade, and the rules of the database that the screens rest on. */
public class DBHelperTest extends AppTestBase {

	/** Writes a database file as versions 1 and 2 of the app left it. */
	private static void writeOldDatabase(int version, String interestingName) {
		// The file is written at the app's database path before any DBHelper opens it, so openDb
		// finds it and upgrades it from the stored version.
		java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DATABASE_NAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE sounds (sound_id INTEGER PRIMARY KEY AUTOINCREMENT, sound_name TEXT, "
				+ "sound_type INTEGER, sound_resource_id INTEGER, sound_path TEXT)");
		db.execSQL("CREATE TABLE playlists (playlist_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_name TEXT, "
				+ "playlist_type INTEGER, playlist_repeat_mode INTEGER, playlist_auto_shutoff INTEGER, playlist_alias_for INTEGER)");
		db.execSQL("CREATE TABLE playlistcontent (playlistcontent_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "playlist_id INTEGER, sound_id INTEGER, sound_rate INTEGER)");
		db.execSQL("CREATE TABLE statistics (statistic_id INTEGER PRIMARY KEY AUTOINCREMENT, playlistcontent_id INTEGER, duration INTEGER)");
		db.execSQL("INSERT INTO sounds (sound_name, sound_type, sound_resource_id) VALUES (?, 0, ?)",
				new Object[] { "blackbirds", R.raw.blackbirds });
		// On the empty table, AUTOINCREMENT gives the three lists ids 1, 2 and 3 in this order,
		// and the third one gets the name passed in.
		for (String name : new String[] { "Soothing", "Background", interestingName }) {
			db.execSQL("INSERT INTO playlists (playlist_name, playlist_type, playlist_repeat_mode, playlist_auto_shutoff, "
					+ "playlist_alias_for) VALUES (?, 0, 0, 0, ?)", new Object[] { name, Constants.NOT_SET });
		}
		// Links list 3 with sound 1 at rate 4; the upgrade tests expect this entry to survive.
		db.execSQL("INSERT INTO playlistcontent (playlist_id, sound_id, sound_rate) VALUES (3, 1, 4)");
		// SQLiteOpenHelper compares this stored version with its own and runs the upgrade from it
		// when the helper opens.
		db.setVersion(version);
		db.close();
	}

	@Test
	public void versionOneIsUpgradedInPlace() {
		writeOldDatabase(1, "Interessting");
		DBHelper db = openDb();
		// The list written as "Interessting" must come out renamed, with its id 3, its one entry
		// and that entry's rate all kept.
		assertNull(db.getPlaylist("Interessting"));
		assertEquals(3L, db.getPlaylist("Interesting").getId().longValue());
		assertEquals(4, db.getPlaylistcontentRate(3L, 1L).intValue());
		assertEquals(1, db.getPlaylistcontent(3L).size());
		assertEquals(1, db.getSounds().size());
	}

	@Test
	public void versionTwoGetsTheRemovedColumn() {
		// The old playlistcontent table has only four columns. The delete and the check after it
		// work only once the upgrade has brought the table up to the current schema.
		writeOldDatabase(2, "Interesting");
		DBHelper db = openDb();
		assertTrue(db.isPlaylistcontent(3L, 1L));
		db.deletePlaylistcontent(3L, 1L);
		assertFalse(db.isPlaylistcontent(3L, 1L));
	}

	@Test
	public void softDeleteKeepsTheRowAndReAddingResetsTheRate() {
		DBHelper db = openDb();
		Long rain = soundId("rain");
		db.addPlaylistcontent(1L, rain);
		Long row = db.getPlaylistcontentID(1L, rain);
		db.setPlaylistcontentRate(1L, rain, 4);

		// The delete reports one row changed. Afterwards the entry counts as absent, its rate
		// reads NOT_SET and it is not among the list's sound ids.
		assertEquals(1, db.deletePlaylistcontent(1L, rain));
		assertFalse(db.isPlaylistcontent(1L, rain));
		assertEquals(Constants.NOT_SET, db.getPlaylistcontentRate(1L, rain));
		assertEquals(0, db.getPlaylistcontentSoundIDs(1L).size());

		assertTrue(db.addPlaylistcontent(1L, rain));
		// Adding the sound again brings back the same row id and not a new row, and its rate stays
		// NOT_SET, not 4.
		assertEquals(row, db.getPlaylistcontentID(1L, rain));
		assertEquals(Constants.NOT_SET, db.getPlaylistcontentRate(1L, rain));
	}

	@Test
	public void ratesArePerListAndLinkedListsGetNewSounds() {
		DBHelper db = openDb();
		Long rain = soundId("rain");
		// Night is linked to sound type 2, Background.
		Long night = addSituation(db, "Night", 2);

		db.addPlaylistcontent(2L, rain);
		// Adding rain to list 2 and its linked lists puts rain into Night but not into Soothing,
		// list 1.
		assertTrue(db.addSoundToLinkedLists(2L, rain));
		assertTrue(db.isPlaylistcontent(night, rain));
		assertFalse(db.isPlaylistcontent(1L, rain));

		db.setPlaylistcontentRate(2L, rain, 5);
		db.setPlaylistcontentRate(night, rain, 1);
		assertEquals(5, db.getPlaylistcontentRate(2L, rain).intValue());
		assertEquals(1, db.getPlaylistcontentRate(night, rain).intValue());
		// Rain sits in one sound type list (2) and in two lists overall (2 and Night).
		assertEquals(1L, db.countSoundInSoundTypes(rain).longValue());
		assertEquals(2L, db.countSoundInPlayLists(rain).longValue());
	}

	@Test
	public void cleanUpDropsOnlyRemovedEntriesWithoutUsageHereAndInLinkedLists() {
		DBHelper db = openDb();
		Long rain = soundId("rain");
		Long wind = soundId("wind");
		Long night = addSituation(db, "Night", 1);
		for (Long list : new Long[] { 1L, night }) {
			db.addPlaylistcontent(list, rain);
			db.addPlaylistcontent(list, wind);
		}
		db.addPlaylistcontent(1L, soundId("creek"));
		// In list 1, rain is removed after 1000 ms of use, wind is removed with 0 ms, and creek
		// stays active.
		db.addStatistic(db.getPlaylistcontentID(1L, rain), 1000L);
		db.addStatistic(db.getPlaylistcontentID(1L, wind), 0L);
		db.deletePlaylistcontent(1L, rain);
		db.deletePlaylistcontent(1L, wind);
		db.deletePlaylistcontent(night, wind);

		// Only wind is dropped. Rain keeps its row because it has usage, and creek is not removed,
		// so one row goes.
		assertEquals(1, db.cleanUpStatistics(1L));
		// Passing true also finds entries that are marked removed; NOT_SET means the row no longer
		// exists.
		assertNotEquals(Constants.NOT_SET.longValue(), db.getPlaylistcontentID(1L, rain, true).longValue());
		assertEquals(Constants.NOT_SET.longValue(), db.getPlaylistcontentID(1L, wind, true).longValue());
		assertTrue(db.isPlaylistcontent(1L, soundId("creek")));

		// Night is linked to type 1. There the removed wind, which has no usage, is dropped, and
		// the active rain stays.
		assertEquals(1, db.cleanUpLinkedPlaylistsStatisctics(1L, wind));
		assertEquals(Constants.NOT_SET.longValue(), db.getPlaylistcontentID(night, wind, true).longValue());
		assertTrue(db.isPlaylistcontent(night, rain));
	}

	@Test
	public void usageIsSummedInAllPerListAndKeptForRemovedSounds() {
		DBHelper db = openDb();
		Long rain = soundId("rain");
		Long wind = soundId("wind");
		db.addPlaylistcontent(1L, rain);
		db.addPlaylistcontent(2L, wind);
		db.addStatistic(db.getPlaylistcontentID(1L, rain), 3000L);
		// A second add for a row that already has a statistic returns false and changes nothing.
		// The update then replaces 3000 with 4000.
		assertFalse(db.addStatistic(db.getPlaylistcontentID(1L, rain), 9000L));
		assertTrue(db.updateStatistic(db.getPlaylistcontentID(1L, rain), 4000L));
		db.addStatistic(db.getPlaylistcontentID(2L, wind), 2000L);

		// The total is 4000 for rain plus 2000 for wind, which shows the update replaced the value
		// rather than adding to it.
		assertEquals(6000L, db.getTotalUsage().longValue());
		assertEquals(4000L, db.getTotalUsage(1L).longValue());
		db.deletePlaylistcontent(1L, rain);
		// Usage of a removed entry still counts. A sound that was never in the list gives 0, not
		// NOT_SET.
		assertEquals(4000L, db.getUsage(1L, rain).longValue());
		assertEquals(0L, db.getUsage(1L, wind).longValue());

		db.clearStatistics();
		assertEquals(0L, db.getTotalUsage().longValue());
	}
}
