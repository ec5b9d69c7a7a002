/*
 * Models a filterable feature that is read from JSON (unknown keys ignored), stored by ORMLite in
 * the "features" table and listed as a CheckableObject. A normal and a small icon arrive as maps
 * through setFeat_icona and setFeat_icona_s. The static helpers scan the features list of the
 * application object in RuntimeData, so check states set with setCheck drive what enabledFeatures
 * and enabledFeaturesList report.
 */
package it.vallelia.model;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import it.vallelia.util.DatabaseHelper;
import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.RuntimeData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "features")
public class Feature extends CheckableObject {

    /**
     * Shared DAO set up once at class load with the ORMLite object cache enabled; a failure
     * enabling the cache is only printed.
     */
    public static Dao<Feature, Integer> mDao;
    static {
        mDao = DatabaseHelper.getTypeDao(Feature.class);
        try {
            mDao.setObjectCache(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @DatabaseField(id = true)
    public int feat_id;
    @DatabaseField
    public String feat_nome;
    @DatabaseField
    public String feat_colore;

    @JsonIgnore
    @DatabaseField
    public String ico_nome;
    @JsonIgnore
    @DatabaseField
    public String ico_date;
    @JsonIgnore
    @DatabaseField
    public int ico_width;
    @JsonIgnore
    @DatabaseField
    public int ico_height;

    @JsonIgnore
    @DatabaseField
    public String smallico_nome;
    @JsonIgnore
    @DatabaseField
    public String smallico_date;
    @JsonIgnore
    @DatabaseField
    public int smallico_width;
    @JsonIgnore
    @DatabaseField
    public int smallico_height;

    @JsonIgnore
    public CheckableGroup children;

    @Override
    public String getTrackId() {
        return ""+feat_id;
    }

    /**
     * Features start unchecked, unlike categories.
     */
    @JsonIgnore
    @DatabaseField
    public boolean checked = false;

    /**
     * True as soon as one feature is checked; an empty list gives false.
     */
    public static boolean enabledFeatures() {
        for (Feature feat: RuntimeData.getApp().features) {
            if (feat.checked) return true;
        }
        return false;
    }

    /**
     * Returns a new list of the checked features in their original order, empty when none is
     * checked.
     */
    public static ArrayList<Feature> enabledFeaturesList() {
        ArrayList<Feature> res = new ArrayList<>();
        for (Feature f: RuntimeData.getApp().features) {
            if (f.checked) {
                res.add(f);
            }
        }
        return res;
    }

    public static Feature byId(int id) {
        return RuntimeData.getApp().getFeatureById(id);
    }

    @Override
    public boolean equals(Object other){
        boolean result = false;
        if (other != null) {
            if (other instanceof Feature) {
                Feature feature = (Feature) other;
                result = (feature.feat_id == this.feat_id);
            } else
                result = super.equals(other);
        }
        return result;
    }

    /** Equal features (the same feat_id) hash alike. */
    @Override
    public int hashCode() {
        return feat_id;
    }

    /**
     * Fills the normal icon fields from a map with keys ico_nome, ico_date, ico_width and
     * ico_height; a null map leaves them untouched.
     */
    public void setFeat_icona(HashMap<String,String> icona) {
        if (icona != null) {
            try {
                ico_nome = icona.get("ico_nome");
                ico_date = icona.get("ico_date");
                ico_width = Integer.parseInt(icona.get("ico_width"));
                ico_height = Integer.parseInt(icona.get("ico_height"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like setFeat_icona for the small icon; a missing or non-numeric size throws after the
     * name and date are set, so the sizes keep their old values.
     */
    public void setFeat_icona_s(HashMap<String,String> icona) {
        if (icona != null) {
            try {
                smallico_nome = icona.get("ico_nome");
                smallico_date = icona.get("ico_date");
                smallico_width = Integer.parseInt(icona.get("ico_width"));
                smallico_height = Integer.parseInt(icona.get("ico_height"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setCheck(boolean check) {
        checked = check;
    }

    /**
     * Returns null when no icon name is set; otherwise the cache is asked with the name and date.
     */
    public Bitmap getIcon(boolean doFetch) {
        Bitmap bmp = null;
        DiskLruImageCache cache = DiskLruImageCache.getIstance();
        if (ico_nome != null) {
            bmp = cache.getIcon(ico_nome, ico_date, doFetch);
        }
        return bmp;
    }

    @Override
    public String getIcon() {
        return DiskLruImageCache.img_url(ico_nome);
    }

    @Override
    public String getTitle() {
        return feat_nome;
    }

    public CheckableGroup getChildren() {
        return children;
    }
}
