/*
 * Shows the sounds stored in one playlist, read from the database by the ID in the fragment
 * arguments. The user can add sounds through a popup and delete selected rows in a contextual
 * action mode. The shared player singleton calls back into this fragment: completion reloads the
 * list and preparation redraws the rows. displayListView rebuilds the adapter from the database on
 * every call. When the list is empty it disables the edit button and, after layout, shows a hint
 * dialog placed next to the add button. The host activity must implement OnSoundSelectedListener
 * and OnSelectSoundFromLibsListener, which onAttach checks before any view is created.
 */
package com.gallatia.tinnitus.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.GallatiaPlayer;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.RatedSoundsAdapter;
import com.gallatia.tinnitus.RatedSoundsAdapter.OnSoundSelectedListener;
import com.gallatia.tinnitus.Sound;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SoundTypeFragment extends GoogleAnalyticsFragment implements OnCompletionListener, OnPreparedListener {
	final static private String TAG = SoundTypeFragment.class.getSimpleName(); 

	private View mView;
	/**
	 * Holds NOT_SET until onCreateView reads the real ID from the arguments; displayListView, the
	 * delete action and the add callback all use it.
	 */
	public Long soundTypeID = (long) Constants.NOT_SET.intValue();
	private String soundTypeName = null;
	private DBHelper db = null;
	private ActionMode actionMode = null;
	/**
	 * Rebuilt from the database on every displayListView call; the adapter receives this same
	 * list.
	 */
	private List<Pair<Sound, Integer>> playlistItems = null;
	private RatedSoundsAdapter  itemsAdapter = null;
	/**
	 * Shared singleton; this fragment registers with it as both completion and preparation
	 * listener.
	 */
	private GallatiaPlayer gallatiaPlayer = null;
	
	/**
	 * Both listeners are the host activity, cast in onAttach.
	 */
	private OnSoundSelectedListener listener = null;
	private OnSelectSoundFromLibsListener listenerSelect = null;
	private ImageButton addButton;
	ImageButton editButton = null;
	/**
	 * Created lazily by the first global layout pass that sees an empty list, then reused;
	 * dismissed in onDestroy.
	 */
	private Dialog addHintDialog; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.sound_type, container, false);		

		// The fragment must be created with arguments holding "KEY_FragmentTitle" and
		// "KEY_SoundTypeID"; Bundle.getLong returns 0 for a missing key.
		Bundle bundle = getArguments();
		soundTypeName = bundle.getString("KEY_FragmentTitle");
		soundTypeID = bundle.getLong("KEY_SoundTypeID");
		
		gallatiaPlayer = GallatiaPlayer.getInstance(getSherlockActivity());

		// The completion listener is removed only in onDestroy, but the view can be recreated
		// several times before that, so this guard keeps it from being added twice. The
		// preparation listener is removed in onDestroyView, so it is added again with each new
		// view.
		if(!gallatiaPlayer.hasCompletionListener(this)) {
			gallatiaPlayer.addCompletionListener(this);
		}
		gallatiaPlayer.addPreperationListener(this);

		addButton = (ImageButton)mView.findViewById(R.id.add_button);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The active background stays until the popup's dismiss listener in showAddSound
				// restores the selector.
				addButton.setBackgroundResource(R.drawable.button_add_active);
				showAddSound(v, soundTypeName);
			}
		});
		
		editButton = (ImageButton)mView.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one action mode at a time; onDestroyActionMode sets actionMode back to null
				// so the button can start a new one.
				if (actionMode == null) {
					actionMode = getSherlockActivity().startActionMode(new MyActionModeCallback(v));
					itemsAdapter.setActionMode(actionMode);
					// Rebuilding the list creates a new adapter that carries the new action mode,
					// so the rows render in selection mode.
					displayListView();
					v.setSelected(true);
				}
			}
		});


		db = DBHelper.getInstance(null);

		RelativeLayout layoutButtonBar = (RelativeLayout)mView.findViewById(R.id.button_bar);
		layoutButtonBar.setBackgroundColor(Color.WHITE);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// First fill of the list, run once the activity exists so that getActivity() is available
		// for the adapter.
		displayListView();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guarded because onDestroy can run without onCreateView having set the player.
		if (gallatiaPlayer != null) {
			gallatiaPlayer.removeCompletionListener(this);
		}
		if (addHintDialog != null) {
			addHintDialog.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView adds it again with the next view.
		gallatiaPlayer.removePreperationListener(this);
	}

	/**
	 * Re-queries the playlist and replaces the adapter instead of updating the old one. The
	 * current actionMode and the sound listener are passed to each new adapter, so callers that
	 * change either must call this method afterwards.
	 */
	private void displayListView() {
		playlistItems = db.getPlaylistcontent(soundTypeID);
		itemsAdapter =  new RatedSoundsAdapter(getActivity(), R.layout.sound_item, R.id.rowTextView, playlistItems, soundTypeID);
		itemsAdapter.setActionMode(actionMode);
		itemsAdapter.setOnSoundSelectedListener(listener);
		ListView listView = null;
		// Falls back to getView() when mView is null.
		if (mView == null) {
			listView = (ListView) getView().findViewById(R.id.soundListView);
		} else {
			listView = (ListView) mView.findViewById(R.id.soundListView);
		}
		listView.setAdapter(itemsAdapter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Turns off splitting, so one touch sequence is not spread over several rows at once.
			listView.setMotionEventSplittingEnabled(false);
		}

		// With no rows there is nothing to delete, so edit is disabled and the add hint is shown.
		// A non-empty list re-enables edit in the else branch.
		if (playlistItems.size() <= 0) {
			if (editButton != null) {
				editButton.setEnabled(false);
			}
			final View buttonAdd = mView.findViewById(R.id.add_button);
			ViewTreeObserver vto = buttonAdd.getViewTreeObserver();
			// Waits for a layout pass because button sizes and window positions read as zero
			// before layout.
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			    final View buttonAdd = mView.findViewById(R.id.add_button);
				
				@Override
				public void onGlobalLayout() {
					boolean isInitAddHintDialog = false;

					// The dialog and its window settings are built once; later passes only
					// recompute the position.
					if (addHintDialog == null) {
						isInitAddHintDialog = true;
						addHintDialog = new Dialog(getView().getContext(), android.R.style.Theme_Dialog);
						addHintDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						addHintDialog.getWindow().setBackgroundDrawable(getView().getContext().getResources().getDrawable(android.R.color.transparent));
					}
					
					Rect outRect = new Rect();
					buttonAdd.getWindowVisibleDisplayFrame(outRect);
					
					WindowManager.LayoutParams wmlp = addHintDialog.getWindow().getAttributes();
					wmlp.gravity = Gravity.TOP | Gravity.LEFT;
					Log.d (TAG, "buttonAdd.getLeft()==" + buttonAdd.getLeft() +
							"buttonAdd.getHeight()==" + buttonAdd.getHeight() +
							"buttonAdd.getWidth()==" + buttonAdd.getWidth() +
							"windowLeft==" + outRect.left +
							"windowTop==" + outRect.top +
							"windowRight==" + outRect.right +
							"windowBottom==" + outRect.bottom);
					
					int arrowWidth = mView.findViewById(R.id.imageViewArrowToMessure).getWidth();
					int arrowPaddedWidth = mView.findViewById(R.id.imageViewArrowPaddedToMessure).getWidth();
					
					// Right padding that lines the hint's arrow up with the add button's centre.
					// For example, right 720, left 600, width 80, padded arrow 40 and arrow 20
					// give 720 - 600 - 40 - (40 - 10) = 50.
					int midToRight = outRect.right - buttonAdd.getLeft() - buttonAdd.getWidth()/2 - ((arrowPaddedWidth - arrowWidth/2));
					int[] loc = new int[2];
					buttonAdd.getLocationInWindow(loc);
					// Places the dialog's top-left corner half a button width to the left of the
					// button's position in the window, at the button's top.
					wmlp.x = loc[0] - buttonAdd.getWidth()/2;
					wmlp.y = loc[1];

					// Attributes, content, click handling and padding are applied only when the
					// dialog was just created, so a reused dialog keeps its first position.
					if (isInitAddHintDialog) {
						addHintDialog.getWindow().setAttributes(wmlp);
						
						addHintDialog.setContentView(R.layout.add_sound_hint_dialog);
						addHintDialog.findViewById(R.id.layoutAddSoundHint).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the hint dismisses it and opens the same add popup as
								// the add button, anchored to that button.
								addHintDialog.dismiss();
								showAddSound(mView.findViewById(R.id.add_button), soundTypeName);
							}
						});
						addHintDialog.findViewById(R.id.layoutAddSoundHint).setPadding(0, 0, midToRight, 0);
					}

					// Avoids calling show() on a dialog that is already on screen.
					if (!addHintDialog.isShowing()) {
						addHintDialog.show();
					}
					
					// remove the listener so as not to run this for every global layout event 
					ViewTreeObserver obs = buttonAdd.getViewTreeObserver();
					// Removed after the first run, so later layout changes do not move or reopen
					// the hint.
					obs.removeGlobalOnLayoutListener(this);
				}
			});
		} else if (editButton != null) {
			editButton.setEnabled(true);
		}
	}

	/**
	 * Reloads from the database only while the fragment is visible; otherwise the next
	 * displayListView call picks up the changes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (isVisible()) {
			displayListView(); // Reload the list
		}
	}

	/**
	 * Redraws the existing rows without querying the database again; itemsAdapter has been set by
	 * displayListView.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (isVisible()) {
			itemsAdapter.notifyDataSetChanged();					
		}
	}
	
	/**
	 * view is the anchor for the popup. Choosing a library in the popup is forwarded to the host
	 * together with this playlist's name and ID.
	 */
	private void showAddSound(View view, String soundTypeName) {
		addButton.setPressed(true);
		AddSoundPopup addSound = new  AddSoundPopup(getSherlockActivity());
		addSound.setOnDismissListener(new AddSoundPopup.OnDismissListener() {

			@Override
			public void onDismiss() {
				addButton.setBackgroundResource(R.drawable.button_add_selector);
				addButton.setPressed(false);
			}
		});

	addSound.setOnAddSoundListener(new AddSoundPopup.OnAddSoundListener() {
		
		@Override
		public void onAddSoundChanged(boolean isGallatiaLib) {
			listenerSelect.onSelectSoundFromLibs(isGallatiaLib, soundTypeName, soundTypeID);
		}
	});
	
	addSound.show(view);
	
	}

	/**
	 * Fails fast with ClassCastException if the host lacks either interface, so later calls
	 * through listener or listenerSelect never need a cast check.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the required listener interfaces. 
		if (!(activity instanceof OnSoundSelectedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSoundSelectedListener");
		}
		listener = (OnSoundSelectedListener)activity;

		if (!(activity instanceof OnSelectSoundFromLibsListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSelectSoundFromLibsListener");
		}
		listenerSelect = (OnSelectSoundFromLibsListener)activity;
	}
	
	/**
	 * Keeps the edit button view so its selected state can be cleared when the mode ends.
	 */
	private class MyActionModeCallback implements ActionMode.Callback {
		
		private View view = null;
		
		public MyActionModeCallback(View view) {
			this.view = view;
		}
		
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.delete_abar, menu);
	        return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        switch (item.getItemId()) {
	            case R.id.menu_delete:
	            	// A null selection deletes nothing. Each selected sound is removed from this
	            	// playlist, and its statistics and linked-playlist statistics are cleaned up
	            	// for the same playlist ID.
	            	List<Sound> selectedItems = itemsAdapter.getSelectedItems();
					if (selectedItems != null) {
						for(Sound sound : selectedItems) {
							db.deletePlaylistcontent(soundTypeID, sound.getId());
							db.cleanUpStatistics(soundTypeID, sound.getId());
			    			db.cleanUpLinkedPlaylistsStatisctics(soundTypeID, sound.getId());
						}
					}
				    // finish() ends the mode, which leads to onDestroyActionMode resetting
				    // actionMode and the edit button.
				    mode.finish(); // Action picked, so close the CAB
				    displayListView();
	                return true;
	            default:
	                return false;
	        }
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	        // Clears the mode on the fragment and on the adapter, then rebuilds the list so the
	        // rows leave selection mode.
	        actionMode = null;
	        view.setSelected(false);
	        itemsAdapter.setActionMode(actionMode);
	        displayListView();
	    }
	}
	
	/**
	 * Host callback fired when the user picks a sound library in the add popup; id is the playlist
	 * ID from the arguments.
	 */
	public interface OnSelectSoundFromLibsListener {
		public void onSelectSoundFromLibs(boolean isGallatiaLib, String name, Long id);

	}
}
