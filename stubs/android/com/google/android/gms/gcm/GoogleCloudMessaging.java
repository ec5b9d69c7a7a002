// Stand-in for Google Play services' GoogleCloudMessaging (push): registration gives a token made from
// the sender id, the package and an id of this installation kept in the stand-in's own preferences, so
// the same device and app get the same token for a sender. No push server is reached.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFERENCES = "gcm_standin";
    private static final String PROPERTY_INSTALLATION = "installation";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new GoogleCloudMessaging(context);
        return instance;
    }

    /**
     * Blocking like the real call: to be run off the main thread.
     */
    public synchronized String register(String senderId) throws IOException {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String installation = prefs.getString(PROPERTY_INSTALLATION, null);
        if (installation == null) {
            installation = UUID.randomUUID().toString();
            prefs.edit().putString(PROPERTY_INSTALLATION, installation).commit();
        }
        // The token rests only on these three values, so register needs no network and never fails
        // for lack of it, unlike the library's call.
        final String seed = senderId + ":" + context.getPackageName() + ":" + installation;
        return UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString();
    }
}
