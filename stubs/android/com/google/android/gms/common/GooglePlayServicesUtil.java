// Stand-in for Google Play services' GooglePlayServicesUtil: the host has Play services, so they are
// always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog telling that Play services must be installed or updated (error code shown).
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always a plain dialog with no button, while the library gives null for codes it can't
        // recover and offers a fix for the rest.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services must be installed, updated or enabled (error " + errorCode + ").")
                .create();
    }
}
