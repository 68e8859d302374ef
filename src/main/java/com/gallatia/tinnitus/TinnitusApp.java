/*
 * Application class that hands out an analytics Tracker for its fixed property id, creating a new
 * one on each getTracker call.
 */
package com.gallatia.tinnitus;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class TinnitusApp extends Application {
    private static final String PROPERTY_ID = "UA-00000000-0";
    public HashMap mTrackers = new HashMap();
    public synchronized Tracker getTracker() {
        return GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
    }
}
