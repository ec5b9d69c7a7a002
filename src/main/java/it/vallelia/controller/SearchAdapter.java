/*
 * Shows search results as one list made of five sections in fixed order: news, app POIs, Google
 * POIs, lower news and lower POIs. mNews and mPois come from NewsAdapter. Google results that
 * arrive before the app's response are held as pending and moved in when setAppResult runs, so
 * they never show without the app's results. resetSearch prepares the state for a new search, and
 * POI rows show the distance from the map center.
 */
package it.vallelia.controller;

import android.view.LayoutInflater;

import it.vallelia.model.News;
import it.vallelia.model.Poi;
import it.vallelia.model.SearchResponse;
import it.vallelia.util.StringUtil;
import it.vallelia.view.BabyMainActivity;
import it.vallelia.view.CellTwoLines;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchAdapter
 * <p/>
 * Manages the search results
 */
public class SearchAdapter extends NewsAdapter {
    private BabyMainActivity mMapActivity;
    /**
     * Google result received before the app result; null when none is waiting.
     */
    private List<Poi> mPoisGooglePending = null;

    private List<Poi> mPoisGoogle = new ArrayList<Poi>();

    private List<News> mNews_down = new ArrayList<News>();
    private List<Poi> mPoisDown = new ArrayList<Poi>();
    /**
     * True once setAppResult has run since the last reset.
     */
    private boolean vallelia_ready = false;

    public SearchAdapter(LayoutInflater inflater, BabyMainActivity mapActivity) {
        super(mapActivity, inflater);
        mMapActivity = mapActivity;
    }

    /**
     * Does not notify the list or clear the inherited mNews and mPois.
     */
    public void resetSearch() {
        vallelia_ready = false;
        mPoisGoogle = new ArrayList<Poi>();
        mPoisGooglePending = null;
        mNews_down = new ArrayList<News>();
        mPoisDown = new ArrayList<Poi>();
    }

    @Override
    public int getCount() {
        // Total of all five sections.
        return mNews.size() + mPois.size() + mPoisGoogle.size() + mNews_down.size() + mPoisDown.size();
    }

    @Override
    public Object getItem(int position) {
        // The position is reduced by each section's size until it falls inside one. Example: 2
        // news, 3 POIs, 1 Google POI: position 5 becomes 3, then 0, giving the Google POI; a
        // position past the total gives null.
        Object o;
        if (position < mNews.size())
            o = mNews.get(position);
        else {
            position -= mNews.size();
            if (position < mPois.size())
                o = mPois.get(position);
            else {
                position -= mPois.size();
                if (position < mPoisGoogle.size())
                    o = mPoisGoogle.get(position);
                else {
                    position -= mPoisGoogle.size();
                    if (position < mNews_down.size())
                        o = mNews_down.get(position);
                    else {
                        position -= mNews_down.size();
                        if (position < mPoisDown.size())
                            o = mPoisDown.get(position);
                        else
                            o = null;
                    }
                }
            }
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Before the app result is ready, only the latest Google list is kept as pending and nothing
     * redraws.
     */
    public void setGoogleResult(List<Poi> pois) {
        if (!vallelia_ready)
            mPoisGooglePending = pois;
        else {
            mPoisGoogle = pois;
            notifyDataSetChanged();
        }
    }

    /**
     * Marks the app result ready and moves any pending Google list into place. A null response
     * keeps the previous lists, and null lists are replaced by empty ones so getCount and getItem
     * never meet null.
     */
    public void setAppResult(SearchResponse response) {
        vallelia_ready = true;
        if (mPoisGooglePending != null) {
            mPoisGoogle = mPoisGooglePending;
            mPoisGooglePending = null;
        }
        if (response != null) {
            mPois = response.pois;
            mNews = response.news;
            mNews_down = response.news_down;
            mPoisDown = response.pois_down;
        }
        if (mPois == null) mPois = new ArrayList<Poi>();
        if (mPoisDown == null) mPoisDown = new ArrayList<Poi>();
        if (mNews == null) mNews = new ArrayList<News>();
        if (mNews_down == null) mNews_down = new ArrayList<News>();
        notifyDataSetChanged();
    }


    @Override
    protected void setViewForPoi(Poi p, CellTwoLines item) {
        item.setText1(p.getTitle());
        // Needs a non-null map activity, since the distance is computed from its center.
        item.setText2(StringUtil.niceDistanceString(mMapActivity.distanceFromCenter(p.getLanLng())));
        item.setImageURL(p.getIcon());
        item.setTag(p);
    }
}
