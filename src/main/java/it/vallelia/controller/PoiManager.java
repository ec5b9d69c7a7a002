/*
 * Keeps a local database table of POIs in step with downloaded batches and with the markers on the
 * map. storePois writes an incoming batch in one batch task: it inserts, updates or flags rows as
 * deleted, and recreates their feature and event rows. getVisibleMarkers and getMarkerIdsToRemove
 * use the onmap column as the record of which POIs have markers, pick the rows to add or drop for
 * a zoom and bounds, and flip that column. The static range and the target mask feed the
 * matchingEvents column, which updateMatchingEvents recomputes for every row with one raw SQL
 * update.
 */
package it.vallelia.controller;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import it.vallelia.model.Categoria;
import it.vallelia.model.Poi;
import it.vallelia.model.RangeEvento;
import it.vallelia.model.RemoteConfig;
import it.vallelia.model.TargetEvento;
import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.Utils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Manages all the pois active, coordinates database and maps
 */
public class PoiManager {
    private static TargetEvento currentTargetEvento = null;
    /**
     * Range set by setCurrentRangeEvento; while null, updateMatchingEvents applies no date filter.
     */
    private static RangeEvento currentRangeEvento = null;

    public static int getCurrentTargetEventsMask() {
        return TargetEvento.getCurrentMask();
    }

    /**
     * Only delegates to updateMatchingEvents, which rereads the current mask and range.
     */
    public static void updateCurrentTargetEvento() {
        updateMatchingEvents();
    }

    public static RangeEvento getCurrentRangeEvento() {
        return currentRangeEvento;
    }

    /**
     * Sets matchingEvents on every POI row to whether its id has a poi_events row passing the
     * filter. That filter is a date overlap test plus a target mask test. Example: no range and a
     * non-full mask of 5 give a subquery condition of targets_mask & 5 > 0.
     */
    private static void updateMatchingEvents() {
        // This fixed-width minute format sorts as text in the same order as in time, which the
        // string comparisons below depend on.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            String q = "UPDATE POIS SET matchingEvents= (pun_id in (select poi_id from poi_events where ";
            int currentmask = getCurrentTargetEventsMask();
            if (currentRangeEvento != null) {
                String start = dateFormatter.format(currentRangeEvento.realStart);
                String end = dateFormatter.format(currentRangeEvento.realEnd);
                // An event overlaps the range when it starts no later than the range end and ends
                // no earlier than the range start; a null start or end counts as open.
                q += " ((start <= '" + end;
                q += "' or start is null) and (end >= '" + start + "' or end is null))";
                // The joining " and " is added only when a mask condition follows the date
                // condition.
                if (currentmask != TargetEvento.fullmask)
                    q += " and ";
            }
            if (currentmask != TargetEvento.fullmask) {
                q += " (targets_mask & " + currentmask + "> 0) ";
            }
            q += "))";
            // On SQL failure the trace is printed and the column stays as it was.
            Poi.mDao.updateRaw(q);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentRangeEvento(RangeEvento cre) {
        // cre must not be null; its bounds are reset before it is stored and shared through
        // Utils.currentEventFilter, and the column is recomputed last so it reflects the new
        // range.
        cre.resetBounds();
        currentRangeEvento = cre;
        Utils.currentEventFilter = cre;
        updateMatchingEvents();
    }

    public static void storePois(final ArrayList<Poi> pois) {
        try {
            // All reads and writes run as one batch task; any exception inside is printed and
            // swallowed, so the caller gets no failure signal.
            Poi.mDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    boolean needs_config_update = false;
                    List<String> markersIDS = new ArrayList<String>(pois.size());
                    // Icon names already requested in this call, so each icon is fetched at most
                    // once per batch.
                    HashSet<String> dlist = new HashSet<String>();
                    int yes_cache_number = 0;
                    for (Poi poi : pois) {
                        markersIDS.add(poi.pun_id);
                        if ("YES".equalsIgnoreCase(poi.pun_cache))
                            yes_cache_number++;
                    }
                    QueryBuilder<Poi, String> query = Poi.mDao.queryBuilder();
                    //query returns the poi's present but we only select fields required to check if existed in db, avoiding problems for big blobs
                    query.selectColumns("pun_id", "pun_datau", "deleted", "onmap");
                    // Only rows already stored come back, so poisInDb.size() equals pois.size()
                    // when every incoming id exists and no id repeats.
                    query.where().in("pun_id", markersIDS);
                    List<Poi> poisInDb = query.query();
                    // When every incoming POI is a YES entry already in the database, nothing is
                    // written.
                    if (poisInDb.size() != pois.size() || yes_cache_number != pois.size()) {
                        //All poi in database must be processed (they could be or not on map)
                        HashMap<String, Poi> h = new HashMap<String, Poi>();
                        // Indexes the stored rows by id for the per-POI lookups below.
                        for (Poi p : poisInDb)
                            h.put(p.pun_id, p);
                        // Read once so every POI in the batch uses the same mask.
                        int currentmask = getCurrentTargetEventsMask();
                        for (Poi poi : pois) {
                            // A POI whose category cannot be resolved is skipped, and one config
                            // refresh runs after the loop.
                            if (poi.getCategoria() == null) {
                                needs_config_update = true;
                                continue; //wrong cat_id
                            }
                            boolean contained = h.containsKey(poi.pun_id);
                            if ("DELETE".equalsIgnoreCase(poi.pun_cache)) {
                                //Delete the poi (just flag now)
                                if (contained && !h.get(poi.pun_id).deleted) {
                                    poi.deleted = true;
                                    // The stored onmap flag is kept, so that the next marker pass
                                    // removes a marker already on the map.
                                    poi.onmap = h.get(poi.pun_id).onmap;
                                    // Feature and event rows go first, then the POI row is updated
                                    // with deleted set.
                                    DeleteBuilder<Poi.PoiFeature, String> deleteBuilder = Poi.PoiFeature.mDao.deleteBuilder();
                                    deleteBuilder.where().eq("poi_id", poi.pun_id);
                                    deleteBuilder.delete();
                                    DeleteBuilder<Poi.PoiEvent, String> deleteBuilderEv = Poi.PoiEvent.mDao.deleteBuilder();
                                    deleteBuilderEv.where().eq("poi_id", poi.pun_id);
                                    deleteBuilderEv.delete();
                                    Poi.mDao.update(poi);
                                }
                            } else {
                                //if yes cached and already in db do not take it again
                                if (contained && "YES".equalsIgnoreCase(poi.pun_cache))
                                    continue;
                                //If it is already in db and date is similar or null update not needed
                                if (contained) {
                                    // Example: stored row not deleted with date X, incoming date
                                    // X, skipped; stored row deleted, always rewritten; stored
                                    // date null but incoming non-null, rewritten.
                                    Poi p = h.get(poi.pun_id);
                                    // The POI is skipped when the stored row is not deleted and
                                    // both dates are null, or the stored date is non-null and equal.
                                    if (!p.deleted && (p.pun_datau == null && poi.pun_datau == null
                                            || p.pun_datau != null && p.pun_datau.equals(poi.pun_datau)))
                                        continue;
                                }
                                // Clears the flag so a previously deleted POI becomes eligible for
                                // the map again.
                                poi.deleted = false;
                                // Only an existing row with a NO entry is updated; every other
                                // case goes to create.
                                boolean isupdate = contained && "NO".equalsIgnoreCase(poi.pun_cache);
                                //Download icon
                                if (poi.ico_nome != null && !dlist.contains(poi.ico_nome)) {
                                    dlist.add(poi.ico_nome);
                                    // The fetch is given both the icon name and its date.
                                    DiskLruImageCache.getIstance().fetchIcon(poi.ico_nome, poi.ico_date);
                                }
                                // Both flags are recomputed before the write so the stored row
                                // already matches the current features, range and mask.
                                poi.updateMatchingFeatures();
                                poi.updateMatchingEvents(PoiManager.getCurrentRangeEvento(), currentmask);
                                if (isupdate) {
                                    //we need to delete the PoiFeatures and event, because will be recreated
                                    DeleteBuilder<Poi.PoiFeature, String> deleteBuilder = Poi.PoiFeature.mDao.deleteBuilder();
                                    deleteBuilder.where().eq("poi_id", poi.pun_id);
                                    deleteBuilder.delete();
                                    DeleteBuilder<Poi.PoiEvent, String> deleteBuilderEv = Poi.PoiEvent.mDao.deleteBuilder();
                                    deleteBuilderEv.where().eq("poi_id", poi.pun_id);
                                    deleteBuilderEv.delete();
                                    Poi.mDao.update(poi);
                                } else
                                    Poi.mDao.create(poi);
                                //The relations need the stored poi as foreign key
                                if (poi.pun_feat != null)
                                    for (Poi.PoiFeature feature : poi.pun_feat) {
                                        feature.poi = poi;
                                        Poi.PoiFeature.mDao.create(feature);
                                    }
                                if (poi.pun_event != null)
                                    for (Poi.PoiEvent event : poi.pun_event) {
                                        event.poi = poi;
                                        Poi.PoiEvent.mDao.create(event);
                                    }
                            }
                        }
                        // Refreshes the remote config once per batch, however many POIs had an
                        // unknown category.
                        if (needs_config_update) {
                            RemoteConfig.updateConfig();
                        }
                    }
                    return null;
                }
            });

        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    /***
     * Returns the ids of the pois on the map that are no longer to be shown
     * and flags them as off the map
     *
     */
    public static synchronized List<String> getMarkerIdsToRemove(float zoom, LatLngBounds bb) {
        try {
            QueryBuilder<Categoria, Integer> queryCategs = Categoria.mDao.queryBuilder();
            // Subquery of unchecked category ids used in the IN condition below.
            queryCategs.selectColumns("cat_id");
            queryCategs.where().eq("checked", false);
            QueryBuilder<Poi, String> query = Poi.mDao.queryBuilder();
            Where<Poi, String> where1 = query.where();
            /*where -> on_map, cat_id not checked, not in bounds*/
            if (bb.southwest.longitude > bb.northeast.longitude) {
                // A POI on the map is removed when any one holds: outside the box, deleted,
                // minimum zoom above the current zoom, category unchecked, features not matching,
                // or an event whose events do not match.
                where1.and(where1.eq("onmap", true),
                        where1.or(where1.and(where1.not(where1.between("pun_lon", -180, bb.northeast.longitude)),
                                        where1.not(where1.between("pun_lon", bb.southwest.longitude, 180))),
                                where1.eq("deleted", true),
                                where1.not(where1.between("pun_lat", bb.southwest.latitude, bb.northeast.latitude)),
                                where1.gt("pun_zoom", zoom),
                                where1.in("cat_id", queryCategs),
                                where1.eq("matchingFeatures", false),
                                where1.and(where1.eq("isevento", true), where1.eq("matchingEvents", false))));
            } else {
                // Normal box: outside means longitude or latitude outside the single range.
                where1.and(where1.eq("onmap", true),
                        where1.or(where1.not(where1.between("pun_lon", bb.southwest.longitude, bb.northeast.longitude)),
                                where1.not(where1.between("pun_lat", bb.southwest.latitude, bb.northeast.latitude)),
                                where1.gt("pun_zoom", zoom),
                                where1.eq("deleted", true),
                                where1.in("cat_id", queryCategs),
                                where1.eq("matchingFeatures", false),
                                where1.and(where1.eq("isevento", true), where1.eq("matchingEvents", false))
                        ));
            }
            //Query and log
            List<Poi> pois = query.query();
            Utils.DebugLog(pois.size() + " POIS TO REMOVE ");
            // Returns null, not an empty list, when nothing is to be removed; null is also
            // returned on any exception.
            if (pois.size() == 0) return null;
            //Prepare output
            List<String> markersIDS = new ArrayList<String>(pois.size());
            //Collect the ids and flag as off the map
            for (Poi poi : pois) {
                markersIDS.add(poi.pun_id);
                // Sets the flag in memory only; the update below writes it for all ids at once.
                poi.onmap = false;
            }

            // One UPDATE flags every selected row off the map so the next call does not pick them
            // again.
            UpdateBuilder<Poi, String> updateBuilder = Poi.mDao.updateBuilder();
            updateBuilder.where().in("pun_id", markersIDS);
            updateBuilder.updateColumnValue("onmap", false);
            updateBuilder.update();
            return markersIDS;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Distinct categories with at least one POI flagged onmap; null if the query fails.
     */
    public static List<Categoria> getVisibleCategories() {
        List<Categoria> categs = null;
        try {
            QueryBuilder<Poi, String> queryPois = Poi.mDao.queryBuilder();
            queryPois.where().eq("onmap", true);
            QueryBuilder<Categoria, Integer> queryCategs = Categoria.mDao.queryBuilder();
            categs = queryCategs.join(queryPois).distinct().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return categs;
    }

    /**
     * POIs flagged onmap, limited to one category when categ is not null; null if the query fails.
     */
    public static List<Poi> getVisiblePois(Categoria categ) {
        List<Poi> pois = null;
        try {
            QueryBuilder<Poi, String> queryPois = Poi.mDao.queryBuilder();
            Where<Poi, String> where = queryPois.where();
            where.eq("onmap", true);
            if (categ != null) {
                where.and().eq("cat_id", categ);
            }

            pois = queryPois.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return pois;
    }

    /**
     * Returns the marker options of the pois to be added to the map for the
     * given zoom and bounds, and flags them as on the map
     *
     */
    public static synchronized List<MarkerOptions> getVisibleMarkers(float zoom, LatLngBounds bb) {
        // The join with checked categories keeps only POIs whose category is checked.
        try {
            QueryBuilder<Categoria, Integer> queryCategs = Categoria.mDao.queryBuilder();
            queryCategs.where().eq("checked", true);
            QueryBuilder<Poi, String> queryPois = Poi.mDao.queryBuilder();
            Where<Poi, String> where1 = queryPois.where();
            // The conditions are the reverse of the removal test: not yet on the map, features
            // matching, not deleted, either not an event or with matching events, inside the box,
            // and a minimum zoom at or below the current one. Example at zoom 12: pun_zoom 10
            // qualifies, 14 does not.
            if (bb.southwest.longitude > bb.northeast.longitude) {
                where1.and(where1.eq("onmap", false),
                        where1.eq("matchingFeatures", true), where1.eq("deleted", false),
                        where1.or(where1.eq("isevento", false), where1.eq("matchingevents", true)),
                        where1.between("pun_lat", bb.southwest.latitude, bb.northeast.latitude),
                        where1.or(where1.between("pun_lon", -180, bb.northeast.longitude), where1.between("pun_lon", bb.southwest.longitude, 180)),
                        where1.le("pun_zoom", zoom));
            } else {
                where1.and(where1.eq("onmap", false),
                        where1.eq("matchingFeatures", true), where1.eq("deleted", false),
                        where1.or(where1.eq("isevento", false), where1.eq("matchingevents", true)),
                        where1.between("pun_lon", bb.southwest.longitude, bb.northeast.longitude),
                        where1.between("pun_lat", bb.southwest.latitude, bb.northeast.latitude),
                        where1.le("pun_zoom", zoom));
            }
            //Query and log
            List<Poi> pois = queryPois.join(queryCategs).query();
            Utils.DebugLog(">>>" + pois.size() + "POIS TO ADD ");
            List<MarkerOptions> markers = new ArrayList<MarkerOptions>(pois.size());
            // An empty result gives an empty list, while an exception gives null.
            if (pois.size() == 0) return markers;
            //Prepare output
            List<String> markersIDS = new ArrayList<String>(pois.size());
            //Create the markers and flag as on the map
            int currentmask = getCurrentTargetEventsMask();
            for (Poi poi : pois) {
                // Each marker is built with the current range and the mask read once above.
                MarkerOptions marker = poi.getMarkerOption(getCurrentRangeEvento(), currentmask);
                markers.add(marker);
                markersIDS.add(poi.pun_id);
                poi.onmap = true;
            }
            // Persists onmap for all added ids in one update, so the next pass treats them as
            // already shown.
            UpdateBuilder<Poi, String> updateBuilder = Poi.mDao.updateBuilder();
            updateBuilder.where().in("pun_id", markersIDS);
            updateBuilder.updateColumnValue("onmap", true);
            updateBuilder.update();
            return markers;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
