/*
 * Sets up the device state that BabyApp's start-up reads, then runs that start-up unchanged.
 */
package it.vallelia;

import android.provider.Settings;

import com.facebook.soloader.SoLoader;

/**
 * The host's part before the app starts (Robolectric takes this class in place of BabyApp): a
 * phone has an ANDROID_ID, and Robolectric leaves nativeLibraryDir unset, so Fresco's SoLoader
 * runs in test mode.
 */
public class TestBabyApp extends BabyApp {
	@Override
	public void onCreate() {
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		SoLoader.setInTestMode();
		// Both settings come before super.onCreate, which is where the app's start-up reads them.
		super.onCreate();
	}
}
