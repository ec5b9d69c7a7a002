/*
 * Application subclass that, at start, initialises the app's helper utilities, the Facebook SDK
 * and the Fresco image pipeline, then publishes itself through the static gInstance. Analytics
 * starts later: no Tracker exists until setGAI_UID gets a non-null id. Until then every trackEvent
 * and trackScreen call is dropped by its null check. The static tracking methods all read
 * gInstance, so they depend on onCreate having run first.
 */
package it.vallelia;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.vallelia.util.DeviceHelper;
import it.vallelia.util.NetworkUtil;
import it.vallelia.util.ResourceHelper;
import it.vallelia.util.RuntimeData;

public class BabyApp extends MultiDexApplication {

	/**
	 * Assigned in onCreate and null before it; the static tracking methods dereference it without
	 * a check.
	 */
	public  static BabyApp gInstance = null;

	public boolean isPhoneLayout = false;

	private Tracker mTracker;
	private String GAI_UID;
	public String getGAI_UID() { 	return GAI_UID;  }
	/**
	 * A null id stores null but leaves any tracker already built in place, so tracking goes on
	 * with the old id. A dispatch of zero or less keeps the library's default local dispatch
	 * period.
	 */
	public void setGAI_UID(String gAI_UID, int dispatch) {
		GAI_UID = gAI_UID;
		if (gAI_UID != null) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			if (dispatch >0)
				analytics.setLocalDispatchPeriod(dispatch);
			
			mTracker = analytics.newTracker(GAI_UID);
			// Every hit from this tracker carries the device UUID as the Measurement Protocol user
			// id.
			mTracker.set("&uid", DeviceHelper.getUUID());

		}
	}
	
	synchronized public Tracker getTracker() {
		return mTracker;
	}
	
	public static void trackEvent(String screenName, String category, String action, String label) {
		Tracker t = gInstance.getTracker();

		if (t != null) {
			t.setScreenName(screenName);
			t.send(new HitBuilders.AppViewBuilder().build());
			t.send(new HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(action)
			.setLabel(label)
			.build());

			// The tracker keeps its screen name for later hits, so clearing it stops events sent
			// through the three-argument trackEvent from being attributed to this screen.
			t.setScreenName(null);
		}	
	}

	public static void trackEvent(String category, String action, String label) {
		Tracker t = gInstance.getTracker();
		if (t != null) {
			t.send(new HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(action)
			.setLabel(label)
			.build());
		}
	}	
	public static void trackScreen(String screenName) {
		Tracker t = gInstance.getTracker();
		if (t != null) {
			t.setScreenName(screenName);
			t.send(new HitBuilders.AppViewBuilder().build());
		}	
	}

	@Override
	public void onCreate() {
        super.onCreate();        
        
        ResourceHelper.init(this);
        NetworkUtil.init(this);
        RuntimeData.init(this);
        DeviceHelper.fillDeviceInfo(this);
        
        // Runs on every start, so nothing in vallelia.db survives an app restart.
        deleteDatabase("vallelia.db");
        
        
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        
        // Assigned after the helper and Facebook initialisation calls, so anything those calls run
        // still sees gInstance as null.
        BabyApp.gInstance=this; 
        // Large images are downsampled while decoding, and buffer memory chunks are used with
        // native code disabled; Fresco.initialize below needs this config.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
            .setDownsampleEnabled(true)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .experiment().setNativeCodeDisabled(true)
            .build();
        
        // setWebContentsDebuggingEnabled exists only from API 19, hence the guard; a release
        // build (not debuggable) keeps its web content closed to remote debugging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        
        Fresco.initialize(this,config);
        
	}
}
