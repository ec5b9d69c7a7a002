/*
 * Server-side configuration deserialized from JSON with unknown keys ignored; fields missing from
 * the JSON keep their Java defaults, such as gconv_value "0". Icon settings are maps whose
 * ico_nome and ico_date entries go to DiskLruImageCache, either for a bitmap lookup or for an
 * image URL.
 */
package it.vallelia.model;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import it.vallelia.util.DiskLruImageCache;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigR {

	public boolean is_debug;
	public double lat_start;
	public double lon_start;
	public float zoom_start;
	public String search_engine;
	public HashMap<String,Double> search_bounds;
	public int app_cat_id;
	public String app_cat_name;
	public int event_cat_id;
    public int myplaces_cat_id;
	public ArrayList<String> fb_perms_read;
    public ArrayList<String> fb_perms_write;
    public HashMap<String,String> location_icona;
	public HashMap<String,String> reference_icona;
	public HashMap<String,String> detail_icona;
	public HashMap<String,String> features_filter_icona;
	public HashMap<String,String> default_list_icona;
	public String offconmsg_bar;
	public String localizz_msg;
	public String localizz_title;
	public String notif_title;
	public String notif_msg;
	public String dnl_compl_title;
	public String dnl_compl_msg;
	public String dnl_error_msg;
	public String dnl_error_title;
	public String dnl_pic_progress;
	public String dnl_video_progress;
	public String loadmsg_bar;
	public String feat_title;
	public String poisub_cancel_text;
	public String poisub_save_text;
	public boolean poisub_disable;
	public int submit_zoom;
	public RangeEvento[] rangeEventi;

	public int conmsg_timeout;

    public String action_start;
    public String action_params;

    public String offers_label;
    public String offers_icon;

	/**
	 * Read from the JSON key events_targets rather than from the field name.
	 */
	@JsonProperty("events_targets")
	public TargetEvento[] targetEventi;
    public boolean events_targets_disable;

    public String ga_id = null;
    public int ga_disp = 0;
    public boolean gconv_enabled = false;
    public String gconv_id = null;
    public String gconv_label = null;
    public String gconv_value = "0";
    public boolean gconv_isrepetable = false;

	/**
	 * The map must not be null; its ico_nome and ico_date pick the cached bitmap, and dofetch is
	 * passed through to the cache.
	 */
	public Bitmap getIcona(HashMap<String,String> hash, boolean dofetch) {
		DiskLruImageCache cache = DiskLruImageCache.getIstance();
		return cache.getIcon(hash.get("ico_nome"), hash.get("ico_date"), dofetch);
	}

	public String getIcona(HashMap<String,String> hash) {
		return DiskLruImageCache.img_url(hash.get("ico_nome"));
	}

	/**
	 * Asks the cache for all five configured icons with dofetch true; if any of the five maps is
	 * null, a NullPointerException stops the remaining requests.
	 */
	public void fetchIcons() {
		getIcona(location_icona,true);
		getIcona(reference_icona,true);
		getIcona(detail_icona,true);
		getIcona(features_filter_icona,true);
        getIcona(default_list_icona,true);
	}

    /**
     * Looks up the default list icon with dofetch false.
     */
    public Bitmap getDefaultListIcon() {
        return getIcona(default_list_icona, false);
    }
}
