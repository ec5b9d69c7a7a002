/*
 * Represents a point of interest that Jackson reads from the server's JSON and ORMLite stores in
 * the "pois" table, with its events and features kept in child tables. Jackson calls the setters
 * for nested objects (bullet, icon, category id), and these flatten the objects into plain
 * columns. Distance, feature matching and event matching are computed on the object and cached in
 * fields. Sorting and map markers then use those cached values, and each marker's icon depends on
 * the current date range and target mask. SQL triggers recompute matchingFeatures in the database
 * whenever the features table changes.
 */
package it.vallelia.model;

import android.graphics.Bitmap;

import com.androidmapsextensions.MarkerOptions;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import it.vallelia.util.DatabaseHelper;
import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.Utils;
import it.vallelia.view.BabyMainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "pois")
public class Poi implements GenericListItem {
    /**
     * JSON does not set the icon columns directly: setPun_icona fills them from the nested
     * pun_icona object.
     */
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
    public String ico_nome;
    /**
     * setPun_bullet fills the bullet columns; a non-null bull_txt makes getIconForMap build a
     * composite icon.
     */
    @JsonIgnore
    @DatabaseField
    private String bull_color;
    @JsonIgnore
    @DatabaseField
    private String bull_txt_color;
    @JsonIgnore
    @DatabaseField
    private String bull_txt;
    @DatabaseField
    public boolean deleted = false;
    @DatabaseField
    public boolean isEvento = false;
    /**
     * Foreign key stored in the cat_id column; foreignAutoRefresh loads the whole Categoria when a
     * Poi is read, and JSON sets it through setPun_cat_id.
     */
    @DatabaseField(columnName = Poi.CATEGS_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    private Categoria categoria;
    @DatabaseField
    public String pun_cache = "YES";
    /**
     * Primary key; PoiEvent and PoiFeature rows point back to it through their poi_id column.
     */
    @DatabaseField(id = true)
    public String pun_id;
    @DatabaseField
    public String pun_datau;
    @DatabaseField(index = true)
    public double pun_lat;
    @DatabaseField(index = true)
    public double pun_lon;
    @DatabaseField
    public String pun_nome;
    @DatabaseField(index = true)
    public int pun_zoom;
    @DatabaseField
    private int pun_cat_id;
    /**
     * Filled from the JSON key pun_tzone; getTimeZone falls back to the device zone when it is
     * null.
     */
    @JsonProperty("pun_tzone")
    @DatabaseField
    public String tzone;
    /**
     * Cached result of the feature filter, written both by updateMatchingFeatures and by the
     * database triggers below.
     */
    @DatabaseField
    private boolean matchingFeatures;
    @DatabaseField
    private boolean matchingEvents;
    @DatabaseField
    public int pun_popup_width;
    @DatabaseField
    public int pun_popup_height;


    @ForeignCollectionField()
    public Collection<PoiEvent> pun_event;
    @ForeignCollectionField(columnName = PoiFeature.FEAT_FIELD_NAME)
    public Collection<PoiFeature> pun_feat;
    @JsonIgnore
    @DatabaseField(index = true)
    public boolean onmap = false;

    /**
     * Not persisted: updateDistance sets it, and distComparator reads it.
     */
    public float distance;

    /**
     * Built lazily by getLanLng and cleared by the coordinate setters, so it never holds stale
     * coordinates after a set.
     */
    private LatLng latLng = null;

    /**
     * Center used for the last distance calculation, which lets updateDistance skip the work when
     * the center has not moved.
     */
    public LatLng _lastCenter;


    public static Dao<Poi, String> mDao = DatabaseHelper.getTypeDaoString(Poi.class);

    /**
     * Sorts in ascending order of the cached distance, so updateDistance must run on each element
     * before sorting.
     */
    public static Comparator<? super Poi> distComparator = new Comparator<Poi>() {

        @Override

        public int compare(Poi obj1, Poi obj2) {

            return obj1.distance < obj2.distance ? -1 : obj1.distance > obj2.distance ? 1 : 0;

        }

    };

    public static final String CATEGS_FIELD_NAME = "cat_id";
    /**
     * Holds two DROP statements in one string, separated by semicolons.
     */
    public static final String SQL_DROP_STATEMENTS = "DROP TRIGGER IF EXISTS insert_matching_features;DROP TRIGGER IF EXISTS update_matching_features;";
    /**
     * After features are inserted, or their checked flag changes, every poi row gets
     * matchingFeatures set to true only when no checked feature lacks a poi_features link to that
     * poi; for example, with A and B checked and only A linked, B is unmatched, so the flag
     * becomes false.
     */
    public static final String[] SQL_STATEMENTS = {
            "CREATE TRIGGER IF NOT EXISTS insert_matching_features AFTER INSERT ON features \n" +
                    "  BEGIN\n" +
                    "    UPDATE pois set matchingFeatures = not exists(\n" +
                    "        SELECT f.feat_id FROM FEATURES  f\n" +
                    "        left JOIN poi_features pf ON (pf.feat_id = f.feat_id and pois .pun_id == pf.poi_id)\n" +
                    "        where \n" +
                    "            f.checked and\n" +
                    "            pf.id is null\n" +
                    "    );\n" +
                    "END;\n",
            "CREATE TRIGGER if not exists update_matching_features AFTER UPDATE of checked ON features \n" +
                    "  BEGIN\n" +
                    "    UPDATE pois set matchingFeatures = not exists(\n" +
                    "        SELECT f.feat_id FROM FEATURES  f\n" +
                    "        left JOIN poi_features pf ON (pf.feat_id = f.feat_id and pois .pun_id == pf.poi_id)\n" +
                    "        where \n" +
                    "            f.checked and\n" +
                    "            pf.id is null\n" +
                    "    );\n" +
                    "END;\n"
    };

    /**
     * Joins id, category id and name with underscores; for example, id "12", category 3 and name
     * "Park" give "12_3_Park".
     */
    public String getTrackId() {
        return pun_id + "_" + pun_cat_id + "_" + pun_nome;
    }

    /**
     * TimeZone.getTimeZone returns GMT for an id it does not recognise.
     */
    public TimeZone getTimeZone() {
        if (tzone == null) return TimeZone.getDefault();
        return TimeZone.getTimeZone(tzone);
    }

    public Categoria getCategoria() {
        return categoria;
    }

    /**
     * Keeps isEvento in step with the category; a null category leaves isEvento unchanged.
     */
    public void setCategoria(Categoria categoria) {
        this.categoria = categoria;
        if (categoria != null)
            this.isEvento = categoria.isEventCat();
    }

    /**
     * Called with the JSON category id and resolves the Categoria by looking it up; if the lookup
     * returns null, categoria becomes null and isEvento keeps its previous value.
     */
    public void setPun_cat_id(int pun_cat_id) {
        this.pun_cat_id = pun_cat_id;
        setCategoria(Categoria.byId(pun_cat_id));
    }

    public double getPun_lat() {
        return pun_lat;
    }

    public void setPun_lat(double pun_lat) {
        latLng = null;
        this.pun_lat = pun_lat;
    }

    public double getPun_lon() {
        latLng = null;
        return pun_lon;
    }

    public void setPun_lon(double pun_lon) {
        latLng = null;
        this.pun_lon = pun_lon;

    }

    /**
     * One row of poi_events, linked to its Poi through the poi_id column.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @DatabaseTable(tableName = "poi_events")
    public static class PoiEvent {

        public static Dao<PoiEvent, String> mDao = DatabaseHelper.getTypeDaoString(PoiEvent.class);

        public static final String EVENTS_ID_FIELD_NAME = "poi_id";

        /**
         * Keeps events of the same poi together in order of start date, and orders events of
         * different pois by the poi's cached distance.
         */
        public static Comparator<? super PoiEvent> distComparator = new Comparator<PoiEvent>() {

            @Override

            public int compare(PoiEvent obj1, PoiEvent obj2) {
                return obj1.poi.pun_id.equals(obj2.poi.pun_id) ? obj1.start.compareTo(obj2.start) : obj1.poi.distance < obj2.poi.distance ? -1 : obj1.poi.distance > obj2.poi.distance ? 1 : 0;
            }

        };

        @DatabaseField(id = true)
        public String even_id;
        @DatabaseField
        public String event_name;
        @DatabaseField(columnName = Poi.PoiEvent.EVENTS_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
        public Poi poi;

        @DatabaseField
        public String event_cat_id;
        /**
         * Target ids read from JSON and not stored; getTargets_mask turns them into the stored
         * bitmask.
         */
        @JsonProperty("event_targets")
        public ArrayList<String> _event_targets;
        /**
         * A value of zero means the mask has not been computed yet.
         */
        @DatabaseField
        private int targets_mask;
        @JsonDeserialize(using = Utils.DateDeserializer.class)
        @DatabaseField
        @JsonProperty("event_date_in")
        public Date start;
        @JsonDeserialize(using = Utils.DateDeserializer.class)
        @DatabaseField
        @JsonProperty("event_date_out")
        public Date end;

        /**
         * True when the event and the filter share at least one bit; for example, 0b0101 & 0b0100
         * = 4, which matches.
         */
        public boolean matchMask(int mask) {
            return (getTargets_mask() & mask) > 0;
        }


        /**
         * Computes the mask on first use; if the result is still 0, it is recomputed on every
         * call.
         */
        public int getTargets_mask() {
            if (targets_mask == 0) {
                targets_mask = TargetEvento.getMaskById(_event_targets);
            }
            return targets_mask;
        }

        public void setTargets_mask(int targets_mask) {
            this.targets_mask = targets_mask;
        }
    }

    /**
     * Join row between a poi and a feature, with an optional value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @DatabaseTable(tableName = "poi_features")
    public static class PoiFeature {

        public static final String POI_ID_FIELD_NAME = "poi_id";
        public static final String FEAT_FIELD_NAME = "feat_id";

        public static Dao<PoiFeature, String> mDao = DatabaseHelper.getTypeDaoString(PoiFeature.class);

        /**
         * The triggers use this generated id to spot a missing link, through "pf.id is null" in
         * the left join.
         */
        @DatabaseField(generatedId = true)
        int id;

        @DatabaseField
        public String value;

        @DatabaseField(columnName = POI_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
        public Poi poi;

        @DatabaseField(columnName = FEAT_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
        public Feature feature;

        /**
         * JSON provides feat_id, which is resolved here to the Feature object.
         */
        public void setFeat_id(int feat_id) {
            feature = Feature.byId(feat_id);
        }
    }


    /**
     * A null map leaves the bullet fields as they were; a missing key sets its field to null.
     */
    public void setPun_bullet(HashMap<String, String> pun_bullet) {
        try {
            if (pun_bullet != null) {
                bull_color = pun_bullet.get("bull_color");
                bull_txt = pun_bullet.get("bull_txt");
                bull_txt_color = pun_bullet.get("bull_txt_color");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name and date are assigned before the sizes are parsed, so a missing or non-numeric size
     * keeps the new name and date, leaves both sizes unchanged, and only prints the exception.
     */
    public void setPun_icona(HashMap<String, String> pun_icona) {
        try {
            if (pun_icona != null) {
                ico_nome = pun_icona.get("ico_nome");
                ico_date = pun_icona.get("ico_date");
                ico_width = Integer.parseInt(pun_icona.get("ico_width"));
                ico_height = Integer.parseInt(pun_icona.get("ico_height"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isMatchingFeatures() {
        return matchingFeatures;
    }

    public boolean isMatchingEvents() {
        return matchingEvents;
    }

    public void setMatchingFeatures(boolean matchingFeatures) {
        this.matchingFeatures = matchingFeatures;
    }

    /**
     * Stores and returns true only when at least one event passes both the date range and the
     * mask; a poi with no event collection gets false.
     */
    public boolean updateMatchingEvents(RangeEvento currentRange, int currentTargetsMask) {
        Collection<PoiEvent> evs = getEventsMatchingFilter(currentRange, currentTargetsMask);

        boolean res = evs != null && evs.size() > 0;

        matchingEvents = res;

        return matchingEvents;
    }

    /**
     * Recomputes only when the center differs from the last one according to LatLng.equals; center
     * must not be null.
     */
    public float updateDistance(LatLng center) {
        if (_lastCenter == null || !center.equals(_lastCenter)) {
            distance = BabyMainActivity.distanceBetweenPoints(getLanLng(), center);
            _lastCenter = center;
        }
        return distance;

    }

    /**
     * No enabled features means every poi matches. Otherwise each enabled feature must appear in
     * pun_feat: for example, with wifi and parking enabled and only wifi linked, the parking pass
     * finds nothing and the method returns false.
     */
    public boolean updateMatchingFeatures() {
        ArrayList<Feature> features = Feature.enabledFeaturesList();
        if (features == null || features.size() == 0) {
            matchingFeatures = true;
            return matchingFeatures;
        }

        if (pun_feat != null) {
            boolean res;
            for (Feature f : features) {
                res = false;
                for (PoiFeature pf : pun_feat) {
                    res |= pf.feature.equals(f);
                }
                if (!res) {
                    matchingFeatures = res;
                    return res;
                }
            }
            matchingFeatures = true;
            return matchingFeatures;
        } else {
            matchingFeatures = false;
            return matchingFeatures;
        }
    }


    public LatLng getLanLng() {
        if (latLng == null) {
            latLng = new LatLng(pun_lat, pun_lon);
        }
        return latLng;
    }

    /**
     * Returns null when there is no event collection, a copy of every event when there is no range
     * and the mask is full, and otherwise only the events that pass the filter.
     */
    public List<Poi.PoiEvent> getEventsMatchingFilter(RangeEvento curentRange, int currentTargetsMask) {
        List<PoiEvent> res = null;

        if (pun_event == null) {
            res = null;
        } else {
            // make sure every event has its targets mask computed
            for (PoiEvent p : pun_event) {
                p.getTargets_mask();
            }
            if (curentRange == null && currentTargetsMask == TargetEvento.fullmask) {
                return new ArrayList<PoiEvent>(pun_event);
            }

            res = new ArrayList<PoiEvent>();
            for (PoiEvent p : pun_event) {
                // A null range skips the date test, so only the target mask filters.
                if (curentRange != null &&  (!curentRange.matchDates(p.start, p.end)))
                    continue;
                if (p.matchMask(currentTargetsMask))
                    res.add(p);
            }
        }

        return res;
    }

    public String getColore() {
        return categoria != null ? categoria.cat_colore : null;
    }

    /**
     * Without a range, the plain icon is always fetched, whatever doFetch says. With a range, the
     * number of matching events becomes the badge count; for example, 2 events give badges 2. With
     * no badges and no bullet, the plain icon is used; otherwise the cache composes an icon with
     * badges and bullet. The poi's own icon takes priority over its category's icon, and the
     * result is null when neither exists.
     */
    public Bitmap getIconForMap(boolean doFetch, RangeEvento filterRange, int currentTargetsMask) {
        Bitmap res = null;
        if (filterRange == null) {
            res = getIcon(true);
        } else {
            Collection<PoiEvent> evs = getEventsMatchingFilter(filterRange, currentTargetsMask);
            int badgesNum = evs == null ? 0 : evs.size();
            boolean use_bullet = bull_txt != null;

            if (badgesNum == 0 && !use_bullet) {
                res = getIcon(doFetch);
            } else {
                DiskLruImageCache cache = DiskLruImageCache.getIstance();
                if (ico_nome != null) {
                    res = cache.getIcon(ico_nome, ico_date, badgesNum, getColore(), bull_txt, bull_color, bull_txt_color, doFetch);
                } else if (categoria != null && categoria.ico_nome != null) {
                    res = cache.getIcon(categoria.ico_nome, categoria.ico_date, badgesNum, categoria.cat_colore, bull_txt, bull_color, bull_txt_color, doFetch);
                }
            }

        }

        return res;
    }

    /**
     * Prefers the poi's own icon and falls back to the category's icon; returns null if neither is
     * named.
     */
    public Bitmap getIcon(boolean doFetch) {
        Bitmap res = null;
        DiskLruImageCache cache = DiskLruImageCache.getIstance();
        if (ico_nome != null) {
            res = cache.getIcon(ico_nome, ico_date, doFetch);
        } else if (categoria != null && categoria.ico_nome != null) {
            res = cache.getIcon(categoria.ico_nome, categoria.ico_date, doFetch);
        }
        return res;
    }

    /**
     * Returns the URL for the same icon that getIcon(boolean) would choose, or null.
     */
    public String getIcon() {
        return ico_nome != null ? DiskLruImageCache.img_url(ico_nome) : categoria != null && categoria.ico_nome != null ? DiskLruImageCache.img_url(categoria.ico_nome) : null;
    }

    public String getCatNome() {
        return categoria != null ? categoria.cat_nome : null;
    }

    /**
     * The marker carries this Poi as its data; when no bitmap is available, the map shows its
     * default marker icon.
     */
    public MarkerOptions getMarkerOption(RangeEvento filterRange, int currentTargetsMask) {

        MarkerOptions option = new MarkerOptions().data(this).position(getLanLng()).title(pun_nome).snippet(getCatNome());

        Bitmap bmp = getIconForMap(true, filterRange, currentTargetsMask);
        if (bmp != null)
            option.icon(BitmapDescriptorFactory.fromBitmap(bmp));

        return option;
    }

    @Override
    public String getTitle() {
        return pun_nome;
    }
}
