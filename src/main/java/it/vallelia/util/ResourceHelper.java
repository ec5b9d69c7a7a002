/*
 * Stores the application's Resources, package name, package manager, application info and package
 * info in static fields. init fills them once and the static getters read them, so init must run
 * first. Resources are looked up by name at run time through getIdentifier instead of by generated
 * ids.
 */
package it.vallelia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class ResourceHelper {
	private static Resources gResources;
	private static String gPackageName;
	private static PackageManager gPackageManager;
	private static String gAppName;
	private static ApplicationInfo gApplicationInfo;
	private static PackageInfo gPackageInfo;

	public static void init(Context context) {
		Resources res = context.getResources();
		
		gResources = res;
		gPackageName = context.getPackageName();

		gPackageManager = context.getPackageManager();
		ApplicationInfo app = null;
		try {
			app = gPackageManager.getApplicationInfo(gPackageName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		gApplicationInfo = app;
		
		PackageInfo pinfo = null;
		try {
			pinfo = gPackageManager.getPackageInfo(gPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		gPackageInfo = pinfo;
		
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws.
		gAppName = gResources.getString(resolveResource("app_name", "string"));
	}
	
	public static String getStringFromConfig(String rName) {
		return gResources.getString(resolveResource(rName, "string"));
	}
	
	public static int resolveResource(String name, String type) {
		return gResources.getIdentifier(name, type, gPackageName);
	}
	
	public static String getPackageName() {
		return gPackageName;
	}
	
	public static String getAppName() {
		return gAppName;
	}
	
	/**
	 * Returns null when init could not load the application info.
	 */
	public static String getStringMeta(String key) {
		return gApplicationInfo != null ? gApplicationInfo.metaData.getString(key) : null;
	}

	/**
	 * -1 here, and "error" in getAppVersionName, mean the package info was unavailable at init.
	 */
	public static int getAppVersionCode() {
		return gPackageInfo != null ? gPackageInfo.versionCode : -1;
	}

	public static String getAppVersionName() {
		return gPackageInfo != null ? gPackageInfo.versionName : "error";
	}

	/**
	 * Scales by display density and truncates: at density 1.5, 10 dp gives 15 px and 3 dp gives 4.
	 */
	public static int dpToPx(int dp) {
		float density = gResources.getDisplayMetrics().density;
		return (int) (dp * density);
	}	
}
