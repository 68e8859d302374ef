/*
 * Covers the situations tab: adding a named situation, deleting through an action mode whose marks
 * stay with their rows, a situation's own sound list with its own ratings and its link to a sound
 * type, and rating inside a situation. State is seeded through DBHelper before the activity starts
 * and checked on screen and in the database.
 */
package com.gallatia.tinnitus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.actionbarsherlock.view.ActionMode;
import com.gallatia.tinnitus.ui.SituationFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The situations tab and a situation. */
public class SituationsTest extends AppTestBase {

	/**
	 * Opens the add dialog and types the name without confirming, so the caller picks the button.
	 */
	private AlertDialog addSituationNamed(String name) {
		click(R.id.imageButtonAdd);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(name);
		return dialog;
	}

	@Test
	public void addingASituationChecksTheNameAndLinksItToSoothing() {
		DBHelper db = openDb();
		db.addPlaylistcontent(1L, soundId("rain"));
		startAccepted();
		click(R.id.tglBtnSituations);

		click(R.id.imageButtonAdd);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty name keeps the confirm button off; text turns it on.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(dialog).getView()).setText("Soothing");
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// The name Soothing is already used by a sound type, so confirming shows the exists
		// message instead of creating it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		assertEquals(activity.getString(R.string.new_situation_exists, "Soothing"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A new situation opens at once, is linked to type 1 and takes type 1's sounds, here rain.
		addSituationNamed("Night").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		assertTrue(current() instanceof SituationFragment);
		assertEquals("Night", barTitle());
		Playlist night = db.getPlaylist("Night");
		assertEquals(1L, night.getAlias().longValue());
		assertTrue(db.isPlaylistcontent(night.getId(), soundId("rain")));

		back();
		// The tab row shows the name, the linked type's label and a count of one sound.
		assertEquals("Night", text(row(R.id.situationsListView, 0), R.id.rowTextView));
		assertEquals("Soothing sounds", text(row(R.id.situationsListView, 0), R.id.textViewSoundType));
		assertEquals("1", text(row(R.id.situationsListView, 0), R.id.textViewCount));
	}

	@Test
	public void situationsAreDeletedThroughTheActionMode() {
		DBHelper db = openDb();
		addSituation(db, "Night", 1);
		startAccepted();
		click(R.id.tglBtnSituations);
		click(R.id.edit_button);
		ActionMode mode = activity.getCurrentActionMode();
		// Delete stays hidden until at least one row is ticked.
		assertFalse(mode.getMenu().findItem(R.id.menu_delete).isVisible());
		row(R.id.situationsListView, 0).findViewById(R.id.checkBoxDelete).performClick();
		assertTrue(mode.getMenu().findItem(R.id.menu_delete).isVisible());
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		idle(500);
		assertNull(db.getPlaylist("Night"));
		assertEquals(0, ((ListView) view(R.id.situationsListView)).getAdapter().getCount());
	}

	@Test
	public void aMarkEndsWithItsActionModeAndStaysWithItsOwnRow() {
		DBHelper db = openDb();
		addSituation(db, "Night", 1);
		addSituation(db, "Work", 2);
		startAccepted();
		click(R.id.tglBtnSituations);
		click(R.id.edit_button);
		row(R.id.situationsListView, 0).findViewById(R.id.checkBoxDelete).performClick();
		ListView list = view(R.id.situationsListView);
		// One view is reused for positions 0 and 1: the tick must follow position 0, not the view.
		android.view.View recycled = list.getAdapter().getView(0, null, list);
		assertTrue(((CompoundButton) list.getAdapter().getView(0, recycled, list).findViewById(R.id.checkBoxDelete)).isChecked());
		assertFalse(((CompoundButton) list.getAdapter().getView(1, recycled, list).findViewById(R.id.checkBoxDelete)).isChecked());
		// Ending the mode clears the marks; in a fresh mode only Work is ticked, so Night survives
		// the delete.
		activity.getCurrentActionMode().finish();
		idle(500);

		click(R.id.edit_button);
		row(R.id.situationsListView, 1).findViewById(R.id.checkBoxDelete).performClick();
		activity.getCurrentActionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
		idle(500);
		assertTrue(db.getPlaylist("Night") != null);
		assertNull(db.getPlaylist("Work"));
	}

	@Test
	public void situationListsItsTypesSoundsWithItsOwnRatingsAndRelinks() {
		DBHelper db = openDb();
		// Soothing holds rain rated 5 and wind, Background holds creek, and Night, linked to
		// Soothing, rates wind 4 and rain 2.
		db.addPlaylistcontent(1L, soundId("rain"));
		db.addPlaylistcontent(1L, soundId("wind"));
		db.addPlaylistcontent(2L, soundId("creek"));
		db.setPlaylistcontentRate(1L, soundId("rain"), 5);
		Long night = addSituation(db, "Night", 1);
		db.addPlaylistcontent(night, soundId("rain"));
		db.addPlaylistcontent(night, soundId("wind"));
		db.setPlaylistcontentRate(night, soundId("wind"), 4);
		db.setPlaylistcontentRate(night, soundId("rain"), 2);
		startAccepted();
		click(R.id.tglBtnSituations);
		clickRow(R.id.situationsListView, "Night");

		assertEquals("Soothing", ((android.widget.TextView) view(R.id.textLinkedToSoundType)).getText().toString());
		// Wind comes before rain, from Night's own 4 and 2, not from Soothing's 5 for rain.
		assertEquals("Wind", text(row(R.id.soundListView, 0), R.id.rowTextView));
		assertEquals("Rain", text(row(R.id.soundListView, 1), R.id.rowTextView));

		click(R.id.buttonLinkToSoundType);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(((CompoundButton) popup.getContentView().findViewById(R.id.buttonSoothing)).isChecked());
		// Closing the link popup without a choice keeps Night's ratings.
		popup.dismiss();
		idle(100);
		assertEquals(4, db.getPlaylistcontentRate(night, soundId("wind")).intValue());
		assertEquals(2, db.getPlaylistcontentRate(night, soundId("rain")).intValue());

		click(R.id.buttonLinkToSoundType);
		// Picking Background relinks Night to type 2, and its list then shows that type's only
		// sound, creek.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonBackground).performClick();
		idle(100);
		assertEquals(2L, db.getPlaylist(night).getAlias().longValue());
		assertEquals("Background", ((android.widget.TextView) view(R.id.textLinkedToSoundType)).getText().toString());
		assertEquals(1, ((ListView) view(R.id.soundListView)).getAdapter().getCount());
		assertEquals("Creek", text(row(R.id.soundListView, 0), R.id.rowTextView));
	}

	@Test
	public void ratingInASituationAddsTheSoundToItFirst() throws Exception {
		DBHelper db = openDb();
		db.addPlaylistcontent(1L, soundId("rain"));
		Long night = addSituation(db, "Night", 1);
		startAccepted();
		click(R.id.tglBtnSituations);
		clickRow(R.id.situationsListView, "Night");
		// Night has no rain row yet; playing rain here and rating it must add it.
		clickRow(R.id.soundListView, "Rain");
		waitPlaying();
		click(R.id.layoutPleaseRate);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("Rate for Night", text(popup.getContentView(), R.id.textViewRateSound));
		// imageViewRating4, the fifth star, stores 5 for Night and leaves Soothing's rating unset.
		popup.getContentView().findViewById(R.id.imageViewRating4).performClick();
		assertEquals(5, db.getPlaylistcontentRate(night, soundId("rain")).intValue());
		assertEquals(Constants.NOT_SET, db.getPlaylistcontentRate(1L, soundId("rain")));
		// A click on the popup background brings back type 1's unset prompt.
		popup.getContentView().findViewById(R.id.layoutRateBackground).performClick();
		assertEquals("How soothing is this sound?", text(popup.getContentView(), R.id.textViewRateNote));
	}
}
