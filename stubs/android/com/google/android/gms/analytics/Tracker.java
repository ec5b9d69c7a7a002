// Stand-in for Google Play services' analytics Tracker: adds its own fields (tracking id &tid, screen
// name &cd and those set with set) to each hit and hands it to GoogleAnalytics, which keeps it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    /**
     * A null value removes the field.
     */
    public synchronized void set(String key, String value) {
        if (value == null)
            fields.remove(key);
        else
            fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        final Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        GoogleAnalytics.keep(hit);
    }
}
