/*
 * Covers the sound types tab: per-type counts, a type's list ordered by rating with marks for
 * unrated, missing and playing sounds, the empty-type hint, adding from the bundled library or the
 * device, the storage scan, and deleting ticked sounds. Tests seed DBHelper or files on external
 * storage, start the activity and follow clicks through popups and fragments, checking rows and
 * database rows.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.gallatia.tinnitus.ui.SelectSoundFragement;
import com.gallatia.tinnitus.ui.SituationsFragment;
import com.gallatia.tinnitus.ui.SoundTypeFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The sound types tab, a type's list, adding and removing sounds, the device scan. */
public class SoundTypesTest extends AppTestBase {

	@Test
	public void soundTypesTabCountsEachTypeAndOpensItOrTheSituationsTab() {
		// Rain in Soothing gives it a count of 1 while Background stays at 0.
		openDb().addPlaylistcontent(1L, soundId("rain"));
		startAccepted();
		assertEquals("Soothing", text(row(R.id.simpleListView, 0), R.id.rowTextView));
		assertEquals("1", text(row(R.id.simpleListView, 0), R.id.textViewCount));
		assertEquals("0", text(row(R.id.simpleListView, 1), R.id.textViewCount));

		clickRow(R.id.simpleListView, "Background");
		assertTrue(current() instanceof SoundTypeFragment);
		assertEquals("Background", barTitle());

		back();
		click(R.id.tglBtnSituations);
		assertTrue(current() instanceof SituationsFragment);
	}

	@Test
	public void typeListShowsHighestRatingFirstUnratedMissingAndPlaying() throws Exception {
		DBHelper db = openDb();
		// This sound's path leads to no file.
		Sound gone = new Sound(0L, "gone", "/nowhere/gone.mp3");
		db.addSound(gone);
		for (String name : new String[] { "creek", "rain", "wind" }) {
			db.addPlaylistcontent(1L, soundId(name));
		}
		db.addPlaylistcontent(1L, gone.getId());
		db.setPlaylistcontentRate(1L, soundId("rain"), 2);
		db.setPlaylistcontentRate(1L, soundId("wind"), 5);
		startAccepted();
		clickRow(R.id.simpleListView, "Soothing");

		// Wind 5 first, rain 2 second, unrated creek third, then the missing one.
		assertEquals("Wind", text(row(R.id.soundListView, 0), R.id.rowTextView));
		assertEquals("Rain", text(row(R.id.soundListView, 1), R.id.rowTextView));
		assertEquals(View.GONE, row(R.id.soundListView, 0).findViewById(R.id.textViewNotRatedYet).getVisibility());
		assertEquals(View.VISIBLE, row(R.id.soundListView, 2).findViewById(R.id.textViewNotRatedYet).getVisibility());
		TextView goneRow = row(R.id.soundListView, 3).findViewById(R.id.rowTextView);
		assertEquals("gone", goneRow.getText().toString());
		// The missing sound keeps its raw name in red italic; masking with ITALIC checks that bit
		// whatever other style bits are set.
		assertEquals(activity.getResources().getColor(R.color.tinitus_red), goneRow.getCurrentTextColor());
		assertEquals(Typeface.ITALIC, goneRow.getTypeface().getStyle() & Typeface.ITALIC);

		// Playing rain from code marks only its row, position 1.
		GallatiaPlayer.getInstance(activity).playSound(soundId("rain"), 1L, false);
		waitPlaying();
		assertEquals(View.VISIBLE, row(R.id.soundListView, 1).findViewById(R.id.imageViewPlaying).getVisibility());
		assertEquals(View.INVISIBLE, row(R.id.soundListView, 0).findViewById(R.id.imageViewPlaying).getVisibility());
	}

	@Test
	public void emptyTypeDisablesEditAndPointsAtAdd() {
		startAccepted();
		// Interesting holds no sounds, so edit is off and the add hint shows.
		clickRow(R.id.simpleListView, "Interesting");
		assertFalse(view(R.id.edit_button).isEnabled());
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		hint.findViewById(R.id.layoutAddSoundHint).performClick();
		idle(500);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void addingFromTheLibraryAddsToTheTypeAndItsSituations() throws Exception {
		DBHelper db = openDb();
		// Night is linked to Background, so adding to that type must reach it too.
		addSituation(db, "Night", 2);
		startAccepted();
		clickRow(R.id.simpleListView, "Background");
		click(R.id.add_button);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The library choice closes the popup and opens the chooser listing every raw resource.
		popup.getContentView().findViewById(R.id.buttonGallatiaLib).performClick();
		idle(500);
		assertFalse(popup.isShowing());
		assertTrue(current() instanceof SelectSoundFragement);
		assertEquals("Choose a background sound", ((TextView) view(R.id.textViewSelectGallatiaSound)).getText().toString());
		assertEquals(R.raw.class.getFields().length, ((ListView) view(R.id.listViewLibSounds)).getAdapter().getCount());

		row(R.id.listViewLibSounds, 0).findViewById(R.id.toggleButtonPlay).performClick();
		waitPlaying();
		assertTrue(GallatiaPlayer.getInstance(activity).isPlaying());

		// Picking Rain returns to the type, lists it and adds it to Night as well.
		clickRow(R.id.listViewLibSounds, "Rain");
		assertTrue(current() instanceof SoundTypeFragment);
		assertEquals("Background", barTitle());
		assertEquals("Rain", text(row(R.id.soundListView, 0), R.id.rowTextView));
		assertTrue(db.isPlaylistcontent(db.getPlaylist("Night").getId(), soundId("rain")));

		click(R.id.add_button);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonGallatiaLib).performClick();
		idle(500);
		// Reopened, the chooser lists one fewer, rain being in the type already.
		assertEquals(R.raw.class.getFields().length - 1, ((ListView) view(R.id.listViewLibSounds)).getAdapter().getCount());
	}

	@Test
	public void addingFromTheDeviceListsItsMusic() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		new File(music, "Sea.mp3").createNewFile();
		startAccepted();
		clickRow(R.id.simpleListView, "Soothing");
		click(R.id.add_button);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonDeviceLib).performClick();
		idle(500);
		// Waits up to 200 rounds of a 50 ms sleep plus 50 ms of idling until the device list gets
		// its adapter.
		for (int i = 0; i < 200 && ((ListView) view(R.id.listViewLibSounds)).getAdapter() == null; i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertEquals("My music", barTitle());
		clickRow(R.id.listViewLibSounds, "Sea");
		assertEquals("Sea", text(row(R.id.soundListView, 0), R.id.rowTextView));
		// The new sound keeps the file's own path.
		assertEquals(new File(music, "Sea.mp3").getPath(), DBHelper.getInstance(null).getSound("Sea").getPath());
	}

	@Test
	public void deviceScanFindsAudioSuffixesAndSkipsNomediaFolders() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File hidden = new File(root, "hidden");
		File sub = new File(root, "a/b");
		hidden.mkdirs();
		sub.mkdirs();
		// The txt file and the mixed-case three.Mp3 must be left out; the sub-folder a/b is
		// searched, the folder holding .nomedia is not.
		for (String name : new String[] { "one.mp3", "two.OGG", "three.Mp3", "four.txt" }) {
			new File(root, name).createNewFile();
		}
		new File(sub, "five.m4a").createNewFile();
		new File(hidden, ".nomedia").createNewFile();
		new File(hidden, "six.mp3").createNewFile();

		// A sorted set makes the result independent of scan order.
		java.util.Set<String> names = new java.util.TreeSet<String>();
		for (Sound sound : SoundManager.getInstance().getSoundsFromStorage()) {
			names.add(sound.getBaseName());
		}
		assertEquals("[five, one, two]", names.toString());
	}

	@Test
	public void deletingTickedSoundsKeepsOnlyThoseWithUsage() throws Exception {
		DBHelper db = openDb();
		Long rain = soundId("rain");
		Long wind = soundId("wind");
		db.addPlaylistcontent(1L, rain);
		db.addPlaylistcontent(1L, wind);
		// Only rain gets usage.
		db.addStatistic(db.getPlaylistcontentID(1L, rain), 60000L);
		startAccepted();
		clickRow(R.id.simpleListView, "Soothing");

		click(R.id.edit_button);
		// Reads the fragment's actionMode field to reach the delete item.
		ActionMode mode = field(current(), "actionMode");
		assertFalse(mode.getMenu().findItem(R.id.menu_delete).isVisible());
		row(R.id.soundListView, 0).findViewById(R.id.checkBoxDelete).performClick();
		row(R.id.soundListView, 1).findViewById(R.id.checkBoxDelete).performClick();
		assertTrue(mode.getMenu().findItem(R.id.menu_delete).isVisible());
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		idle(500);

		assertEquals(0, ((ListView) view(R.id.soundListView)).getAdapter().getCount());
		// Looked up with the extra true flag, rain's content row still has an id because of its
		// usage, while wind's gives NOT_SET.
		assertNotEquals(Constants.NOT_SET.longValue(), db.getPlaylistcontentID(1L, rain, true).longValue());
		assertEquals(Constants.NOT_SET.longValue(), db.getPlaylistcontentID(1L, wind, true).longValue());
	}
}
