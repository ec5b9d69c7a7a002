/*
 * Adapter for one list that shows enabled news items first, then events from points of interest.
 * The events are filtered by the map screen's current date range and target mask and sorted by
 * distance from the map centre. Positions below filtered_news.size() map to News and the rest map
 * to Poi.PoiEvent, and getView picks the cell content by the item's runtime type. setNews feeds
 * doFilter, which rebuilds filtered_news. setPois rebuilds the event list from the activity's
 * state, and clearPois drops only the events.
 */
package it.vallelia.controller;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.model.LatLng;

import it.vallelia.R;
import it.vallelia.model.ConfigR;
import it.vallelia.model.News;
import it.vallelia.model.Poi;
import it.vallelia.model.RangeEvento;
import it.vallelia.util.RuntimeData;
import it.vallelia.view.BabyMainActivity;
import it.vallelia.view.CellTwoLines;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventsAdapter extends BaseAdapter {

	
	/**
	 * Unfiltered news exactly as passed to setNews; may be null, which doFilter tolerates.
	 */
	private List<News> news = new ArrayList<News>(); 
	private List<News> filtered_news = new ArrayList<News>(); 
	private List<Poi> mPois = new ArrayList<Poi>();
	private List<Poi.PoiEvent> mPoisEvents = new ArrayList<Poi.PoiEvent>();
	private final LayoutInflater mInflater;
	private BabyMainActivity mMapActivity;
	
	public final DateFormat dateformat = DateFormat.getDateInstance();
	

	public EventsAdapter(LayoutInflater inflater, BabyMainActivity mapActivity) {
		mInflater = inflater;
		mMapActivity = mapActivity;
	}

	public void clearPois() {
		// The size check skips a redraw when there are no events to remove.
		if (mPoisEvents.size() > 0) {
			mPoisEvents.clear();
			notifyDataSetChanged();
		}
	}
	@Override
	public int getCount() {
		return filtered_news.size()+mPoisEvents.size();
	}

	@Override
	public Object getItem(int position) {
		// With 2 filtered news and 3 events, position 1 is the second news item and position 4 is
		// mPoisEvents.get(2).
		return position<filtered_news.size()?filtered_news.get(position):mPoisEvents.get(position-filtered_news.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Range, mask and centre are read from the activity at call time, so this must be called again
	 * after any of them changes. Each Poi's distance is refreshed before sorting so that
	 * distComparator orders by the current centre.
	 */
	public void setPois(List<Poi> pois) {
		this.mPois = pois;
        this.mPoisEvents = new ArrayList<Poi.PoiEvent>();
        RangeEvento range = mMapActivity.getCurrentRangeEvento();
        int target = mMapActivity.getCurrentTargetEventsMask();

        LatLng center = mMapActivity.getCenter();
        
        for (Poi p: mPois) {         	
            p.updateDistance(center);                    	
        	mPoisEvents.addAll(p.getEventsMatchingFilter(range,target));
        }        
        
        Collections.sort(mPoisEvents,Poi.PoiEvent.distComparator);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		CellTwoLines item = (CellTwoLines) (view == null ? mInflater.inflate(R.layout.list_item_2_icon, parent, false) : view);		
		Object o = getItem(index);
		if (o instanceof News) {
			News n = (News) o;						
			item.setText1(n.getTitle());
			
			int color = n.getColor();
			// A color of 0 is treated as unset and falls back to black.
			if (color!=0) {
				item.setTextColor(color);
			} else {
				item.setTextColor(Color.BLACK);
			}
			
			int sub_color = n.getSubtitleColor();
			if (sub_color!=0) {
				item.setText2Color(sub_color);
			} else {
				item.setText2Color(Color.BLACK);
			}
			
			// Date and subtitle are joined with no separator; if both are missing, text2 becomes
			// null rather than an empty string.
			String s = "";
			if (n.news_date!=null) s+=dateformat.format(n.news_date);
			if (n.news_subtitle!=null) s+=n.news_subtitle;
			if (s.length()==0) s = null;
			item.setText2(s);
			
			String icon = n.getIcon();
			if (icon!=null) {
				item.setImageURL(icon);
			} else {
				// News without its own icon uses the configured default list icon.
				ConfigR c = RuntimeData.getConfig();
				item.setImageURL(c.getIcona(c.default_list_icona));
			}
			item.setTag(n);
		} else {
			
			Poi.PoiEvent p = (Poi.PoiEvent) o;
			String title = p.event_name;
			String desc = "";
			
			// Without an activity the event row shows an empty second line.
			if (mMapActivity!=null) {
				
		
				// Both dates are formatted in the POI's own time zone, so the event shows its
				// local days whatever the device zone is.
				SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
				df.setTimeZone(p.poi.getTimeZone());								
				desc = df.format(p.start) + " - " + df.format(p.end);
				
			}
	
			

			item.setText1(title);
			item.setText2(desc);
			item.setImageURL(p.poi.getIcon());
			item.setTag(p);
		}
		return item;
	}

	/**
	 * Keeps only news whose is_enabled() is true, preserving their order; a null news list just
	 * empties this part of the list.
	 */
	public void doFilter() {
		filtered_news.clear();
		if (news!=null) {
			for (News n: news) 
				if (n.is_enabled()) {
					filtered_news.add(n);
				}
		}
		notifyDataSetChanged();
	}
	public void setNews(ArrayList<News> news) {
		this.news=news;
		doFilter();
	}

}
