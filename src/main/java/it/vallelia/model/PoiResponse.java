/*
 * Holds the POI search service's reply, which Jackson maps from JSON while ignoring unknown keys.
 * get turns the visible map bounds and zoom into query parameters, downloads the response body and
 * parses it. getCoveredArea repackages the bounds, maximum zoom and timeout the server returned as
 * a MapAreaZoom.
 */
package it.vallelia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLngBounds;

import it.vallelia.util.RuntimeData;
import it.vallelia.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.IOUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PoiResponse {
    public double latmin;
    public boolean loggedin;
    public int distanza;
    public double latmax;
    public double lon;
    public double lonmin;
    public int alerts_number;
    public double lonmax;
    public int zoom_max;
    public double lat;
    public ArrayList<Poi> pois;
    public int zoom_c;
    public int timeout;
    public Adv advertising;
    public String data_ricerca;
    public int zoom;

    public MapAreaZoom getCoveredArea() {
        return new MapAreaZoom(latmax, latmin, lonmax, lonmin, zoom_max, timeout);
    }

    /**
     * Adds center, bounds and zoom to the caller's map, changing it; numbers become strings by
     * concatenation, so for example latitudes 45.2 and 45.0 give lat "45.1".
     */
    public static PoiResponse get(int zoom, LatLngBounds bb, Map<String, String> parameters) throws IOException {
        double top = bb.northeast.latitude;
        double bottom = bb.southwest.latitude;
        double lonmin = bb.southwest.longitude;
        double lonmax = bb.northeast.longitude;

        parameters.put("lat", (top + bottom) / 2 + "");
        parameters.put("lon", (lonmin + lonmax) / 2 + "");
        parameters.put("latmax", top + "");
        parameters.put("latmin", bottom + "");
        parameters.put("lonmax", lonmax + "");
        parameters.put("lonmin", lonmin + "");
        parameters.put("zoom", zoom + "");


        String poiurl = RuntimeData.getUrl("getpois_url", parameters);

        URL getpois = new URL(poiurl);

        URLConnection conn = getpois.openConnection();
        // Reads time out after 150 seconds and connects after 15; a timeout raises an IOException
        // that propagates to the caller.
        conn.setReadTimeout(150000 /*milliseconds*/);
        conn.setConnectTimeout(15000 /* milliseconds */);

        String data;
        // The finally block closes the stream even when reading fails.
        BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
        try {
            data = IOUtils.toString(in);
        } finally {
            in.close();
        }
        return Utils.gMapper.readValue(data, PoiResponse.class);
    }
}
