/*
 * Sends analytics events and screen views through the tracker from TinnitusApp, using a shared
 * instance made by getInstance. eventTracking records the last action and label whether or not it
 * sent anything, so sendLastScreen can send that screen again with tracking forced on. When
 * googleTracking is false it blocks unforced events, and any forced call turns it back on.
 */
package com.gallatia.tinnitus;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Stack;

public final class TinnitusGoogleAnalytics extends Service{
    private static TinnitusGoogleAnalytics instance;
    public HashMap mTrackers = new HashMap();
    public String lastAction = "";
    public String lastLabel = "";
    public Stack<String> screens = new Stack<>();
    public boolean googleTracking = true;
    public static synchronized TinnitusGoogleAnalytics getInstance()
    {
        if(instance == null)
        {
            // Created with new rather than started by the system, so it acts as a plain shared
            // object; onBind returns null.
            instance = new TinnitusGoogleAnalytics();

        }
        return instance;
    }
    /**
     * Inflates the survey button and pins it to the bottom across the full width; mView must be a
     * ViewGroup, and the layout rules take effect only in a RelativeLayout.
     */
    public void addSurveyButton(LayoutInflater layoutInflater, View mView)
    {
        Button survey = (Button)layoutInflater.inflate(R.layout.survey_button,null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        survey.setLayoutParams(layoutParams);
        ((ViewGroup) mView).addView(survey);
    }
    public void screenTracking(Activity activity, String name){
        Tracker t = ((TinnitusApp) activity.getApplication()).getTracker();
        t.setScreenName(name);
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    /**
     * Clearing lastAction lets the next home_screen event be sent even if it was also the previous
     * one.
     */
    public void deleteLastAction()
    {
        lastAction = "";
    }
    /**
     * Maps playlist ids 1, 2 and 3 to sound type names, capitalized when bigLetter is true, and
     * any other id to an empty string.
     */
    public String playlistIDToSoundType(Long playlistID, Boolean bigLetter)
    {
        if(playlistID == 1l)
        {
            return bigLetter? "Soothing":"soothing";
        }
        else if(playlistID == 2l)
        {
            return bigLetter? "Background":"background";
        }
        else if(playlistID == 3l)
        {
            return bigLetter? "Interesting":"interesting";
        }else
            return "";
    }
    public void sendLastScreen(Activity activity)
    {   googleTracking = true;
        eventTracking(activity, "screen", lastAction, lastLabel, true);
    }
    public  void eventTracking(Activity activity, String category, String action, String label)
    {
        eventTracking(activity, category, action, label, false);
    }
    public  void eventTracking(Activity activity, String category, String action, String label, boolean forceTracking)
    {   // a repeated home screen hit is only sent when forced
        // Skips only an unforced "screen" event whose action is "home_screen" when the previous
        // action was also "home_screen"; every other event goes on to the googleTracking check.
        if (!(!forceTracking && category.equals("screen") && action.equals("home_screen") && action.equals(lastAction))) {
            if (forceTracking) googleTracking = true;
            if (googleTracking) {
                Tracker t = ((TinnitusApp) activity.getApplication()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
                // Screen events also record a screen view named after the action.
                if (category.equals("screen"))
                    screenTracking(activity, action);
            }
        }

        // Updated even when nothing was sent; this is the value the home_screen repeat check
        // compares against.
        lastAction = action;
        lastLabel = label;
    }
    public String getSoundName(Activity activity, long soundID){
        Sound sound = DBHelper.getInstance(activity).getSound(soundID);
        // Bundled sounds are labelled with "ph_" before their raw name; file sounds use the raw
        // name alone.
        if (sound.getType() == Sound.SoundType.GALLATIA_SOUND) {
            return "ph_"+sound.getBaseName();
        }
        else return sound.getBaseName();
    }
    public void eventTracking(Activity activity, String category, String action, long soundID)
    {
        eventTracking(activity, category, action, getSoundName(activity,soundID));
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
