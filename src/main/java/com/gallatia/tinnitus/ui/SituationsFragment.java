/*
 * Lists the situation playlists stored in the database and lets the user open one, create one, or
 * delete several at once. A new situation gets the name typed into a dialog, points at the
 * playlist named "Soothing" through its alias, and receives a copy of that playlist's sound ids.
 * The edit button starts an action mode in which rows show checkboxes. The fields actionMode,
 * selectedItems and deleteItem are shared between the row adapter, toggleSelection and the action
 * mode callback, so each redraw through displayListView reflects the current mode. The host
 * activity must implement both listener interfaces, which onAttach checks, and must be a
 * TinnitusActivity for the action mode casts.
 */
package com.gallatia.tinnitus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;

import java.util.ArrayList;
import java.util.List;

public class SituationsFragment extends GoogleAnalyticsFragment {
	private static final String TAG = SituationsFragment.class.getSimpleName();
	/**
	 * Replaced each time the add dialog is built.
	 */
	private EditText input = null;
	/**
	 * Rebuilt together with each add dialog; it enables that dialog's OK button.
	 */
	private TextWatcher textWatcher = null;
	private OnSituationSelectedListener listener;
	private OnTabClickedListener listenerTabClicked = null;
	private View mView;
	private DBHelper db = null;
	private List<Playlist> playlists = new ArrayList<Playlist>();
	/**
	 * Non-null only while the delete-selection mode is active; the adapter and toggleSelection
	 * branch on it.
	 */
	private ActionMode actionMode = null;
	/**
	 * Stays null until the first row is checked in action mode, and is reset to null when the mode
	 * ends.
	 */
	private List<Playlist> selectedItems = null;
	/**
	 * The delete action of the current action mode, shown only while at least one row is checked.
	 */
	private MenuItem deleteItem = null;
	
	/**
	 * Disabled by displayListView when there are no situations.
	 */
	ImageButton editButton = null; 


	public static interface OnSituationSelectedListener {
		/**
		 * Called when a situation is selected
		 * 
		 */
		public void onSituationSelected(Playlist playlist);
	}

	public static interface OnTabClickedListener {
		/**
		 * Called when a tab is clicked
		 * 
		 */
		public void onTabClicked(int tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.situations_list, container, false);
		db = DBHelper.getInstance(getSherlockActivity());

		ToggleButton tglBtnSoundTypes = (ToggleButton) mView.findViewById(R.id.tglBtnSoundTypes);
		tglBtnSoundTypes.setEnabled(true);
		tglBtnSoundTypes.setSelected(false);
		tglBtnSoundTypes.setChecked(false);
		tglBtnSoundTypes.setVisibility(View.VISIBLE);
		
		tglBtnSoundTypes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// listenerTabClicked is assigned in onAttach; the host receives the clicked
				// button's view id.
				listenerTabClicked.onTabClicked(v.getId());
			}
		});

		// This fragment is the situations tab, so its own button is shown checked and cannot be
		// clicked.
		ToggleButton tglBtnSituations = (ToggleButton) mView.findViewById(R.id.tglBtnSituations);
		tglBtnSituations.setEnabled(false);
		tglBtnSituations.setSelected(true);
		tglBtnSituations.setChecked(true);
		tglBtnSituations.setVisibility(View.VISIBLE);

		ImageButton imageButtonAdd = (ImageButton) mView.findViewById(R.id.imageButtonAdd);
		imageButtonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setTitle(R.string.creating_situation);
				builder.setMessage(R.string.enter_name);
				builder.setCancelable(true);
				
				// The OK handler reads this field rather than a local, so it sees the input of the
				// most recently built dialog.
				input = new EditText(getSherlockActivity());
				input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
						| InputType.TYPE_TEXT_VARIATION_NORMAL);
				builder.setView(input);
				
				builder.setPositiveButton(getResources().getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The trimmed name is the uniqueness key: a situation is created only when
						// no playlist with that name exists.
						String name = input.getText().toString().trim();
						if (db.getPlaylist(name) == null) {
							// create a new situation to the db and notify
							Playlist playlist = new Playlist(name, Playlist.PlaylistType.SITUATION);

							// The new situation references the "Soothing" playlist by id, and that
							// same id supplies the sound ids copied below.
							Long defaultPlaylistID = db.getPlaylist("Soothing").getId(); //DEFAULT ID
							playlist.setAlias(defaultPlaylistID);
							
							db.addPlayList(playlist);
							Playlist newlyCreatedPlaylist = db.getPlaylist(name); //get it up to date

							// now add the content to the new one
							List<Long> content_list = db.getPlaylistcontentSoundIDs(defaultPlaylistID);
							for(Long id: content_list){
								// Uses the id read back after insertion, because the locally built
								// object is not the stored row.
								db.addPlaylistcontent(newlyCreatedPlaylist.getId(), id);
							}
							
							// The host is handed a fresh read of the stored situation.
							listener.onSituationSelected(db.getPlaylist(name));
						}
						else {
							// A duplicate name opens a separate error dialog, and the add dialog
							// is still dismissed below.
							dialogNameExists(name);
						}
						dialog.dismiss();
					}
				});

				builder.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								dialog.cancel();
							}
						});
				
				final AlertDialog dialog = builder.create();				
				// Opens the soft keyboard together with the dialog, so the name can be typed at
				// once.
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);				
				// OK starts disabled because the field is empty; the watcher below enables it once
				// the text has at least one character other than spaces.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override
				    public void onShow(DialogInterface dialogInterface) {
				        //Disable the OK button from the start
				        ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				    }
				});
				
				textWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// For example, "  " trims to length 0 and keeps OK disabled, while " a "
						// trims to "a" and enables it.
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0);
					}
				};
				input.addTextChangedListener(textWatcher);
				dialog.show();
			}


		});

		editButton = (ImageButton) mView.findViewById(R.id.edit_button);
		 
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks while a mode is already active are ignored, so only one action mode
				// exists at a time.
				if (actionMode == null) {
					actionMode = getSherlockActivity().startActionMode(new MyActionModeCallback(v));

					if (actionMode != null) {
						Menu menu = actionMode.getMenu();
						deleteItem = menu.findItem(R.id.menu_delete);
						// Delete stays hidden until toggleSelection sees a checked row.
						deleteItem.setVisible(false);
					}

					((TinnitusActivity)getActivity()).setCurrentActionMode(actionMode);
					// Redraws with actionMode now set, so every row shows its checkbox.
					displayListView();
					// The button stays highlighted until onDestroyActionMode clears it.
					v.setSelected(true);

				}
			}
		});

		RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.button_bar);
		layout.setBackgroundColor(Color.WHITE);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		displayListView();
	}
	
	private void displayListView() {
		// Replaces the fragment's list, which the row click handler indexes by position, with a
		// fresh database read.
		playlists = db.getPlaylists(Playlist.PlaylistType.SITUATION);
		// Only disables the button; nothing in this method enables it again.
		if((playlists.size() <= 0) && (editButton != null)){
			editButton.setEnabled(false);
		}

		// create an adapter from the situation playlists
		PlaylistsAdapter adapter = new PlaylistsAdapter(getActivity(), R.layout.situation_item, R.id.rowTextView, playlists);
		ListView listView;
		
		// Falls back to getView when the inflated view reference is missing.
		if (mView == null)
			listView = (ListView) getView().findViewById(R.id.situationsListView);
		else
			listView = (ListView) mView.findViewById(R.id.situationsListView);

		// assign adapter to ListView
		listView.setAdapter(adapter);
	}

	/**
	 * When v is the row, the checkbox is flipped here; when v is the checkbox, the click has
	 * already flipped it. Outside action mode, the click opens the situation through the listener.
	 * Inside the mode, the playlist is added to or removed from selectedItems to match the
	 * checkbox.
	 */
	private void toggleSelection(Playlist playlist, View v, CheckBox checkBoxDelete) {
		if (v != checkBoxDelete)
			checkBoxDelete.setChecked(!checkBoxDelete.isChecked());

		if (actionMode == null) {
			listener.onSituationSelected(playlist);
		} else {
			if (checkBoxDelete.isChecked()) {
				if (selectedItems == null)
					selectedItems = new ArrayList<Playlist>();
				selectedItems.add(playlist);	
				v.setSelected(true);
			} else {
				selectedItems.remove(playlist);
				v.setSelected(false);
			}
		}

		// Delete visibility follows the selection count: checking two rows gives size 2 and shows
		// it, and unchecking both gives 0 and hides it.
		if ((deleteItem != null) && (actionMode != null) && (selectedItems != null)) {
			if (selectedItems.size() > 0) {
				if (!deleteItem.isVisible())
					deleteItem.setVisible(true);
			}
			else {
				if (deleteItem.isVisible())
					deleteItem.setVisible(false);
			}
		}
	}

	/**
	 * Shows a non-cancelable error naming the duplicate; only OK closes it.
	 */
	private void dialogNameExists(String name){
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle(R.string.new_situation_failed);
		builder.setMessage(getString(R.string.new_situation_exists, name));
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Returns null or "" unchanged, otherwise upper-cases the first character: "abc" becomes "Abc"
	 * and "a" becomes "A".
	 */
	private static final String asUpperCaseFirstChar(final String target) {
		return (target == null || target.length() == 0) ? target
				: "" + Character.toUpperCase(target.charAt(0))	+ (target.length() > 1 ? target.substring(1) : "");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Casting here makes a host without the interface fail as soon as it attaches, rather
			// than on the first click.
			listener = (OnSituationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()	+ " must implement OnSituationSelectedListener");
		}

		try {
			listenerTabClicked = (OnTabClickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()	+ " must implement OnTabClickedListener");
		}
	}

	/**
	 * Keeps the edit button so its highlight can be cleared when the mode ends.
	 */
	private class MyActionModeCallback implements ActionMode.Callback {
		private View view;

		public MyActionModeCallback(View view) {
			this.view  = view;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.delete_abar, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the action mode that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean retVal = true;

			switch (item.getItemId()) {
			case R.id.menu_delete: {
				if (selectedItems != null) {
					// Deletes each checked playlist by id. mode.finish() then triggers
					// onDestroyActionMode, which clears the selection and redraws.
					for (Playlist playlist : selectedItems)
						db.deletePlaylist(playlist.getId());
					selectedItems.clear();
				}

				mode.finish();
				((TinnitusActivity)getActivity()).setCurrentActionMode(null);
				displayListView();
				break;
			}
			default:
				// Other items are reported as not handled.
				retVal = false;
				break;
			}

			return retVal;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared before the redraw so getView hides the checkboxes again, and no mark is
			// carried into the next action mode.
			actionMode = null;
			selectedItems = null;
			view.setSelected(false);
			displayListView();
		}
	}

	private class PlaylistsAdapter extends ArrayAdapter<Playlist> {
		public PlaylistsAdapter(Context context, int resource,
				int textViewResourceId, List<Playlist> objects) {
			super(context, resource, textViewResourceId, objects);
			// The adapter refreshes its list whenever its contents change through its own methods.
			setNotifyOnChange(true);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given and inflates a new row only otherwise.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.situation_item, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.rowTextView);
			final Playlist playlist = getItem(position);
			textView.setText(playlist.getName());

			TextView textViewSoundType = (TextView) convertView.findViewById(R.id.textViewSoundType);
			// The alias is the id of the referenced sound playlist; the label and count are filled
			// only when that playlist exists.
			Playlist playlistReferenced = db.getPlaylist(playlist.getAlias());

			if (playlistReferenced != null) {
				//set title of sound Category referenced
				switch(playlist.getAlias().intValue()){

				case 1: 
					textViewSoundType.setText(getString(R.string.soothing_sounds));
					break;
				case 2: 
					textViewSoundType.setText(getString(R.string.bg_sounds));
					break;
				case 3: 
					textViewSoundType.setText(getString(R.string.interesting_sounds));
					break;

				}

				// set the number of elements in the referenced sound category
				TextView textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				// The number of content entries in the referenced playlist, for example 12 sounds
				// shows "12".
				Integer count = db.getPlaylistcontent(playlistReferenced.getId()).size();
				
				textViewCount.setText(""+count);
			}

			final CheckBox checkBoxDelete = (CheckBox) convertView.findViewById(R.id.checkBoxDelete);
			// A recycled row shows the mark of its own playlist, not of the row it showed before.
			checkBoxDelete.setChecked(selectedItems != null && selectedItems.contains(playlist));
			// The checkbox click listener is attached only during action mode; otherwise the box
			// is removed from the layout.
			if (actionMode == null)
				checkBoxDelete.setVisibility(View.GONE);
			else {
				checkBoxDelete.setVisibility(View.VISIBLE);
				checkBoxDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleSelection(playlist, v, checkBoxDelete);
					}
				});
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Indexes the fragment's current list, which is the same list given to this
					// adapter.
					Playlist playlist = playlists.get(position);
					toggleSelection(playlist, v, checkBoxDelete);
				}
			});

			return convertView;
		}
	}
}
