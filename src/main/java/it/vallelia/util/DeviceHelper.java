/*
 * Gathers device and app facts into one static string map that other code reads through
 * getDeviceInfo. The facts are the build, screen metrics, locale, time zone, app name and version,
 * and a stored device id. fillDeviceInfo must run first: until then getUUID returns null and the
 * map is empty.
 */
package it.vallelia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceHelper {
	private static final String PREFS_DEVICE_ID = "device_id";
	private static final HashMap<String, String> gDevInfo = new HashMap<String, String>();
	private static final String META_DSNAME = "it.vallelia.meta.dsname";
	private static String gUUID;

	public static String getUUID() {
		return gUUID;
	}

	/**
	 * The id is read from default shared preferences. Only when it is absent is ANDROID_ID fetched
	 * and stored with a synchronous commit, so later runs reuse the stored value.
	 */
	private static String getUUID(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		return id;
	}

	/**
	 * Gives width by height in pixels, for example "1080x1920" for a 1080 by 1920 display.
	 */
	private static String getResolution(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/**
	 * Each call overwrites the same keys with current values, so repeating it refreshes the map
	 * rather than growing it.
	 */
	public static void fillDeviceInfo(Context context) {
		gUUID = DeviceHelper.getUUID(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		String dapp = ResourceHelper.getAppName();
		String dsname = ResourceHelper.getStringMeta(META_DSNAME); 
		String edition = "Android";
		gDevInfo.put("dapp", dapp);
		gDevInfo.put("dsname", dsname);
		gDevInfo.put("edition", edition);
		gDevInfo.put("dname", "NO ACCOUNTS");
		gDevInfo.put("av", ResourceHelper.getAppVersionName());
		// Numeric values are stored as their decimal string form through concatenation with an
		// empty string.
		gDevInfo.put("ab", ResourceHelper.getAppVersionCode()+"");
		gDevInfo.put("d_density", metrics.density+"");
		gDevInfo.put("d_xdpi", metrics.xdpi+"");
		gDevInfo.put("d_ydpi", metrics.ydpi+"");
		gDevInfo.put("d_density", metrics.density+"");
		gDevInfo.put("d_heightPixels ", metrics.heightPixels+"");
		gDevInfo.put("d_widthPixels", metrics.widthPixels+"");
		gDevInfo.put("d_scaledDensity", metrics.scaledDensity+"");
		gDevInfo.put("d_widthPixels", metrics.widthPixels+"");
		gDevInfo.put("dbrand", Build.BRAND);
		gDevInfo.put("dmodel", Build.MODEL);
		gDevInfo.put("dsvers", Build.VERSION.RELEASE);
		gDevInfo.put("dres",getResolution(context));
		gDevInfo.put("dlang",Locale.getDefault().getLanguage());
		gDevInfo.put("country",Locale.getDefault().getCountry());
		// This second lookup finds the id stored by the first one, so it matches gUUID.
		gDevInfo.put("uuid",DeviceHelper.getUUID(context));
		gDevInfo.put("start_time",Utils.formatDate(RuntimeData.start_time));
		gDevInfo.put("d_tzone",TimeZone.getDefault().getID());
	}
	
	/**
	 * Returns the live static map, so callers see later refreshes and share any changes they make.
	 */
	public static Map<String,String> getDeviceInfo() {
		return gDevInfo;
	}
}
