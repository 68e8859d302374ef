/*
 * Hosts the app's screens as fragments swapped into one container and routes each fragment
 * callback to the next screen. onCreate shows a splash and posts two handler steps: a background
 * cache load after 200 ms and the splash close after 2000 ms. Closing the splash opens the
 * database, registers with the shared player, and shows either the introduction or the main tabs.
 * showFragment is the common path: it decides whether the now-playing button may appear, stores
 * the title in the fragment's arguments, and pushes a back-stack entry named title plus "View".
 * onBackPressed reads that name to restore the title, while the player's prepare and completion
 * callbacks toggle the now-playing menu item.
 */
package com.gallatia.tinnitus.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.GallatiaPlayer;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.RatedSoundsAdapter;
import com.gallatia.tinnitus.Sound;
import com.gallatia.tinnitus.SoundManager;
import com.gallatia.tinnitus.TinnitusGoogleAnalytics;

/**
 * Main activity. All fragments are placed in this Activity.
 * 
 * Reacts on different user actions to show those GUI elements.
 *
 */
public class TinnitusActivity extends SherlockFragmentActivity implements
	RatedSoundsAdapter.OnSoundSelectedListener,
	SituationsFragment.OnSituationSelectedListener,
	SettingsFragment.OnClickedStatisiticsListener,
	SoundTypesFragment.OnSoundTypeSelectedListener,
	SoundTypeFragment.OnSelectSoundFromLibsListener,
	SettingsFragment.OnClickedIntroductionListener,
	SettingsFragment.OnClickedLanguageListener,
	IntroductionFragment.OnCloseIntrodutionListener,
	SelectLanguageFragment.OnLanguageSelectedListener,
	StatisticsFragment.OnStatisticsTypeSelectedListener,
	StatisticsDetailsFragment.OnStatisticsPlaylistSelectedListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener,
	SelectSoundFragement.OnSoundFinishedListener,
	SituationsFragment.OnTabClickedListener,
	SoundTypesFragment.OnTabClickedListener,
	SelectSoundFragement.OnSoundSelectedListener {
	// All kind of constants.
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	private static final String STATE_TABS_VISIBILITY = "navigation_tabs_visibility";

	static final String TAG_BASE_VIEW = "BaseView";
	static final String TAG = TinnitusActivity.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance. showFragment sets it to false for the two library
	 * selection screens and to true for all others, and onPrepared reads it before showing the
	 * now-playing item.
	 */
	private static boolean showNowPlayingButton = false;
	
	/**
	 * Null until onCreateOptionsMenu inflates the menu, so code that can run earlier checks it for
	 * null.
	 */
	public MenuItem menuItemSettings = null;
	/**
	 * The now-playing action: shown by onPrepared and onBackPressed when a sound plays off its
	 * screen, and hidden by completion, sound selection and onSoundFinished.
	 */
	private MenuItem menuItemPlaying = null;

	/**
	 * Stays null until closeSplashScreen fetches the shared player.
	 */
	private GallatiaPlayer gallatiaPlayer = null;
	/**
	 * Set in closeSplashScreen. onResume uses it to decide whether to repost the close step, and
	 * onBackPressed ignores back presses until it is true.
	 */
	private boolean isSplashGone = false;

	/**
	 * Opened in closeSplashScreen and used afterwards to look up sounds and playlists.
	 */
	private DBHelper db = null;

	public SharedPreferences preferences = null;

	// Need handler for callbacks to the UI thread (splash screen)
	private Handler handler = new Handler();
	private TextView textViewActionBarTitle = null;

	/**
	 * Set by fragments through the setter; onTabClicked finishes and clears it before switching
	 * tabs.
	 */
	private ActionMode currentActionMode;
	
	/**
	 * Opens PrivacyFragment/
	 */
	protected void privacy() {
		// The single-space title also becomes the back-stack name, giving the entry " View".
		SherlockFragment frag = PrivacyFragment.getInstance();
		showFragment(frag, "");
		setActionBarTitle(" ", true);		
	}

	/**
	 * Has the View-argument shape of a click handler bound from a layout. An empty name gives the
	 * back-stack entry the name "View", which onBackPressed treats as the main page.
	 */
	public void surveyButton(View view) {
		
		SherlockFragment frag = new SurveyFragment();
		showFragment(frag, "");
		setActionBarTitle("", true);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with reportActivityStop in onStop so analytics sees each visible period.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	protected void onStop() {

		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	public ActionMode getCurrentActionMode() {
		return currentActionMode;
	}
	public void setCurrentActionMode(ActionMode currentActionMode) {
		this.currentActionMode = currentActionMode;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it affects the views created afterwards.
		setTheme(R.style.AppTheme);

		// Hidden while the splash shows; initActionBar or onCloseIntrodution shows it again.
		getSupportActionBar().hide();
		super.onCreate(savedInstanceState);
		// Sets application view. This is the only view defined in XML. All other views are
		// fragments
		setContentView(R.layout.activity_tinitus);

		FrameLayout viewMain = (FrameLayout) findViewById(R.id.container);
		// White while the splash shows. closeSplashScreen switches the container to dark gray.
		viewMain.setBackgroundColor(Color.WHITE);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Until privacy is accepted, the introduction flag is forced back to true. This sends each
		// such launch down the introduction path in showIntroductionOrMainPage and
		// initInBackground.
		if(!preferences.getBoolean("KEY_Accept_Privacy", false)){
			preferences.edit().putBoolean("KEY_ShowIntroduction", true).commit();	
		}


		// Starting background tasks
		handler.postDelayed(taskStartBackgroundTasks, 200);
		// Delayed closing of splash scree
		handler.postDelayed(taskCloseSplashScreen, 2000);
		
		// set language
		String languageCode = preferences.getString("KEY_Language_Code", "");
		// The empty default means no language was chosen, so the system locale stays unless a code
		// was saved.
		if(languageCode.length() > 0) {
			SelectLanguageFragment.setLanguage(getApplicationContext(), languageCode);
		}

		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause removed the splash step, so it is posted again while the splash still shows.
		if (!isSplashGone) {
			// Removing first keeps exactly one close step queued. For example, after onCreate
			// posts it, this onResume replaces it with a fresh 2000 ms delay instead of adding a
			// second.
			handler.removeCallbacks(taskCloseSplashScreen);
			handler.postDelayed(taskCloseSplashScreen, 2000);
		}
	}

	@Override
	protected void onDestroy() {
		// The shared player outlives this activity and must not call it any more.
		if (gallatiaPlayer != null) {
			gallatiaPlayer.removeCompletionListener(this);
			gallatiaPlayer.removePreperationListener(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Both pending splash steps are cancelled so neither runs while the activity is paused.
		handler.removeCallbacks(taskStartBackgroundTasks);
		handler.removeCallbacks(taskCloseSplashScreen);
		TinnitusGoogleAnalytics.getInstance().deleteLastAction();
		super.onPause();
	}

	/**
	 * With showMainFragment set, it loads the sound types tab and switches the title to the logo.
	 * Otherwise it only resets the navigation mode, shows the settings item and shows the bar.
	 */
	public void initActionBar(boolean showMainFragment){		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		actionBar.newTab();
		LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);

		if(menuItemSettings != null) {
			menuItemSettings.setVisible(true);
		}

		if (showMainFragment) {
			onTabClicked(R.id.tglBtnSoundTypes);
			setActionBarTitle("", true);
		}

		actionBar.show();

	}

	private void closeSplashScreen() {
		// Runs before isSplashGone is set and before the player is fetched, so the first screen is
		// committed while both are still in their initial state.
		showIntroductionOrMainPage();

		isSplashGone = true;
		db = DBHelper.getInstance(this);
		db.open();
		// Registered here as completion and prepare listener; onDestroy removes both
		// registrations.
		gallatiaPlayer = GallatiaPlayer.getInstance(this);
		gallatiaPlayer.addCompletionListener(this);
		gallatiaPlayer.addPreperationListener(this);

		// Store starttime for usage statistics
		if(!preferences.contains("Key_Statistics_Starttime") ){          
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			preferences.edit().putLong("Key_Statistics_Starttime", now.toMillis(true)).commit();
		}

		// Runs the transaction committed above synchronously, so the first screen is attached
		// before the splash image is hidden.
		getSupportFragmentManager().executePendingTransactions();

		FrameLayout viewMain = (FrameLayout) findViewById(R.id.container);
		viewMain.setBackgroundColor(getResources().getColor(R.color.tinitus_background_dark_gray));

		ImageView splashImage = (ImageView) findViewById(R.id.imgViewSplash);
		splashImage.setVisibility(View.GONE);
	}

	/**
	 * This method is started delayed and loads some cache objects in the background
	 */
	private void initInBackground() {
		// load Cache
		if (preferences.getBoolean("KEY_ShowIntroduction", true)) {
			IntroductionFragment.getInstance(this).loadCache();
		}

		// The sound list is fetched off the UI thread, and the returned value is discarded.
		AsyncTask<Void, Void, Void> taskGetSounds = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				SoundManager soundManager = SoundManager.getInstance();
				soundManager.getSoundsCached();
				return null;
			}
		};
		taskGetSounds.execute();

	}

	/**
	 * Both steps are kept as fields so the same Runnable instances can be removed from the handler
	 * in onPause and onResume.
	 */
	private Runnable taskStartBackgroundTasks = new Runnable() {
		@Override
		public void run() {
			initInBackground();
		}
	};

	private Runnable taskCloseSplashScreen = new Runnable() {
		@Override
		public void run() {
			closeSplashScreen();
		}
	};

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are kept so other callbacks can toggle their visibility later.
		getSupportMenuInflater().inflate(R.menu.activity_tinitus, menu);

		menuItemSettings = menu.findItem(R.id.menu_settings);

		menuItemPlaying = menu.findItem(R.id.menu_playing);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SherlockFragment frag;
		switch(item.getItemId()) {
		case R.id.menu_playing:

			// PlaySoundFragment is a shared instance. If it is already on screen, tapping the item
			// only hides the item.
			frag = PlaySoundFragment.getInstance();
			if(frag.isVisible()) {
				menuItemPlaying.setVisible(false);
			} else {

				Long curSoundID = gallatiaPlayer.getSoundIDisPlaying();
				// The screen opens only when the player is playing, reports a sound ID, and the
				// database still has that sound; in all cases the item is then hidden.
				if(	gallatiaPlayer.isPlaying() &&
						curSoundID != null && db.getSound(curSoundID) != null) {

					// Existing arguments of the shared instance are reused, and only KEY_SoundID
					// is overwritten.
					Bundle bundle = frag.getArguments();
					if(bundle == null) {
						bundle = new Bundle();
					}


					bundle.putLong("KEY_SoundID", curSoundID);

					frag.setArguments(bundle);

					showFragment(frag, db.getSound(curSoundID).getName());

				}
				menuItemPlaying.setVisible(false);
			}

			break;
		case R.id.menu_settings:
			// The item is hidden while settings are open; onBackPressed shows it again when
			// returning to the settings title.
			menuItemSettings = item;
			menuItemSettings.setVisible(false);
			showSettings();
			break;
		}

		return true;
	}

	public void showFragment(SherlockFragment fragment, int resourceID) {
		showFragment(fragment, this.getString(resourceID));	
	}

	public void showFragment(SherlockFragment fragment, String fragmentName) {
		// Compared case-insensitively with both library titles; only those two screens suppress
		// the now-playing button.
		if (fragmentName.equalsIgnoreCase(getString(R.string.select_itunes_lib_title))
				|| fragmentName.equalsIgnoreCase(getString(R.string.select_gallatia_lib_title))) {
			showNowPlayingButton = false;
		} else {
			showNowPlayingButton = true;
		}
				
		ActionBar aBar = getSupportActionBar();
		aBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		aBar.setDisplayHomeAsUpEnabled(false);
		aBar.setHomeButtonEnabled(false);

		if(menuItemSettings != null) {
			menuItemSettings.setVisible(false);
		}


		// A fragment can ask for a hidden action bar through its arguments, as the introduction
		// does.
		if(fragment.getArguments()!= null &&  
				fragment.getArguments().getBoolean("KEY_Hidden_ActionBar", false)){
			aBar.hide();
		}


		// The title is stored only when the fragment has no arguments yet. For example,
		// onSoundTypeSelected sets a bundle before calling, so that bundle never gets
		// KEY_FragmentTitle.
		Bundle bundle = fragment.getArguments();
		if (bundle == null) {
			bundle = new Bundle();
			bundle.putString("KEY_FragmentTitle", fragmentName);
			fragment.setArguments(bundle);
		}

		// putting the fragment in the container
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

		// The introduction is swapped in without the slide animation; all other screens slide.
		if (!this.getString(R.string.introduction).equalsIgnoreCase(fragmentName)) {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		// Tag and back-stack name are both the title plus "View", e.g. "Settings" becomes
		// "SettingsView". onBackPressed strips the last "View" to recover the title.
		ft.replace(R.id.container, fragment, fragmentName + "View").addToBackStack(fragmentName + "View").commit();


		setActionBarTitle(fragmentName, false);

	}

	@Override
	public void onSoundTypeSelected(String soundTypeName, Long soundTypeID) {
		SherlockFragment fragment = new SoundTypeFragment();
		Bundle bundle = fragment.getArguments();
		if(bundle == null) {
			bundle = new Bundle();
		}
		bundle.putLong("KEY_SoundTypeID", soundTypeID);
		fragment.setArguments(bundle);
		showFragment(fragment, soundTypeName);

	}

	@Override
	public void onSoundSelected(Sound sound, Long soundTypeID) {

		// Change auto shut off and repeat mode, if situation are different
		Long lastUsedSoundType = preferences.getLong("Key_Last_used_Playlist", Constants.NOT_SET.intValue());
		
		// Only when a different type was used before is that type's playlist reset to NOT_SET auto
		// shut off and repeat mode.
		if(lastUsedSoundType.longValue() != Constants.NOT_SET.intValue() && !lastUsedSoundType.equals(soundTypeID)) {  
			Playlist lastPlaylist = db.getPlaylist(lastUsedSoundType);
			if(lastPlaylist != null) {
				lastPlaylist.setAutoShutOff(Playlist.AutoShutOff.NOT_SET);
				lastPlaylist.setRepeatMode(Playlist.RepeatMode.NOT_SET);
			}
		}

		
		// Reuses the shared play screen. Its existing bundle keeps other keys, and the sound and
		// type IDs are overwritten.
		SherlockFragment fragment = PlaySoundFragment.getInstance();
		
		Bundle bundle = fragment.getArguments();
		if(bundle == null) {
			bundle = new Bundle();
		}
		bundle.putLong("KEY_SoundID", sound.getId());
		bundle.putLong("KEY_SoundTypeID", soundTypeID);
		
		fragment.setArguments(bundle);
		showFragment(fragment, sound.getName());

		// Recorded after navigation so the next selection compares against this type.
		preferences.edit().putLong("Key_Last_used_Playlist", soundTypeID).commit();
		
		// disable now playing option
		menuItemPlaying.setVisible(false);
	}

	@Override
	public void onSituationSelected(Playlist playlist) {
		String mTitle = playlist.getName();

		// Creating new fragment
		SherlockFragment fragment = new SituationFragment();
		Bundle arguments;
		if (fragment.getArguments() != null) {
			arguments = fragment.getArguments();
		} else {
			arguments = new Bundle();
		}
		arguments.putLong("KEY_PlaylistID", playlist.getId());

		fragment.setArguments(arguments);

		showFragment(fragment, mTitle);

	}

	@Override
	public void onClickedStatistics() {
		showFragment(new StatisticsFragment(), R.string.statistics_title);
	}


	public void showSettings() {
		showFragment(new SettingsFragment(), R.string.settings);
	}

	public void showStatistics() {
		showFragment(new StatisticsFragment(), R.string.statistics_title);
	}

	@Override
	public void onSelectSoundFromLibs(boolean isGallatiaLib, String soundTypeName, Long soundTypeID) {
		Bundle bundle = new Bundle();
		SherlockFragment fragment;
		int fragmentName;
		if(isGallatiaLib) {
			fragment = new SelectSoundFragement();
			fragmentName = R.string.select_gallatia_lib_title;
		} else {
			fragment = new SelectSoundFragement();
			fragmentName = R.string.select_itunes_lib_title;
		}

		bundle.putString("KEY_SoundTypeName", soundTypeName);
		bundle.putLong("KEY_SoundTypeID", soundTypeID);
		bundle.putBoolean("KEY_isGallatia", isGallatiaLib);
		fragment.setArguments(bundle);

		showFragment(fragment, fragmentName);

	}

	@Override
	public void onClickedLanguage() {
		showFragment(new SelectLanguageFragment(), R.string.change_language);
	}

	@Override
	public void onClickedIntroduction() {
		// The introduction is a shared instance, so arguments are added only if it has none. If
		// showIntroductionOrMainPage created its bundle first, that bundle has no
		// Key_From_Settings and this call adds none.
		SherlockFragment fragment = IntroductionFragment.getInstance(this);
		Bundle bundle = fragment.getArguments();
		if (bundle == null) {
			bundle = new Bundle();
			bundle.putBoolean("Key_From_Settings", true);
			bundle.putBoolean("KEY_Hidden_ActionBar", true);
			fragment.setArguments(bundle);
		}

		showFragment(fragment, R.string.introduction);

		// gallatiaPlayer is used directly here, which relies on closeSplashScreen having run.
		if(!gallatiaPlayer.isPlaying()) {
			menuItemPlaying.setVisible(false);
		}

	}

	@Override
	public void onStatisticsTypeSelected(Playlist.PlaylistType playListType) {
		SherlockFragment fragment = new StatisticsDetailsFragment();

		Bundle bundle = fragment.getArguments();
		if(bundle == null) {
			bundle = new Bundle();
		}

		// The enum travels as its ordinal, so the receiving fragment must map it back using the
		// same constant order.
		bundle.putInt("KEY_PlaylistType", playListType.ordinal());		
		fragment.setArguments(bundle);

		showFragment(fragment, R.string.statistics_title);
	}

	@Override
	public void onStatisticsPlaylistSelected(Long playlistID) {
		SherlockFragment fragment = new StatisticsPlaylistFragment();
		Bundle bundle = fragment.getArguments();

		if(bundle == null) {
			bundle = new Bundle();
		}
		bundle.putLong("KEY_PlaylistID", playlistID);

		fragment.setArguments(bundle);
		showFragment(fragment,R.string.statistics_title);
	}

	public void showIntroductionOrMainPage() {
		System.out.println("showIntroductionOrMainPage");
		// The default true means a fresh install with no preference saved shows the introduction.
		if (preferences.getBoolean("KEY_ShowIntroduction", true)) {
			getSupportActionBar().hide();
			SherlockFragment fragment = IntroductionFragment.getInstance(this);
			Bundle bundle = fragment.getArguments();
			if (bundle == null) {
				bundle = new Bundle();
				bundle.putBoolean("KEY_Hidden_ActionBar", true);
				fragment.setArguments(bundle);
			}
			showFragment(fragment, R.string.introduction);
		} else {
			initActionBar(true);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(menuItemPlaying != null) {			
			// Shown only when the play screen is not visible and the last showFragment call was
			// not a library selection screen.
			if(!PlaySoundFragment.getInstance().isVisible() && showNowPlayingButton) {
				menuItemPlaying.setVisible(true);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		menuItemPlaying.setVisible(false);		
	}

	@Override
	public void onBackPressed() {
		// Read before super.onBackPressed pops anything, so it reflects the screen the user
		// pressed back on.
		boolean fromIntroduction = IntroductionFragment.getInstance(this).isVisible();
		// Back presses do nothing at all until privacy is accepted, the introduction is done and
		// the splash is gone.
		if(preferences.getBoolean("KEY_Accept_Privacy", false) && !(preferences.getBoolean("KEY_ShowIntroduction", true)) && isSplashGone){
			TinnitusGoogleAnalytics.getInstance().googleTracking = false;
			// Pops the top back-stack entry, or finishes the activity when the stack is already
			// empty.
			super.onBackPressed();
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager.getBackStackEntryCount() > 0) {
				// Name of the entry that is now on top after the pop.
				String fragmentName = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1).getName();
				

				// contains is used because entry names end in "View", e.g. "SettingsView".
				if (fragmentName.contains(getString(R.string.settings))) {

					initActionBar(false);
					setActionBarTitle(getString(R.string.settings), false);
					TinnitusGoogleAnalytics.getInstance().sendLastScreen(this);
				}
				else if(fragmentName.contains(getString(R.string.introduction)) 
						|| TinnitusGoogleAnalytics.getInstance().lastAction == "privacy"		){
					// Calls itself to pop once more, so introduction and privacy entries are
					// passed over rather than shown again.
					onBackPressed();
				}
				else {
					// "View" alone comes from an empty title, which is the main page, so the logo
					// and settings item return.
					if(fragmentName.equals("View")) {
						setActionBarTitle("",true);
						menuItemSettings.setVisible(true);
						TinnitusGoogleAnalytics.getInstance().sendLastScreen(this);
					} else {
						// For example, "OverviewView" has its last "View" at index 8, so the title
						// becomes "Overview".
						int startLastViewWord = fragmentName.lastIndexOf("View"); 
						setActionBarTitle(fragmentName.substring(0, startLastViewWord),false);
						TinnitusGoogleAnalytics.getInstance().sendLastScreen(this);
					}
				}

			} else {
				
				// With the back stack empty, the back press above closes the app; pressing back
				// again once it is finishing would change nothing and never end.
				if(!fromIntroduction) {
					if(!(TinnitusGoogleAnalytics.getInstance().lastAction == "privacy")) {
						if(getSupportActionBar().getTitle().toString().equals("View")) {

						}
					} else if (!isFinishing()) {
						onBackPressed();
					}
					
				} else if (!isFinishing()) {
					onBackPressed();
				}
				
				// With no entries left, the main page's logo title and settings item are restored.
				setActionBarTitle("", true);
				menuItemSettings.setVisible(true);
				// Tracking was switched off at the start of handling and is switched back on only
				// on this branch.
				TinnitusGoogleAnalytics.getInstance().googleTracking = true;
			}
			// Prevents showing now playing button when playing media and in situation or gallatia lib 
			if(gallatiaPlayer != null && ! PlaySoundFragment.getInstance().isVisible() 
					&& gallatiaPlayer.isPlaying()) {			
				// Shown whenever the player is playing and its own screen is not visible;
				// otherwise it is hidden.
				menuItemPlaying.setVisible(true);
			} else {
				menuItemPlaying.setVisible(false);
			}
		}


	}

	@Override
	public void onSoundFinished() {
		menuItemPlaying.setVisible(false);
	}

	public void setActionBarTitle(String title, boolean showLogo) {
		// Each call inflates a fresh title view; the local TextView shadows the field of the same
		// name.
		LayoutInflater inflator = LayoutInflater.from(this);
		View customNav = inflator.inflate(R.layout.actionbar_title, null);
		TextView textViewActionBarTitle = (TextView) customNav.findViewById(R.id.action_custom_title);	
		textViewActionBarTitle.setTextColor(Color.WHITE);
		textViewActionBarTitle.setText(title);

		
	    ActionBar actionBar = getSupportActionBar();
		if(showLogo) {
			// With showLogo, the custom view is the logo alone, and the title text built above is
			// not attached.
			ImageView customLogo = (ImageView) inflator.inflate(R.layout.actionbar_custom_logo, null)
					.findViewById(R.id.action_custom_logo);

			Log.d(TAG, "Logo padding: left - "+customLogo.getPaddingLeft() + ", right - "+customLogo.getPaddingRight()
					+ ", top - "+customLogo.getPaddingTop()
					+ ", bottom - "+customLogo.getPaddingBottom());
			
			actionBar.setCustomView(customLogo);

		} else {
			Log.d(TAG, "Text padding: left - "+textViewActionBarTitle.getPaddingLeft() + ", right - "+textViewActionBarTitle.getPaddingRight()
					+ ", top - "+textViewActionBarTitle.getPaddingTop()
					+ ", bottom - "+textViewActionBarTitle.getPaddingBottom());
			
			actionBar.setCustomView(textViewActionBarTitle);
		}

		// The built-in title is cleared so only the custom view appears next to the home area.
		actionBar.setTitle("");
		actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | 
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.tinitus_background_black_light));

		
			actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.tinitus_background_black_light));
			// HONEYCOMB_MR2 is API 13, so API 14 and later get the light gray stacked bar and
			// older versions get the dark one.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.tinitus_background_light_gray));
			} else {
			actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.tinitus_background_black_light));
			}
	}

	@Override
	public void onTabClicked(int tabResourceId) {
		// An open action mode is finished so its contextual bar does not stay on the new tab.
		if(currentActionMode != null) {
			currentActionMode.finish();
			setCurrentActionMode(null);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		SherlockFragment fragment = null;
		switch (tabResourceId) {
		case R.id.tglBtnSoundTypes:
			fragment = new SoundTypesFragment();
			break;
		case R.id.tglBtnSituations:
			fragment = new SituationsFragment();
			break;
		}

		if (fragment != null) {
			// Tabs replace the container without addToBackStack, so switching tabs adds no entry.
			// An unknown ID leaves the container unchanged.
			fragmentTransaction.replace(R.id.container, fragment).commit();
		}		
	}

	@Override
	public void onLanguageSelected(String language, String languageCode) {
		// Pops the language screen at once to return to settings, then restores the settings
		// title.
		getSupportFragmentManager().popBackStackImmediate();
		
		setActionBarTitle(getString(R.string.settings), false);
	}

	@Override
	public void onCloseIntrodution(boolean fromSetting) {
		// Until privacy is accepted, closing the introduction leads to the privacy screen instead
		// of the main page.
		if(!preferences.getBoolean("KEY_Accept_Privacy", false)) {
			
			privacy();

		} else {

			// The stack is popped twice, before and after the action bar is restored; a pop on an
			// empty stack leaves it unchanged.
			getSupportFragmentManager().popBackStackImmediate();
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			setActionBarTitle("", true);
			getSupportActionBar().show();
			if(menuItemSettings != null) {
				if(! menuItemSettings.isVisible()) {
					menuItemSettings.setVisible(true);
				}
			}
			getSupportFragmentManager().popBackStackImmediate();
			initActionBar(true);
		}
		
	}

	@Override
	public void onSoundSelected(Long soundTypeId) {
		// The title comes from the playlist with this ID, and the pop then returns from the
		// selection screen.
		setActionBarTitle(db.getPlaylist(soundTypeId).getName(),false);
		getSupportFragmentManager().popBackStackImmediate();
	
	}


}
