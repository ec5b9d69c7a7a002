/*
 * Fetches the news for a map viewport from a server URL, maps the JSON reply into this object and
 * requests each item's icon. The reply also reports the area and zoom it covers plus a timeout,
 * which getCoveredArea turns into a MapAreaZoom for later cover checks.
 */
package it.vallelia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLngBounds;

import it.vallelia.util.RuntimeData;
import it.vallelia.util.Utils;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewsResponse {

	public ArrayList<News> news;
    public int alerts_number;

	/**
	 * An ntimeout of 0 yields an area that never expires.
	 */
	public MapAreaZoom getCoveredArea() {
		return new MapAreaZoom(nlatmax, nlatmin, nlonmax, nlonmin, nzoom, ntimeout);
	}
	public double nlatmax;
	public double nlatmin;
	public double nlonmax;
	public double nlonmin;
	public int nzoom;

	// tempo dopo il quale i risultati non sono più validi
	public int ntimeout;
    public boolean show_pois=false;

	/**
	 * Sends the center and the bounds: latmax 46 and latmin 44 give lat 45.
	 */
	public static NewsResponse get(String config_url, int zoom, LatLngBounds bb, String parameters) {
		Map<String,String> params = new HashMap<>();
		double latmax = bb.northeast.latitude;
		double latmin = bb.southwest.latitude;
		double lonmax = bb.northeast.longitude;
		double lonmin = bb.southwest.longitude;
		double lat = (latmax+latmin)/2;
		double lon = (lonmax+lonmin)/2;
		params.put("lat", ""+lat);
		params.put("lon", ""+lon);
		params.put("latmax", ""+latmax);
		params.put("latmin", ""+latmin);
		params.put("lonmax", ""+lonmax);
		params.put("lonmin", ""+lonmin);
		params.put("zoom", ""+zoom);

		return get(config_url, params, parameters);
	}

	/**
	 * Extra parameters are appended after "&". The body is read whole, the stream is closed in
	 * finally, and each item's icon is requested with doFetch true. Any failure, including a reply
	 * without a news list, prints the error and returns null.
	 */
	public static NewsResponse get(String config_url, Map<String,String> params, String parameters){
		NewsResponse res;
		final String newsurl = RuntimeData.getUrl(config_url, params)
				+ (parameters!=null?("&"+parameters):"");
		try {
			Utils.DebugLog(">>>>>>>> " + newsurl);
			URL getnews = new URL(newsurl);
			URLConnection conn = getnews.openConnection();
			final String data;
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			try {
				data = IOUtils.toString(in);
			} finally {
				in.close();
			}
			res = Utils.gMapper.readValue(data, NewsResponse.class);
			for (News news: res.news)
				news.getIcon(true);
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

}
