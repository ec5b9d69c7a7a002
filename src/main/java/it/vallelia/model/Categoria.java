/*
 * Models a map category that is read from JSON (unknown keys ignored), stored by ORMLite in the
 * "categories" table and placed in a checkable tree through CheckableObject. Icon data arrives as
 * a map through setCat_icona and resolves through DiskLruImageCache. Parent lookups go through the
 * application object in RuntimeData. The static ids decide which special group a category belongs
 * to, testing the category and its direct parent.
 */
package it.vallelia.model;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import it.vallelia.util.DatabaseHelper;
import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.RuntimeData;

import java.sql.SQLException;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "categories")
public class Categoria extends CheckableObject {

    /**
     * Shared DAO set up once at class load; the ORMLite object cache makes it return the same
     * instance for an id already loaded, and a failure enabling it is only printed.
     */
    public static Dao<Categoria, Integer> mDao;
    static {
        mDao = DatabaseHelper.getTypeDao(Categoria.class);
        try {
            mDao.setObjectCache(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids of the special root categories, 0 until assigned; the isXxxCat methods compare against
     * them.
     */
    public static int cat_id_app = 0;
    public static int cat_id_events = 0;
    public static int cat_id_myplaces = 0;

    @DatabaseField(id = true)
    public int cat_id;
    @DatabaseField
    public String cat_nome;
    @DatabaseField
    public String cat_colore;
    @DatabaseField
    public int cat_minZoom;
    @DatabaseField
    public int cat_id_parent;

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
    public boolean checked = true;
    @JsonIgnore
    @DatabaseField
    public boolean isMyPlaceCat;

    /**
     * Neither persisted nor serialized; while it is null, allChildsChecked returns false.
     */
    @JsonIgnore
    public CheckableGroup children;

    @Override
    public String getTrackId() {
        return ""+cat_id;
    }

    public static Categoria byId(int id) {
        return RuntimeData.getApp().getCategoriaById(id);
    }

    @JsonIgnore
    @DatabaseField
    private boolean isAppCat;

    @JsonIgnore
    @DatabaseField
    private boolean isEventCat;

    /**
     * Recomputes the persisted flag on each call, one level deep only: with cat_id_app 5, category
     * 12 whose parent is 5 is true, but a child of 12 is not. While cat_id_app is still 0, any
     * top-level category (parent 0) also matches.
     */
    public boolean isAppCat() {
        isAppCat = cat_id_app == cat_id || cat_id_app == cat_id_parent;
        return isAppCat;
    }

    public boolean isEventCat() {
        isEventCat = cat_id_events == cat_id || cat_id_events == cat_id_parent;
        return isEventCat;
    }

    public boolean isMyPlaceCat() {
        isMyPlaceCat = cat_id_myplaces == cat_id || cat_id_myplaces == cat_id_parent;
        return isMyPlaceCat;
    }

    /**
     * Expects keys ico_nome, ico_date, ico_width and ico_height; a missing or non-numeric size
     * makes parseInt throw after name and date are set, so the sizes keep their old values.
     */
    public void setCat_icona(HashMap<String,String> icona) {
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

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setCheck(boolean check) {
        checked = check;
    }

    public Bitmap getIcon(boolean doFetch) {
        Bitmap bmp = null;
        DiskLruImageCache cache = DiskLruImageCache.getIstance();
        if (ico_nome != null) {
            bmp = cache.getIcon(ico_nome, ico_date, doFetch);
        }
        return bmp;
    }

    @Override
    @Nullable
    public String getIcon() {
        return ico_nome != null ? DiskLruImageCache.img_url(ico_nome) : null;
    }

    @Override
    public String getTitle() {
        return cat_nome;
    }

    public Categoria getParent() {
        return cat_id_parent == 0 ? null : byId(cat_id_parent);
    }

    @Override
    public CheckableGroup getChildren() {
        return children;
    }
}
