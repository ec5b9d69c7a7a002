// Stand-in for Google Play services' ads AdRequest: a request for an ad. No ad server is reached: a
// load succeeds, or fails with the error code a test set through setLoadError; the listener hears of it
// on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private static volatile int loadError = -1;

    private AdRequest() {
    }

    /**
     * Makes later loads fail with this error code (one of ERROR_CODE_*); a negative code makes them
     * succeed, as they do at first.
     */
    public static void setLoadError(int errorCode) {
        loadError = errorCode;
    }

    /**
     * Reports the end of a load to the listener on the main thread: onLoaded runs, then onAdLoaded,
     * or onAdFailedToLoad with the set error code.
     */
    static void load(final AdListener listener, final Runnable onLoaded) {
        final int error = loadError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error < 0) {
                    onLoaded.run();
                    if (listener != null)
                        listener.onAdLoaded();
                } else if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public static final class Builder {
        /**
         * Test devices matter only to a real ad server.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
