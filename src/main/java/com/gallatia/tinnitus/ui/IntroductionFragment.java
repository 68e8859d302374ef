/*
 * Shows four pictures in order, each with a caption, and moves one step forward when the picture
 * or the next button is tapped. One instance is kept in a static field and tied to the application
 * context, so its cached drawables and strings outlive a single view. loadCache fills that cache,
 * and clearCache drops it so that the next onCreateView loads it again. On the last step the
 * button reads close. A further tap stores the preference that hides the introduction and calls
 * the host's listener, passing whether the fragment's arguments mark it as opened from settings.
 */
package com.gallatia.tinnitus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.SizeAwareImageView;
import com.gallatia.tinnitus.TinnitusGoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps through pictures with a text each. A tap on the picture or on next goes one step on; the
 * last step stores that the introduction was seen and tells the host.
 */
public class IntroductionFragment extends GoogleAnalyticsFragment {

	public interface OnCloseIntrodutionListener {
		public void onCloseIntrodution(boolean fromSetting);
	}

	/**
	 * Both arrays are read with the same index, so they must have the same length. The last index
	 * decides when the button changes to close.
	 */
	private static final int[] STEP_IMAGES = { R.drawable.introduction_1, R.drawable.introduction_2,
			R.drawable.introduction_3, R.drawable.introduction_4 };
	private static final int[] STEP_TEXTS = { R.string.introduction_1, R.string.introduction_2,
			R.string.introduction_3, R.string.introduction_4 };

	private static IntroductionFragment introductionFragment = null;

	/**
	 * Index of the step on screen, from 0 to STEP_IMAGES.length - 1; it is set back to 0 each time
	 * the view is created.
	 */
	public int introductionStep = 0;
	private Context context = null;
	private List<Drawable> images = null;
	private List<String> texts = null;
	private OnCloseIntrodutionListener listener = null;
	private SizeAwareImageView imageView = null;
	private TextView textView = null;
	private Button nextButton = null;

	/**
	 * Reuses the static instance once one exists; createNewInstance always replaces it.
	 */
	public static IntroductionFragment getInstance(Context context) {
		if (introductionFragment == null) {
			createNewInstance(context);
		}
		return introductionFragment;
	}

	public static IntroductionFragment createNewInstance(Context context) {
		introductionFragment = new IntroductionFragment();
		// The application context is stored, so the static instance holds no activity through this
		// field.
		introductionFragment.context = context.getApplicationContext();
		return introductionFragment;
	}

	/**
	 * Loads the pictures and texts of all steps in the language now in force.
	 */
	public void loadCache() {
		// Needs the context stored by createNewInstance. The cache keeps the language it was
		// loaded in until clearCache is called.
		Resources res = context.getResources();
		images = new ArrayList<Drawable>();
		texts = new ArrayList<String>();
		for (int i = 0; i < STEP_IMAGES.length; i++) {
			images.add(res.getDrawable(STEP_IMAGES[i]));
			texts.add(res.getString(STEP_TEXTS[i]));
		}
	}

	public void clearCache() {
		images = null;
		texts = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.introduction, container, false);
		imageView = (SizeAwareImageView) mView.findViewById(R.id.imageViewIntroduction);
		textView = (TextView) mView.findViewById(R.id.textViewIntroduction);
		nextButton = (Button) mView.findViewById(R.id.buttonIntroductionNext);

		View.OnClickListener next = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		};
		imageView.setOnClickListener(next);
		nextButton.setOnClickListener(next);

		// A cache from an earlier view is reused, and it is reloaded only after clearCache.
		if (images == null) {
			loadCache();
		}
		// Every new view starts at the first picture, even if the previous view was left on a
		// later step.
		introductionStep = 0;
		showStep();
		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnCloseIntrodutionListener, or this cast throws
		// ClassCastException when the fragment is attached.
		listener = (OnCloseIntrodutionListener) activity;
	}

	private void showStep() {
		imageView.setImageDrawable(images.get(introductionStep));
		textView.setText(texts.get(introductionStep));
		// With four steps, index 3 gets the close label and indexes 0 to 2 get next.
		nextButton.setText(introductionStep == STEP_IMAGES.length - 1 ? R.string.introduction_close
				: R.string.introduction_next);
	}

	private void nextStep() {
		if (introductionStep == STEP_IMAGES.length - 1) {
			// commit writes synchronously, so the flag is stored before the host is told to close.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putBoolean(Constants.KEY_SHOW_INSTRODUCTION, false).commit();
			Bundle arguments = getArguments();
			// When there are no arguments or no such key, false is passed.
			listener.onCloseIntrodution(arguments != null && arguments.getBoolean(Constants.KEY_FROM_SETTINGS));
		} else {
			introductionStep++;
			showStep();
			// The step is logged after the increment, so moving from step 0 to step 1 sends "intro
			// 1".
			TinnitusGoogleAnalytics.getInstance().eventTracking(getActivity(), "screen", "intro " + introductionStep, "");
		}
	}
}
