// Stand-in for Google Play services' ads AdView: a banner view that loads its ad without network (see
// AdRequest) and draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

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

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.load(adListener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    /**
     * True once a load has succeeded.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
