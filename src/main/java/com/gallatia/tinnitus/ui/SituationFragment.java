/*
 * Shows one situation's playlist as a list of rated sounds and lets the user link the situation to
 * another sound type. onCreateView reads the playlist ID from the arguments and loads the
 * playlist. It registers with the shared player for completion (once) and preparation (per view).
 * onActivityCreated then fills the list through displayListView. Choosing a type in the popup
 * clears the old situation's statistics and content, copies the chosen playlist's sounds and
 * rebuilds the list. While visible, completion rebuilds the adapter and preparation only refreshes
 * its rows.
 */
package com.gallatia.tinnitus.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.GallatiaPlayer;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.RatedSoundsAdapter;
import com.gallatia.tinnitus.Sound;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SituationFragment extends GoogleAnalyticsFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private View mView;
    private RatedSoundsAdapter.OnSoundSelectedListener listener;
    public Playlist playlist = null;
    /**
     * Stays NOT_SET until onCreateView reads the arguments; Bundle.getLong gives 0 when the key is
     * missing.
     */
    private Long playlistID = (long) Constants.NOT_SET.intValue();
    
    private DBHelper db = null;
    private List<Pair<Sound, Integer>> playlistItems = null;
    private TextView textViewLinkedToSoundType = null;
    private GallatiaPlayer gallatiaPlayer = null;
    private RatedSoundsAdapter ratedSoundAdapter = null;
    ImageButton imgButtonConfig = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.situation, container, false);
    	
        playlistID = getArguments().getLong("KEY_PlaylistID");

        db = DBHelper.getInstance(getSherlockActivity());

        playlist = db.getPlaylist(playlistID);
        // Content is looked up by the playlist's alias, not its ID; displayListView does the same.
        playlistItems = db.getPlaylistcontent(playlist.getAlias());
        gallatiaPlayer = GallatiaPlayer.getInstance(getSherlockActivity());
        // The completion listener is added once and removed only in onDestroy, while the
        // preparation listener is added for each view and removed in onDestroyView.
        if (!gallatiaPlayer.hasCompletionListener(this)) {
            gallatiaPlayer.addCompletionListener(this);
        }
        gallatiaPlayer.addPreperationListener(this);

        imgButtonConfig = (ImageButton) mView.findViewById(R.id.buttonLinkToSoundType);
        imgButtonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button stays in its active look until the popup's dismiss listener restores
                // it.
                imgButtonConfig.setBackgroundResource(R.drawable.button_config_active);
                imgButtonConfig.setPressed(true);

                //popup window to select linked sound type
                LinkSituationToSoundTypePopup linkPopup = new LinkSituationToSoundTypePopup(v.getContext());
                linkPopup.setOnDismissListener(new LinkSituationToSoundTypePopup.OnDismissListener() {


                    @Override
                    public void onDismiss() {
                        imgButtonConfig.setBackgroundResource(R.drawable.button_config);
                        imgButtonConfig.setPressed(false);
                    }
                });
                linkPopup.setOnSoundTypeSelectedListener(new LinkSituationToSoundTypePopup.OnSoundTypeSelectedListener() {

                    @Override
                    public void onSoundTypeSelected(
                            Playlist newPlaylist) {

                        // clean up entries for old situation
                        db.cleanUpStatistics(playlist.getId());
                        // delete content of old playlist
                        for (Long id : db.getPlaylistcontentSoundIDs(playlistID)) {
                            db.deletePlaylistcontent(playlistID, id);
                        }

                        // copy sounds from new playlist
                        for (Long id : db.getPlaylistcontentSoundIDs(newPlaylist.getAlias())) {
                            // Each sound ID listed under the chosen playlist's alias is added
                            // under that playlist's own ID.
                            db.addPlaylistcontent(newPlaylist.getId(), id);
                        }

                        // Only the playlist object is replaced; playlistID keeps its argument
                        // value and is still passed to the adapter.
                        playlist = newPlaylist;

                        //update
                        displayListView();
                    }
                });
                // Passes the current playlist so the popup can mark it as the linked type.
                linkPopup.setLinkedSoundType(playlist);

                linkPopup.show(v);

            }
        });

        textViewLinkedToSoundType = (TextView) mView.findViewById(R.id.textLinkedToSoundType);

        RelativeLayout buttonBar = (RelativeLayout) mView.findViewById(R.id.button_bar);
        buttonBar.setBackgroundColor(Color.WHITE);

    	return mView;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        
        // The preparation listener is removed with each view in onDestroyView.
        if (gallatiaPlayer != null) {
            gallatiaPlayer.removeCompletionListener(this);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView adds it again with the next view.
        gallatiaPlayer.removePreperationListener(this);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        displayListView();
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	// This makes sure that the App Settings Activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // The cast fails unless the host implements the adapter's listener; the rethrown
            // exception names that interface.
            listener = (RatedSoundsAdapter.OnSoundSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSoundSelectedListener");
        }
    }

    private void displayListView() {

        // The header shows the name of the playlist found under the current alias, so after a
        // relink it shows the new type.
        textViewLinkedToSoundType.setText(db.getPlaylist(playlist.getAlias()).getName());

        // Content is reread on every call so the list reflects relinks and rating changes; a new
        // adapter replaces the old one each time.
        playlistItems = db.getPlaylistcontent(playlist.getAlias());
        ratedSoundAdapter = new RatedSoundsAdapter(
                getActivity(),
                R.layout.sound_item,
                R.id.rowTextView,
                playlistItems,
                playlistID);
        ratedSoundAdapter.setOnSoundSelectedListener(listener);

        ListView listView;
        if (mView == null) {
            listView = (ListView) (getView().findViewById(R.id.soundListView));
        } else {
            listView = (ListView) (mView.findViewById(R.id.soundListView));
        }

        listView.setAdapter(ratedSoundAdapter);

        // Only API 11 and later have motion-event splitting, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // do not split touch events across list items
            listView.setMotionEventSplittingEnabled(false);
        }

        if (playlistItems.size() <= 0) {

        }

    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		// make sure to only update UI if fragment is visible
		if(isVisible()) {
			// A finished sound rebuilds the whole list from the database rather than just
			// redrawing rows.
			this.displayListView();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// make sure to only update UI if fragment is visible
		if(isVisible()) {
			// Preparation changes no data, so the existing adapter just redraws its rows.
			ratedSoundAdapter.notifyDataSetChanged();
		}
	}
}
