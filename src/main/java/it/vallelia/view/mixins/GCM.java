/*
 * Registers the device for Google Cloud Messaging push and reports the registration id to the
 * app's backend. registerInBackground reads a sender id from manifest metadata. On a background
 * task it reuses the stored id if it was saved under the current app version, or else registers
 * and stores a new one. An id obtained either way is sent to a URL taken from RuntimeData. The id
 * and its version live in private shared preferences named after the package.
 */
package it.vallelia.view.mixins;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.vallelia.util.HttpManager;
import it.vallelia.util.ResourceHelper;
import it.vallelia.util.RuntimeData;
import it.vallelia.util.Utils;

import java.io.IOException;

/**
 * Push notification gateway
 */


public abstract class GCM extends CheckPlayServices {

    /**
     * Manifest metadata key for the sender id; without it no registration is attempted.
     */
    private static final String META_SENDER_ID = "it.vallelia.meta.senderId";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private GoogleCloudMessaging gcm;
    private String regid;

    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(ResourceHelper.getPackageName(),
                Context.MODE_PRIVATE);
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // A missing id and an empty one both come back as empty, which the caller reads as not
        // registered.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = ResourceHelper.getAppVersionCode();
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private void sendRegistrationIdToBackend(){
        // The token is joined with an ampersand, so the configured URL is expected to carry a
        // query string already.
        final  String pushurl = RuntimeData.getUrl("registerpush_url")+"&token="+regid;
        HttpManager.get(pushurl);
        Utils.DebugLog(pushurl);
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = ResourceHelper.getAppVersionCode();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; it is reached from the background task.
        editor.commit();
    }


    protected void registerInBackground() {
        final String senderId = ResourceHelper.getStringMeta(META_SENDER_ID);
        if (senderId==null) {
            Utils.DebugLog("No senderId, push disabled");
        }
        else
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                regid = getRegistrationId(getApplicationContext());
                if (TextUtils.isEmpty(regid)) {
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        }
                        regid = gcm.register(senderId);
                        msg = "Device registered, registration ID=" + regid;
                        // Persist the regID - no need to register again.
                        storeRegistrationId(getApplicationContext(), regid);
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                }
                // The id is sent on every call, whether reused or new, so the backend hears from
                // the device each time registration runs.
                if (!TextUtils.isEmpty(regid))
                    sendRegistrationIdToBackend();
                return msg;
            }
        }.execute();
    }
}
