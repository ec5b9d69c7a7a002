/*
 * Shared helpers for the app's HTTP calls. getUrlParameters gathers device info, the clock,
 * connection state, layout, ad timestamps, location and the active event filter into one map, with
 * the caller's extras laid over it. getUrlParametersString turns that map into encoded "&k=v"
 * pairs through keyval, and addParametersToUrl appends them after a "?". Timestamps travel as
 * epoch seconds through formatDate and are read back by DateDeserializer with the UTC format.
 */
package it.vallelia.util;

import android.location.Location;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.model.RangeEvento;
import it.vallelia.model.RemoteConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Utils {

	public static final String MSG_UPDATEDCONFIG = "it.vallelia.updatedconfig";
	public static final String MSG_UPDATEDMAP = "it.vallelia.updatedmap";
	public static final String ACTION_NOTIFICATION = "it.vallelia.action.notification";

	/**
	 * Reads a JSON epoch-seconds string into a Date; "now" and any unparsable text give null
	 * rather than an error.
	 */
	public static class DateDeserializer extends JsonDeserializer<Date> {
		@Override
		public Date deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
			final String text = jp.getText();
			Date date = null;
			if (!"now".equals(text)) {
				try {
					date = gDateFormat.parse(text);
				} catch (final ParseException e) {
				}
			}
			return date;
		}
	}

	/**
	 * Pattern "s" puts the whole number into the seconds field, which the lenient parse rolls over
	 * from 1970-01-01, so "86400" reads as one day after the epoch.
	 */
	private static SimpleDateFormat gDateFormat = new SimpleDateFormat("s", Locale.US);
	static {
		// Epoch seconds count from 1970-01-01 00:00 UTC, whatever the device's time zone.
		gDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private static final String TAG = "VALLELIA";

	public static final ObjectMapper gMapper = new ObjectMapper();

	/**
	 * Read by getUrlParameters on every request; null sends no event parameters.
	 */
	public static RangeEvento currentEventFilter;

	private static Location currentLocation;

	/**
	 * Both ad fields hold text already in request form; each is null until set and is then sent as
	 * "0".
	 */
	private static String _ad_show;
	private static String _ad_request;

	public static void DebugLog(final String msg) {
		if (RuntimeData.isDebug)
			Log.d(TAG, msg);
	}
	/**
	 * Integer division drops the milliseconds: 1500000000999 ms gives "1500000000".
	 */
	public static String formatDate(final Date d) {
		return "" + d.getTime() / 1000;
	}

	public static void setAdShow(Date d){
		_ad_show = formatDate(d);
	}
	public static void setAdError(){
		// "-1" marks a failed ad, distinct from "0" for none shown yet.
		_ad_show = "-1";
	}
	public static void setAdRequest(Date d){
		_ad_request = formatDate(d);
	}
	
	public static Map<String, String> getUrlParameters(final Map<String, String> additional) {
		// Copied, so the puts below never change the map DeviceHelper returns.
		Map<String, String> res = new HashMap<String, String>(DeviceHelper.getDeviceInfo());
		res.put("d_time", formatDate(new Date()));
		if (RuntimeData.fbIdentifier != null)
			res.put("loginfb", RuntimeData.fbIdentifier);
		res.put("dconn", NetworkUtil.getConnectivityStatusString());
		res.put("d_layout", BabyApp.gInstance.getResources().getString(R.string.layout));

		if (_ad_show != null)
			res.put("ad_show", _ad_show);
		else
			res.put("ad_show", "0");
		
		if (_ad_request != null)
			res.put("ad_request", _ad_request);
		else
			res.put("ad_request", "0");

		if (currentLocation != null) {
			res.put("myLat", "" + currentLocation.getLatitude());
			res.put("myLon", "" + currentLocation.getLongitude());
			res.put("gps", "1");
		}

		// A custom range sends its real bounds as epoch seconds; a preset range sends only its id.
		if (currentEventFilter != null) {
			if (currentEventFilter.isCustom) {
				res.put("evp_start", Utils.formatDate(currentEventFilter.realStart));
				res.put("evp_end", Utils.formatDate(currentEventFilter.realEnd));
			} else {
				res.put("evp_id", currentEventFilter.evp_id);
			}
		}
		// Added last, so a caller key replaces any default of the same name.
		if (additional != null)
			res.putAll(additional);
		return res;
	}

	public static String keyval(final String k, final String v) {
		String ret;
		try {
			// Every pair starts with "&", so a URL ending in "?" becomes "?&k=v"; the receiving
			// side must accept the empty first pair. A null value (a profile without a middle
			// name) goes out empty.
			ret = "&" + URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v == null ? "" : v, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			ret = "&" + k + "=" + v;
		}
		return ret;
	}
	public static String addParametersToUrl(final String url, final Map<String, String> additional) {
		String res = url;
		// A "?" is added only when missing; a URL that already has a query gets more "&" pairs,
		// e.g. "a?x=1" becomes "a?x=1&d_time=...".
		if (!res.contains("?"))
			res += "?";
		res += getUrlParametersString(additional);
		return res;
	}
	public static String getUrlParametersString(final Map<String, String> additional) {
		String res = "";
		Map<String, String> par = getUrlParameters(additional);
		// The map is a HashMap, so the order of pairs in the string is not fixed.
		for (String k : par.keySet()) {
			res += keyval(k, par.get(k));
		}
		return res;
	}
	public static Location getCurrentLocation() {
		return currentLocation;
	}
	public static void setCurrentLocation(Location cl) {
		Utils.currentLocation = cl;
	}
	public static void updateConfig() {
		RemoteConfig.updateConfig();
	}

}
