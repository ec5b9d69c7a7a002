// Stand-in for Google Play services' ads AdRequest: a request for an ad. No ad server is reached: a
// load succeeds, and the listener hears of it on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    /**
     * Reports the end of a load to the listener on the main thread: onLoaded runs, then onAdLoaded.
     */
    static void load(final AdListener listener, final Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A load never fails here, so onAdFailedToLoad is never heard, unlike the library.
                onLoaded.run();
                if (listener != null)
                    listener.onAdLoaded();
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
