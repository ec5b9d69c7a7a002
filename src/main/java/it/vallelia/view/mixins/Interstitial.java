/*
 * Activity base that loads and shows an AdMob interstitial, keeping request and show times and an
 * error flag for subclasses. startAdMobInterstitial creates the ad, records the request and starts
 * loading. The listener shows the ad as soon as it loads and drops the ad object on close or on a
 * failed load, so the next call can request another.
 */
package it.vallelia.view.mixins;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import it.vallelia.BabyApp;

import java.util.Date;

public abstract class Interstitial extends TabHosted {

    protected boolean isAdShowing;
    /**
     * ad_request holds the last request time and ad_show the last show or close time; setting
     * either clears ad_error, while setting the error clears ad_show.
     */
    protected Date ad_request;
    protected Date ad_show;
    protected boolean ad_error;
    private InterstitialAd mInterstitialAd;

    public void setAd_request(Date ad_request) {
        this.ad_request = ad_request;
        this.ad_error=false;
    }

    public void setAd_show(Date ad_show) {
        this.ad_show = ad_show;
        this.ad_error=false;
    }

    public void setAd_error(boolean ad_error) {
        if (ad_error) ad_show=null;
        this.ad_error = ad_error;
    }
    /**
     * AdMob Ads
     */

    public void startAdMobInterstitial(String key) {
        // Only one ad object exists at a time; calls while it exists do nothing. onAdClosed or a
        // failed load clears it to allow another.
        if (mInterstitialAd==null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(key);

            // Create ad request.
            final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    BabyApp.trackEvent("advertising", "admob_open", mInterstitialAd.getAdUnitId());
                    // ad_show is stamped on load and again in onAdClosed, so after a close it
                    // holds the close time.
                    setAd_show(new Date());
                    showAdMobInterstitial();
                }

                @Override
                public void onAdClosed() {
                    isAdShowing = false;
                    mInterstitialAd = null;
                    setAd_show(new Date());
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The error code is sent as a string label, for example 3 becomes "3".
                    BabyApp.trackEvent("advertising", "admob_error", "" + errorCode);
                    isAdShowing = false;
                    mInterstitialAd = null;

                    setAd_error(true);

                    super.onAdFailedToLoad(errorCode);
                }
            });
            setAd_request(new Date());
            mInterstitialAd.loadAd(adRequestBuilder.build());

            BabyApp.trackEvent("advertising", "admob_request", mInterstitialAd.getAdUnitId());

        }
    }
    /**
     * Shows the ad only if it has finished loading and returns whether show was called; the
     * listener calls it right after a load completes.
     */
    public boolean showAdMobInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return true;
        } else {
            return false;
        }
    }
}
