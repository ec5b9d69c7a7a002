// Stand-in for Google Play services' GoogleAnalytics: makes trackers and keeps every hit they send in
// this process (no analytics server is reached); getSentHits lets a test read them.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private static final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Hits are kept at once here, so the dispatch period changes nothing.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    static void keep(Map<String, String> hit) {
        synchronized (sentHits) {
            sentHits.add(hit);
        }
    }

    /**
     * A copy of the hits sent so far, oldest first.
     */
    public static List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<Map<String, String>>(sentHits);
        }
    }
}
