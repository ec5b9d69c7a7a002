/*
 * Holds the app configuration that Jackson builds from the startapp endpoint's JSON, ignoring
 * unknown fields. It carries categories, POI features, URL and splash maps, and icon prefetch
 * lists. getBOApp is the one fetch path: it adds a refresh flag to the parameters, downloads and
 * parses the JSON, stores the result through RuntimeData and returns what RuntimeData then holds.
 * updateConfig forces a refresh and getSplashData reuses a cached config; both first build
 * parameters from the last map position. getCategoriaById and getFeatureById read mCatMap and
 * mFeatMap, so those maps must be filled before either is called.
 */
package it.vallelia.model;

import android.util.Log;
import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.MapUtils;
import it.vallelia.util.RuntimeData;
import it.vallelia.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteConfig {

	public static final String TAG = "RemoteConfig";

	public static final String STARTAPP = "https://app.example/startapp.php";

	public Categoria categorie[];
	/**
	 * Filled from the JSON key "poi_features" rather than "features".
	 */
	@JsonProperty("poi_features")
	public Feature features[];

	/**
	 * Keyed by id, so a lookup costs no scan of the arrays above; a missing id yields null.
	 */
	public SparseArray<Categoria> mCatMap;
	public SparseArray<Feature> mFeatMap;


	public boolean is_debug = false;
	public ConfigMapper urls;
	public ConfigMapper splash;
	public boolean clean_icons;
	public String prefetch_urls;
	public ConfigR config;

	public List<String> prefetch_icon_urls;
	public List<HashMap<String,String>> prefetch_icons;
	


	/**
	 * Needs config, prefetch_icons and prefetch_icon_urls to be non-null. It fetches config icons
	 * first, then each prefetch_icons entry through config, then each plain URL through the disk
	 * cache with no date; every call passes true.
	 */
	public void fetchIcons() {
		
		this.config.fetchIcons();
        for (HashMap<String,String> ico: this.prefetch_icons) {
            this.config.getIcona(ico, true);
        }

		for (String ico_url: this.prefetch_icon_urls) {
			DiskLruImageCache cache = DiskLruImageCache.getIstance();
			cache.getIcon(ico_url, null, true);
		}
	}

	public Categoria[] getCategorie() {
		return categorie;
	}

	public Categoria getCategoriaById(int id) {
		return mCatMap.get(id,null);
	}

    public Feature[] getFeatures() {
        return features;
    }

    public Feature getFeatureById(int id) {
        return mFeatMap.get(id);
    }

	public static class ConfigMapper extends HashMap<String,String> {
		private static final long serialVersionUID = 1L;

		
		/**
		 * Any failure, such as a missing key (null) or "abc", leaves default_value unchanged; "12"
		 * returns 12.
		 */
		public int getInt(String key, int default_value) {
			
			
			try {
				default_value = Integer.parseInt(this.get(key));
			} catch (Exception x) {
			}
			return default_value;
		}
	}

	/**
	 * Synchronized on the class, so only one fetch runs at a time. The caller's params map gains a
	 * "refresh" entry. The network is used only when no config is cached or refresh is true. It
	 * returns null on a malformed URL, a read error or a null parse result.
	 */
	public static synchronized RemoteConfig getBOApp(Map<String,String> params, boolean refresh) {
		URL startapp = null;
		if (params==null)
			params = new HashMap<String,String>();
		
		params.put("refresh", (refresh?"1":"0"));
		
		RemoteConfig app = RuntimeData.getApp();

		if (app == null || refresh) {
			try {
				startapp = new URL(Utils.addParametersToUrl(STARTAPP, params));

			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			Log.i(TAG, "URL startapp: " + startapp);
			String data;
			try {
				URLConnection connection = startapp.openConnection();
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				try {
					data = IOUtils.toString(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// a parse failure keeps the previous config
			try {
				app = Utils.gMapper.readValue(data, RemoteConfig.class);
				if (app == null) return null;


			} catch (Exception x) {
			    x.printStackTrace();
            }

			// Returns what RuntimeData holds after setApp, not the freshly parsed object.
			RuntimeData.setApp(app,refresh);
			app = RuntimeData.getApp();	
		}




		
		return app;
	}
	
	
	/**
	 * Forces a network reload and discards the returned config.
	 */
	public static void updateConfig() {
		Map<String,String> parameters = new HashMap<String,String>();
		LatLng center = MapUtils.getLastMapCenter();
		
		if(center==null){
			// "firtStrart" is "1" when no map center is known; otherwise it is "0" and the last
			// latitude, longitude and zoom are sent too.
			parameters.put("firtStrart", "1");			
		} else {
			parameters.put("firtStrart", "0");
			parameters.put("last_lat", ""+center.latitude);
			parameters.put("last_lon",  ""+center.longitude);
			parameters.put("last_zoom",  ""+MapUtils.getLastMapZoom());
			

			
		}		
		getBOApp(parameters, true);
	}
	
	public static ConfigMapper getSplashData() {
		Map<String,String> parameters = new HashMap<String,String>();
		LatLng center = MapUtils.getLastMapCenter();
		
		if(center==null){
			parameters.put("firtStrart", "1");			
		} else {
			parameters.put("firtStrart", "0");
			parameters.put("last_lat", ""+center.latitude);
			parameters.put("last_lon",  ""+center.longitude);
			parameters.put("last_zoom",  ""+MapUtils.getLastMapZoom());
		}		
		
		// refresh is false, so a cached config is returned without a network call.
		RemoteConfig app = getBOApp(parameters, false);
		

		if(app !=null && app.splash !=null)
			return app.splash;
		
		return null;
	}
	
	
}
