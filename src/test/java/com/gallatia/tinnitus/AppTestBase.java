/*
 * Base for the Robolectric tests. Before each test it resets the app's static singletons by
 * reflection, and after each test it closes the shared database helper. Its helpers start
 * TinnitusActivity, move the main looper's clock forward, click views and list rows, and read
 * texts. Time passes only through the idle calls, so each helper that starts UI work idles for a
 * fixed span afterwards. waitPlaying mixes real sleeps with looper idling because the player
 * prepares on another thread.
 */
package com.gallatia.tinnitus;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.gallatia.tinnitus.ui.TinnitusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the real activity as the host does and drives it as a user would. The app keeps its
 * objects in static fields; they are cleared before each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<TinnitusActivity> controller;
	protected TinnitusActivity activity;

	@Before
	public void clearStatics() throws Exception {
		clear(DBHelper.class, "dbHelper");
		// Setting these fields to null makes the next getInstance call build fresh objects, as in
		// a new process.
		clear(GallatiaPlayer.class, "mGallatiaPlayer", "mediaPlayer", "context", "db", "soundIDisPlaying");
		clear(SoundManager.class, "soundManager");
		clear(TinnitusGoogleAnalytics.class, "instance");
		clear(com.gallatia.tinnitus.ui.PlaySoundFragment.class, "playSoundFragment", "soundIDpausedAt");
		set(com.gallatia.tinnitus.ui.PlaySoundFragment.class, "timerIsPaused", false);
		set(com.gallatia.tinnitus.ui.PlaySoundFragment.class, "millisUntilFinished", (long) Constants.NOT_SET);
		clear(com.gallatia.tinnitus.ui.PrivacyFragment.class, "privacyFragment");
		clear(com.gallatia.tinnitus.ui.IntroductionFragment.class, "introductionFragment");
		// Every data source reports a 3000 ms duration and no preparation delay. PlayerTest's
		// "0:03" and its timings depend on these values.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void closeDb() throws Exception {
		Field field = DBHelper.class.getDeclaredField("dbHelper");
		field.setAccessible(true);
		// The helper is closed only if the test created it.
		if (field.get(null) != null) {
			((DBHelper) field.get(null)).close();
		}
	}

	private static void clear(Class<?> type, String... names) throws Exception {
		for (String name : names) {
			set(type, name, null);
		}
	}

	/**
	 * Works only for static fields, since the target object passed is null.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	protected void back() {
		activity.onBackPressed();
		idle(500);
	}

	protected static DBHelper openDb() {
		DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		db.open();
		return db;
	}

	/** Adds a situation linked to the given sound type, as the app stores one; returns its id. */
	protected static Long addSituation(DBHelper db, String name, long soundType) {
		// Passing NOT_SET as the id leaves it to the database. The new id is then looked up by
		// name, so the name should be unique.
		db.addPlayList(new Playlist((long) Constants.NOT_SET, name, Playlist.PlaylistType.SITUATION,
				Playlist.RepeatMode.NOT_SET, Playlist.AutoShutOff.NOT_SET, soundType));
		return db.getPlaylist(name).getId();
	}

	protected static Long soundId(String name) {
		// A null context works only after openDb or the app start has created the singleton.
		return DBHelper.getInstance(null).getSound(name).getId();
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	protected static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app as a user who has seen the introduction and accepted privacy. */
	protected void startAccepted() {
		// The keys are written by their literal names, which must match the ones the app reads.
		preferences().edit().putBoolean("KEY_Accept_Privacy", true).putBoolean("KEY_ShowIntroduction", false).commit();
		start();
	}

	protected void start() {
		controller = Robolectric.buildActivity(TinnitusActivity.class).setup();
		activity = controller.get();
		// 2100 ms of looper time lets the splash end and the first screen appear.
		idle(2100);
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The player prepares on a thread of its own; this waits until the new sound plays. */
	protected static void waitPlaying() throws InterruptedException {
		GallatiaPlayer player = GallatiaPlayer.getInstance(null);
		// Tries up to 250 times with 20 ms between tries, about 5 s. Each try idles the main
		// looper so that callbacks posted from the player's thread can run.
		for (int i = 0; i < 250 && !(player.isPlaying() && player.isPrepared()); i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		idle(500);
	}

	/** Clicks the list row whose text view shows the given text. */
	protected void clickRow(int listId, String text) {
		ListView list = view(listId);
		// A ListView creates row views only when it is laid out. Only rows that fit into 480 by
		// 2000 pixels exist as children and can be clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.rowTextView)).getText().toString())) {
				list.getChildAt(i).performClick();
				idle(500);
				return;
			}
		}
		// Fails the test when no laid-out row shows the text.
		throw new AssertionError("no row " + text);
	}

	/** The row views of a list, laid out. */
	protected View row(int listId, int position) {
		ListView list = view(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// The position counts the children that were laid out, from the top of the unscrolled
		// list.
		return list.getChildAt(position);
	}

	protected String barTitle() {
		View bar = activity.getSupportActionBar().getCustomView();
		// Titled screens use a TextView as the custom view. The main screen shows a logo instead,
		// and that gives "".
		return bar instanceof TextView ? ((TextView) bar).getText().toString() : "";
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the view tree depth first and stops at the first TextView whose text matches
	 * exactly.
	 */
	protected static boolean texts(View view, String wanted) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(wanted)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (texts(((ViewGroup) view).getChildAt(i), wanted)) {
					return true;
				}
			}
		}
		return false;
	}
}
