// Stand-in for Google Play services' ads AdView: a banner view that asks no ad server and draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Does nothing, unlike the library, which requests an ad and reports the outcome to its
     * listener.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * The end of the banner: no ad server is asked, so there is nothing to release.
     */
    public void destroy() {
    }
}
