/*
 * Lists sounds with their star ratings, ordered from rate 5 down to unrated, and lets the user
 * open a sound or tick rows for deletion while an action mode is active. The constructor takes
 * each sound's rate from the given pairs when the playlist id is below 4, or from the playlist's
 * stored content for higher ids, and then refills the adapter in sorted order. getView reads each
 * row's rate from the database again, marks missing SD card files, and draws the selection, stars
 * and playing icon. Row clicks and checkbox clicks both go through toggleSelection, which either
 * reports the sound to the listener or updates selectedItems and the delete menu item.
 */
package com.gallatia.tinnitus;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RatedSoundsAdapter extends ArrayAdapter<Pair<Sound, Integer>> {

    static private final String TAG = RatedSoundsAdapter.class.getSimpleName();
    /**
     * db and gallatiaPlayer are static, so all adapter instances share them and each constructor
     * call reassigns both.
     */
    static private DBHelper db = null;
    static private GallatiaPlayer gallatiaPlayer = null;
    private int resource = Constants.NOT_SET;
    private int textViewResourceId = Constants.NOT_SET;
    /**
     * Non-null only while the action mode passed to setActionMode is active; it decides whether
     * checkboxes show and whether clicks select a sound or report it.
     */
    private ActionMode actionMode = null;
    private Long playlistID = (long)Constants.NOT_SET.intValue();
    private OnSoundSelectedListener listener = null;
    /**
     * Stays null until the first row is ticked; contains and remove use identity equality, since
     * Sound does not override equals.
     */
    private ArrayList<Sound> selectedItems = null;
    private Context context = null;
    /**
     * The delete entry of the action mode menu, shown only while at least one sound is selected.
     */
    private MenuItem deleteItem = null;

    public RatedSoundsAdapter(Context context, int resource, int textViewResourceId, List<Pair<Sound, Integer>> objects, Long playlistID) {
        super(context, resource, textViewResourceId, objects);
        this.context =  context;

        java.util.List<Pair<Sound, Integer>> sortedSounds = new ArrayList<Pair<Sound, Integer>>();
        List<Pair<Sound, Integer>> aliasRatedSounds = new ArrayList<Pair<Sound, Integer>>();
        db = DBHelper.getInstance(context);

        // get sounds in this playlist.
        if (playlistID >= 4) {
            // Playlist ids from 4 up read their own stored ratings; lower ids use the rate already
            // paired with each sound.
            aliasRatedSounds = db.getPlaylistcontent(playlistID);
        }
        // Walks rates from 5 down to 0 and, on each pass, appends the sounds with that rate in
        // their input order, so the list ends up in descending rate with ties kept stable.
        // Example: A rated 2, B unrated and C rated 5 give C, A, B. A rate outside 0 to 5 that is
        // not NOT_SET matches no pass, and that sound is left out.
        for (int i = 5 ; i >= 0 ; i--) {
            // ratings for each audio.
            for (Pair<Sound, Integer> ratedSound : objects) {
                // take saved rate. If not saved, the rate NOT_SET.
                int rate;
                if (playlistID < 4) {
                    rate = ratedSound.second;
                } else {
                    // A sound that is not in the playlist keeps NOT_SET and is therefore sorted
                    // with the unrated ones.
                    rate = Constants.NOT_SET;
                    // is this sounds in playlist ?
                    if (aliasRatedSounds != null) {
                        for (Pair<Sound, Integer> aliasRatedSound : aliasRatedSounds) {
                            Long ratedSoundId = ratedSound.first.getId();
                            Long aliasSoundId = aliasRatedSound.first.getId();
                            // Null-safe id comparison; equals is needed because == on two Long
                            // objects compares references.
                            if (ratedSoundId == null ? aliasSoundId == null : ratedSoundId.equals(aliasSoundId)) {
                                rate = aliasRatedSound.second;
                                break;
                            }
                        }
                    }
                }
                // if this rate matches the rate sequence, then add this sound to our list.
                if (i == rate) {
                    sortedSounds.add(ratedSound);
                }
                // if rate is NOT_SET then let rate 0 match with it.
                if ((i == 0) && (Constants.NOT_SET.intValue() == rate)) {
                    sortedSounds.add(ratedSound);
                }
            }
        }

        // sortedSounds is fully built from objects before the adapter's items are cleared and
        // re-added in the new order.
        this.clear();
        for (Pair<Sound, Integer> item : sortedSounds) {
            this.add(item);
        }

        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.playlistID = playlistID;
        this.setNotifyOnChange(true);
        gallatiaPlayer = GallatiaPlayer.getInstance(context);
    }
    /**
     * Rows are recycled, so each piece of visual state below (colour, typeface, checkbox, star
     * images, visibilities) is set on every branch, not only when it changes.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resource, null);
        }
        final Sound sound = getItem(position).first;
        CheckBox checkBoxDelete;
        TextView textView = (TextView) v.findViewById(textViewResourceId);
        textView.setText(sound.getName());

        int redColor = context.getResources().getColor(R.color.tinitus_red);
        int mainColor = context.getResources().getColor(android.R.color.black);
        int color = mainColor;
        Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
        int typefaceAddition = Typeface.NORMAL;
        // missing sounds from the storage are shown red and italic
        if (sound.getType() == Sound.SoundType.SDCARD_SOUND
                && (sound.isDeleted() || !new File(sound.getPath()).exists())) {
            color = redColor;
            typefaceAddition = Typeface.BOLD | Typeface.ITALIC;
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaReplacement/LiberationSans-Bold-Italic.ttf");
            // The flag is set on the shared Sound object, so once a file is found missing the row
            // stays red even if the file reappears, because isDeleted() alone satisfies the test
            // above.
            if (!sound.isDeleted()) sound.setDeleted(true);
        }
        textView.setTextColor(color);
        textView.setTypeface(typeface, typefaceAddition);

        checkBoxDelete = (CheckBox) v.findViewById(R.id.checkBoxDelete);
        // Reapplied on every bind because a recycled row's checkbox may still show another sound's
        // state.
        applySelection(sound, checkBoxDelete);

        // add listener
        if( actionMode == null ) {
            checkBoxDelete.setVisibility(View.GONE);
        }
        else {
            checkBoxDelete.setVisibility(View.VISIBLE);
            // A checkbox click has already flipped the box itself, so the checkbox is passed as v
            // and toggleSelection does not flip it again.
            checkBoxDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sound sound = getItem(position).first;
                    toggleSelection(sound,v, checkBoxDelete);
                }
            });
        }

        // A click anywhere on the row flips the checkbox through toggleSelection, or, outside
        // action mode, reports the sound to the listener.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound sound = getItem(position).first;
                Log.d(TAG,"sound=="+sound.getName()+" with id=="+sound.getId()+" add to soundtypeID=="+String.valueOf(playlistID));
                toggleSelection(sound, v, checkBoxDelete);
            }
        });

        ArrayList<ImageView> rateViews = new ArrayList<>();
        rateViews.add((ImageView)v.findViewById(R.id.imageViewRating0));
        rateViews.add((ImageView)v.findViewById(R.id.imageViewRating1));
        rateViews.add((ImageView)v.findViewById(R.id.imageViewRating2));
        rateViews.add((ImageView)v.findViewById(R.id.imageViewRating3));
        rateViews.add((ImageView)v.findViewById(R.id.imageViewRating4));
        // The rate is read from the database on each bind for this playlist and sound id, rather
        // than taken from the pair the adapter holds.
        final int rate = db.getPlaylistcontentRate(playlistID, getItem(position).first.getId());
        // show either the rating or the "not rated yet" hint
        if (rate == Constants.NOT_SET) {
            // not rated yet
            v.findViewById(R.id.textViewNotRatedYet).setVisibility(View.VISIBLE);
            v.findViewById(R.id.layoutRating).setVisibility(View.GONE);
        } else {
            // only set images on already rated rows.
            v.findViewById(R.id.textViewNotRatedYet).setVisibility(View.GONE);
            v.findViewById(R.id.layoutRating).setVisibility(View.VISIBLE);
        }
        // A rate of 3 colours the first three of the five star views green and the others grey,
        // since a recycled row may still show another sound's stars.
        for (int i = 0; i < rateViews.size(); i++) {
            rateViews.get(i).setImageResource(i < rate ? R.drawable.star_green : R.drawable.star_grey);
        }

        // While a finger is down or moving, the rated stars turn white on a green background; on
        // release or cancel they return to green on light grey. Returning false leaves the event
        // unconsumed, so the row's click listener still fires.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // set background color when touched
                int res = R.drawable.star_white;
                int bgRes = R.color.tinitus_green;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        res = R.drawable.star_green;
                        bgRes = R.color.tinitus_background_light_gray;
                        break;
                }
                // draw stars
                for (int i = 0; i< rate; i++) {
                    // Only the first rate stars are redrawn; the grey ones beyond them keep the
                    // image set above.
                    rateViews.get(i).setImageResource(res);
                }
                v.setBackgroundResource(bgRes);
                return false;
            }
        });

        // show playing icon for sound
        ImageView imageViewPlayIcon = (ImageView) v.findViewById(R.id.imageViewPlaying);
        // The icon shows only when the player exists, is playing, and reports this sound's id;
        // INVISIBLE keeps its space so the row layout does not shift.
        if (gallatiaPlayer != null && gallatiaPlayer.isPlaying() && gallatiaPlayer.getSoundIDisPlaying() == sound.getId()) {
            imageViewPlayIcon.setVisibility(View.VISIBLE);
        } else {
            imageViewPlayIcon.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    /**
     * Ticks the checkbox only when the sound is in selectedItems; a null list counts as nothing
     * selected.
     */
    private void applySelection(Sound sound, CheckBox checkBoxDelete) {
        if( checkBoxDelete != null ) checkBoxDelete.setChecked( (selectedItems != null) && selectedItems.contains(sound) );
    }

    /**
     * Takes either the row or the checkbox as v. Outside action mode it forwards the sound and
     * playlist id to the listener, which must be set by then. In action mode the checkbox state
     * decides whether the sound is added to or removed from selectedItems. The delete item is then
     * shown for one or more selections and hidden for none.
     */
    private void toggleSelection(Sound sound, View v, CheckBox checkBoxDelete) {
        // A row click flips the checkbox here; a checkbox click has already changed its own state.
        if( v != checkBoxDelete ) checkBoxDelete.setChecked( !checkBoxDelete.isChecked() );
        if(actionMode == null) listener.onSoundSelected(sound,playlistID);
        else if( checkBoxDelete.isChecked() ) {
            if( selectedItems == null ) selectedItems = new ArrayList<Sound>();
            selectedItems.add(sound);
            v.setSelected(true);
        }
        else{
            selectedItems.remove(sound);
            v.setSelected(false);
        }

        // show or hide delete menu item
        if (deleteItem != null && actionMode != null && selectedItems != null ) {
            if( selectedItems.size() > 0 ) {
                if( !deleteItem.isVisible() ) deleteItem.setVisible(true);
            }
            else{
                if( deleteItem.isVisible() ) deleteItem.setVisible(false);
            }
        }
    }
    /**
     * A non-null action mode supplies its delete item, which is hidden until something is
     * selected. Checkbox visibility follows on the next getView.
     */
    public void setActionMode(ActionMode actionMode) {
        if( actionMode != null ) {
            deleteItem = actionMode.getMenu().findItem(R.id.menu_delete);
            deleteItem.setVisible(false);
        }
        this.actionMode = actionMode;
    }


    public interface OnSoundSelectedListener {
        void onSoundSelected(Sound sound, Long soundTypeId);
    }
    public void setOnSoundSelectedListener(OnSoundSelectedListener listener) {
        this.listener = listener;
    }
    /**
     * Returns the live list, or null if no sound has been ticked since the adapter was created.
     */
    public List<Sound> getSelectedItems() {
        return selectedItems;
    }

}
