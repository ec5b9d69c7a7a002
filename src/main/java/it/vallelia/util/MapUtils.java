/*
 * Sends geocoding requests to the public JSON geocoding endpoint over a plain URLConnection and
 * maps each reply with Utils.gMapper into a GoogleGeoCodeResponse. dosearch and
 * getLocationFromString take address text, and the reverse lookup takes a coordinate pair, where
 * getResponseFromLocation parses what getRawStringFromLocation fetches. Every network method logs
 * its URL, catches any exception and returns null. The map helpers keep the last center and zoom
 * in the default shared preferences, and a stored zoom of 0 means nothing was saved.
 */
package it.vallelia.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.vallelia.BabyApp;
import it.vallelia.model.geocode.GecodeResult;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class MapUtils {

	/**
	 * Keys shared by setMapState and the two getLastMap readers, so renaming one leaves values
	 * that were already stored unread.
	 */
	private static final String PREF_LAT = "current_lat";
	private static final String PREF_LON = "current_lon";
	private static final String PREF_ZOOM = "current_zoom";

	 /**
	  * Sends the trimmed query in the device language, and a null currentBounds sends no bounds.
	  * Returns null on any request, read or parse failure, so callers must check for null as well
	  * as for an empty results array.
	  */
	 public static GecodeResult.GoogleGeoCodeResponse dosearch(String query, LatLngBounds currentBounds) {
	    	String geo_url = "http://maps.google.com/maps/api/geocode/json?";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("address", query.trim());
			params.put("sensor","false");
			
			String lang = Locale.getDefault().getLanguage();
			params.put("language",lang);
			
			if (currentBounds != null) {
				// Locale.US keeps '.' as the decimal separator. Under a locale such as Italian, %f
				// would write commas and break the bounds value.
				// southwest|northeast, as the geocoding service reads the bounds
				String bval = String.format(Locale.US,"%f,%f|%f,%f", 
						currentBounds.southwest.latitude,
						currentBounds.southwest.longitude,
						currentBounds.northeast.latitude,
						currentBounds.northeast.longitude);
						
				params.put("bounds",bval);
			}
			
			// The parameters come from a HashMap, so their order in the URL is not fixed. Each
			// pair is appended through Utils.keyval after the '?' of the base URL.
			for (Map.Entry<String, String> param : params.entrySet()) {
				geo_url += Utils.keyval(param.getKey(),param.getValue());
			}

			Utils.DebugLog(geo_url);
			String response_json = null;
			GecodeResult.GoogleGeoCodeResponse response = null;
			try {
				URL url = new URL(geo_url);
				URLConnection urlConnection = url.openConnection();
				BufferedInputStream inS = new BufferedInputStream(
						urlConnection.getInputStream());
				try {
					response_json = IOUtils.toString(inS);
				} finally {
					inS.close();
				}
				response = Utils.gMapper.readValue(response_json, GecodeResult.GoogleGeoCodeResponse.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} 
			
			return response;
		}

	/**
	 * Sends no language or bounds, and location is not trimmed. Returns the coordinate of the
	 * first result only, and returns null both when nothing is found and on any exception.
	 */
	public static LatLng getLocationFromString(String location)
			throws JSONException {

		String geo_url = "http://maps.google.com/maps/api/geocode/json?";
		
		geo_url += Utils.keyval("address",location);
		geo_url += Utils.keyval("sensor","false");

		Utils.DebugLog(geo_url);

		
		String response_json;
		GecodeResult.GoogleGeoCodeResponse response;
		try {
			URL url = new URL(geo_url);
			URLConnection urlConnection = url.openConnection();
			BufferedInputStream inS = new BufferedInputStream(
					urlConnection.getInputStream());
			try {
				response_json = IOUtils.toString(inS);
			} finally {
				inS.close();
			}
			response = Utils.gMapper.readValue(response_json, GecodeResult.GoogleGeoCodeResponse.class);
			if (response.results.length > 0) {
				return response.results[0].getLatLng();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		return null;

	}

	/**
	 * Locale.US writes the coordinates with '.' and six decimals, so 45.5 becomes 45.500000 under
	 * any device locale. The device language code is appended as it is.
	 */
	public static String getRawStringFromLocation(double lat, double lng) {
		String address = String
				.format(Locale.US,
						"http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language="
								+ Locale.getDefault().getLanguage(), lat, lng);
		Utils.DebugLog(address);
		try {
			URL url = new URL(address);
			URLConnection conn = url.openConnection();

			BufferedInputStream inS = new BufferedInputStream(
					conn.getInputStream());
			try {
				return IOUtils.toString(inS);
			} finally {
				inS.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	
	public static GecodeResult.GoogleGeoCodeResponse getResponseFromLocation(double lat, double lng) {
		GecodeResult.GoogleGeoCodeResponse response = null;
		
		String raw_res = MapUtils.getRawStringFromLocation(lat, lng);
		try {
			// A parse error, or any other exception, becomes null, just as a failed fetch does.
			response = Utils.gMapper.readValue(raw_res, GecodeResult.GoogleGeoCodeResponse.class);
		} catch (Exception e) {
				e.printStackTrace();
				return null;
		}
		return response;
	}

	
	
	
	/**
	 * The coordinates are narrowed to float. commit writes synchronously, so the caller waits
	 * until the values are stored.
	 */
	public static void setMapState(double lat, double lon, float zoom) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BabyApp.gInstance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat(PREF_LAT, (float)lat);
		edit.putFloat(PREF_LON, (float)lon);
		edit.putFloat(PREF_ZOOM, zoom);
		
		edit.commit();
	}

	
	/**
	 * Returns 0 when no state has been saved.
	 */
	public static float getLastMapZoom() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BabyApp.gInstance);
		float zoom = pref.getFloat(PREF_ZOOM, 0.0f);
		
		return zoom;
	}
	
	/**
	 * Zoom doubles as the saved flag. With zoom 0 the center is null even if coordinates are
	 * stored, and otherwise the stored floats are widened back into a LatLng.
	 */
	public static LatLng getLastMapCenter() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BabyApp.gInstance);
		float zoom = pref.getFloat(PREF_ZOOM, 0.0f);
		
		LatLng center = null;
		
		if (zoom != 0.0f) {
			float lat = pref.getFloat(PREF_LAT, 0.0f);
			float lon = pref.getFloat(PREF_LON, 0.0f);
			
			center = new LatLng(lat, lon);
		}
		
		return center;
	}
	

	
}
