/*
 * Reports a screen-view analytics event each time a fragment subclass resumes, and adjusts the
 * shared activity's action bar and Settings menu item for a few screens. The runtime subclass's
 * simple name drives everything: it looks up a base action in a lazily built name table, then
 * selects per-subclass branches that refine the action or fill in a label from that subclass's
 * fields. Each resume ends in exactly one "screen" event holding that action and label.
 */
package com.gallatia.tinnitus.ui;

import com.actionbarsherlock.app.SherlockFragment;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.TinnitusGoogleAnalytics;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsFragment extends SherlockFragment
{
    /** Analytics screen names by fragment class name.
     */
    Map<String, String> map = null;

    /**
     * Builds the table on the first call and reuses it after that; names missing from the table
     * yield null, so such a subclass reports a null action unless a branch below replaces it.
     */
    String getScreenName(String screeName)
    {
        if (map == null)
        {
            map = new HashMap<String, String>();

            map.put("SettingsFragment", "settings_main");
            map.put("SurveyFragment", "survey");
            map.put("SoundTypesFragment", "home_screen");
            map.put("SituationsFragment", "home_screen");
            map.put("SoundTypeFragment", "main_types");
            map.put("StatisticsFragment", "settings_statistics");
            map.put("SelectSoundFragement", "add_sound_from_app");
            map.put("SelectLanguageFragment", "settings_language");
            map.put("PrivacyFragment", "privacy");
            // This entry alone is read from string resources, so the first lookup needs the
            // fragment attached, as it is during onResume.
            map.put("IntroductionFragment", this.getString(R.string.IntroductionFragment));
            map.put("PlaySoundFragment", "player");
            map.put("SituationFragment", "main_situation");
            map.put("StatisticsPlaylistFragment", "statistics_a_situations");
            map.put("StatisticsDetailsFragment", "statistics_types");
        }

        return map.get(screeName);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        String label, action;

        // Keyed by the concrete subclass name, so a direct GoogleAnalyticsFragment instance gets
        // null here.
        action = getScreenName(this.getClass().getSimpleName());

        // Setup the Options menu "Settings" item and actionbar title visibility
        // for this Fragment:
        if (this.getClass().getSimpleName().equals("SoundTypesFragment") ||
            this.getClass().getSimpleName().equals("SituationsFragment"))
        {            // Show the menu "Speakerphone", i.e. "Settings" for Android:
            ((TinnitusActivity) getActivity()).menuItemSettings.setVisible(true);
            
            // Show the App name in the custom colored ActionBar:
            ((TinnitusActivity) getActivity()).setActionBarTitle("", true);

        }
        else if (this.getClass().getSimpleName().equals("PrivacyFragment"))
        {
            ((TinnitusActivity) getActivity()).initActionBar(false); // No navigation: home button.

            // Hide the menu "Speakerphone", i.e. "Settings" for Android:
             ((TinnitusActivity) getActivity()).menuItemSettings.setVisible(false);

            // Hide the app name in the custom colored ActionBar:
             ((TinnitusActivity) getActivity()).setActionBarTitle("", true);
        }

        // Stays empty for every screen whose branch below sets no label.
        label = "";

        if (this.getClass().getSimpleName().equals("SoundTypeFragment"))
        {
            label = TinnitusGoogleAnalytics.getInstance().playlistIDToSoundType(((SoundTypeFragment) this).soundTypeID, true);
        }

        else if (this.getClass().getSimpleName().equals("IntroductionFragment"))
        {
            // Step 0 keeps the mapped name; step 3 reports "intro 3" instead.
            if (((IntroductionFragment) this).introductionStep > 0)
            {
                action = "intro " + ((IntroductionFragment) this).introductionStep;
            }

            ((TinnitusActivity) this.getActivity()).menuItemSettings.setVisible(false);
        }

        else if (this.getClass().getSimpleName().equals("PlaySoundFragment"))
        {
            label = TinnitusGoogleAnalytics.getInstance().getSoundName(this.getActivity(),
                    ((PlaySoundFragment)this).soundID);
        }

        else if (this.getClass().getSimpleName().equals("SituationFragment"))
        {
            label = (((SituationFragment) this).playlist.getName());
        }

        else if (this.getClass().getSimpleName().equals("StatisticsDetailsFragment"))
        {
            // Situation statistics replace the mapped "statistics_types" action rather than adding
            // a label.
            if (((StatisticsDetailsFragment) this).isSituationsPlaylist)
            {
                action = "statistics_situations";
            }
        }
        else if (this.getClass().getSimpleName().equals("StatisticsPlaylistFragment"))
        {
            // Situation playlists keep the mapped action and are told apart by name; other
            // playlists instead get an action built from their sound type and no label.
            if (((StatisticsPlaylistFragment) this).playlist.getType() == Playlist.PlaylistType.SITUATION)
            {
                label = ((StatisticsPlaylistFragment) this).playlist.getName();
            }
            else
            {
                action ="statistics_" + TinnitusGoogleAnalytics.getInstance().playlistIDToSoundType(((StatisticsPlaylistFragment) this).playlist.getId(), false);
            }
        }

        // Each resume sends one event, so returning to a screen counts it again.
        TinnitusGoogleAnalytics.getInstance().eventTracking(this.getActivity(), "screen", action, label);
    }

    // Empty by default; subclasses may override.
    public void onBackPressed()
    {
    }

}
