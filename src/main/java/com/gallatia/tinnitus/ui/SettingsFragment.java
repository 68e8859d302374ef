/*
 * Builds the settings screen and hands its choices to the host activity. onCreateView binds one
 * click handler to each row: usage statistics, instructions, language and reset. onAttach stores
 * the host as three callback listeners and throws unless it implements all of them, so the
 * handlers call them directly. The reset row opens a confirmation dialog. On confirm, it clears
 * introduction and last-playlist preferences and withdraws privacy consent. It then stops
 * playback, resets the database, starts a new statistics period, empties the back stack and asks
 * the host to show the introduction.
 */
package com.gallatia.tinnitus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallatia.tinnitus.DBHelper;
import com.gallatia.tinnitus.GallatiaPlayer;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.TinnitusGoogleAnalytics;

public class SettingsFragment extends GoogleAnalyticsFragment {

    /**
     * Called on the host when the usage statistics row is tapped; the fragment itself shows
     * nothing.
     */
    public interface OnClickedStatisiticsListener {
        public void onClickedStatistics();
    }

    public interface OnClickedIntroductionListener {
        public void onClickedIntroduction();
    }

    public interface OnClickedLanguageListener {
        public void onClickedLanguage();
    }

    private View mView;
    private OnClickedStatisiticsListener listener = null;
    private OnClickedIntroductionListener introductionListener = null;
    private OnClickedLanguageListener languageListener = null;
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private static final String NEWLINE = "\r\n";

    private static final String SPACING = "\t\t\t| ";

    /**
     * Read in onCreateView before the reset handler is attached; the dialog's confirm handler uses
     * this same instance for every preference edit.
     */
    private SharedPreferences preferences = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.settings, container, false);

        // The analytics singleton places its survey button into the freshly inflated view, so this
        // must run after inflation and before the view is returned.
        TinnitusGoogleAnalytics.getInstance().addSurveyButton(inflater, mView);

        // handle clicks on different layouts of settings/more view

        // app usage statistics
        View viewUsageStatistics = mView.findViewById(R.id.layoutUsageStatstics);
        viewUsageStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Non-null while attached, because onAttach throws before any view exists if the
                // host lacks this interface.
                listener.onClickedStatistics();

            }
        });

        // app help
        View viewInformation = mView.findViewById(R.id.layoutInstructions);
        viewInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Show Instructions...");

                // The same order, creating the introduction instance before firing the host
                // callback, is used by the reset flow below.
                IntroductionFragment.createNewInstance(getActivity());

                introductionListener.onClickedIntroduction();
            }
        });
        
        
        // app language
        View viewLanguages = mView.findViewById(R.id.layoutLanguage);
        viewLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Change Language");

                languageListener.onClickedLanguage();
            }
        });
        
        // reset app
        preferences = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
        View viewReset = mView.findViewById(R.id.layoutReset);
        viewReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// The dialog is cancelable, so back or an outside tap closes it like the neutral
            	// button: nothing is reset unless the positive button is pressed.
            	AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
    			builder.setMessage(R.string.really_reset_title);
    			builder.setCancelable(true);
    			builder.setNeutralButton(R.string.really_reset_cancel, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int id) {
    				}
    			});
    			builder.setPositiveButton(R.string.really_reset_ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int id) {
    					// Set setting, to show Introduction
    			        preferences.edit().remove("KEY_ShowIntroduction").commit();
    			        // Each edit is committed on its own and synchronously, so each change is
    			        // on disk before the database reset and the back-stack clearing that
    			        // follow.
    			        preferences.edit().remove("Key_Last_used_Playlist").commit();
    			        
    			        // set privacy agreement to false
    			        preferences.edit().putBoolean("KEY_Accept_Privacy", false).commit();
                        
    			        IntroductionFragment.createNewInstance(getActivity());
    			        
    			       
    			        // The player is stopped only when it reports that it is playing; the
    			        // database reset below runs either way.
    			        if(GallatiaPlayer.getInstance(getSherlockActivity()).isPlaying())
    			        {
    			        	GallatiaPlayer.getInstance(getSherlockActivity()).stopSound();
    			        }
    			        
    			        // reset the database and the statistics start time
                        DBHelper.getInstance(getSherlockActivity()).resetDatabase();

                        // Marks the start of a new statistics period; toMillis(true) lets Time
                        // work out daylight saving itself rather than trusting its isDst field.
                        Time now = new Time(Time.getCurrentTimezone());
                        now.setToNow();

                        preferences.edit().putLong("Key_Statistics_Starttime", now.toMillis(true)).commit();

    					// clear the fragment back stack
                        FragmentManager fragManager = getFragmentManager();
                        // The count is read once and one pop is queued per entry; with 3 entries,
                        // i runs 3, 2, 1, giving three pops and an empty stack.
                        int backStackCount = fragManager.getBackStackEntryCount();
                        for(int i = backStackCount; i >= 1; i--) {
    						fragManager.popBackStack();
    					}
    					// Runs last, after preferences, database and back stack are all reset, so
    					// the host starts the introduction from a fresh state.
    					introductionListener.onClickedIntroduction();
    				}
    			});
    			AlertDialog dialog = builder.create();
    			dialog.show();
            }
        });        


        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The checks run in order and stop at the first missing interface; a host that lacks the
        // statistics listener throws before the other two are tried.
        super.onAttach(activity);

        // This makes sure that the App Settings Activity has implemented the callback interface
        // If not, it throws an exception
        if (activity instanceof OnClickedStatisiticsListener) {
            listener = (OnClickedStatisiticsListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClickedStatisiticsListener");
        }

        // This makes sure that the App Settings Activity has implemented the callback interface
        // If not, it throws an exception
        if (activity instanceof OnClickedIntroductionListener) {
            introductionListener = (OnClickedIntroductionListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClickedIntroductionListener");
        }

        // This makes sure that the App Settings Activity has implemented the callback interface
        // If not, it throws an exception
        if (activity instanceof OnClickedLanguageListener) {
            languageListener = (OnClickedLanguageListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClickedLanguageListener");
        }
    }
}
