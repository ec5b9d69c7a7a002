// Stand-in for Google Play services' ads InterstitialAd: a full-screen ad that loads without network
// (see AdRequest). show() records the ad as showing (getShowing) and calls onAdOpened; close() stands
// for the user closing it and calls onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private static InterstitialAd showing;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // The request is ignored and the ad unit id goes unchecked, while the library throws when
        // it is unset.
        AdRequest.load(adListener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * An ad shows once: it needs a new load to show again.
     */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        showing = this;
        if (adListener != null)
            adListener.onAdOpened();
    }

    /**
     * The interstitial on screen, or null.
     */
    public static InterstitialAd getShowing() {
        return showing;
    }

    public void close() {
        if (showing != this)
            return;
        showing = null;
        if (adListener != null)
            adListener.onAdClosed();
    }
}
