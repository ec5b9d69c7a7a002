/*
 * A list fragment that shows news for the map area of its host BabyMainActivity, optionally mixed
 * with points of interest. getNews skips the network when the last loaded MapAreaZoom still covers
 * the current bounds and zoom, and only refilters the adapter. Otherwise it loads a NewsResponse
 * on the serial executor, keeps its covered area, and shows or hides POIs as the response asks.
 * POIs load in a separate task on the thread pool, sorted by distance from the map centre. The
 * list refreshes on resume and on the local "it.vallelia.updatedmap" broadcast; the receiver is
 * registered only between onResume and onPause.
 */
package it.vallelia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.controller.NewsAdapter;
import it.vallelia.controller.PoiManager;
import it.vallelia.model.MapAreaZoom;
import it.vallelia.model.News;
import it.vallelia.model.NewsResponse;
import it.vallelia.model.Poi;
import it.vallelia.util.ValleliaUriParser;

import java.util.Collections;
import java.util.List;

public class NewsFragment extends ListFragment implements Refreshable {
    
	/**
	 * Argument key for extra request parameters, which are passed unchanged to NewsResponse.get.
	 */
	protected static final String PARAM_NEWSPARAM = "params";
    private String currentParameters;

    protected final String track_tag="select_news";
    
    protected NewsAdapter mAdapter;
    /**
     * At most one pending task of each kind is kept; starting a new one cancels the previous one.
     */
    protected AsyncTask<?,?,?> currentTaskNews;
    protected AsyncTask<?,?,?> currentTaskPois;
    
    /**
     * Remembers that POIs are listed, so that refiltering or a failed news load reloads them.
     */
    protected boolean showing_pois = false;
    
	/**
	 * The area the current news was loaded for; it is replaced by each successful response's
	 * covered area.
	 */
	private MapAreaZoom currentNewsArea = new MapAreaZoom();
    
	public NewsFragment(){
		
	}
	
	protected void setAdapter(LayoutInflater inflater){
		mAdapter = new NewsAdapter(getActivity(), inflater);
		setListAdapter(mAdapter);
	}
	
	/**
	 * The configuration key handed to NewsResponse.get; a subclass can override it to load another
	 * list.
	 */
	public String getConfigUrl(){
		return "news_url";
	}
	
	@Override
    public void refresh() {
		setListShown(false);
		getNews();
    }
	
	public void hideMapPois(){
		showing_pois = false;
		// The pending POI task is cancelled so that a late result cannot put POIs back;
		// onPostExecute checks isCancelled.
		if (currentTaskPois != null && !currentTaskPois.isCancelled()) {
			currentTaskPois.cancel(true);
		}
		mAdapter.clearPois();
	}
	
	public void updateMapPois(){
		showing_pois = true;
		if (currentTaskPois != null && !currentTaskPois.isCancelled()) {
			currentTaskPois.cancel(true);
		}
        FragmentActivity activity = getActivity();
        final LatLng center;

        // Without a BabyMainActivity host the centre is null, and the POIs keep the order
        // PoiManager returns.
        if (activity instanceof BabyMainActivity) {
        	center = ((BabyMainActivity) activity).getCenter();
        } else {
        	center = null;
        }
        currentTaskPois = new AsyncTask<Void, Void, List<Poi>>() {
        	
            @Override
            protected List<Poi> doInBackground(Void... params) {
            	List<Poi> pois = PoiManager.getVisiblePois(null);
            	if(center!=null){
	            	// updateDistance changes the Poi objects themselves, and the sort reorders the
	            	// returned list in place.
	            	for(Poi p : pois){
	            		p.updateDistance(center);
	            	}
	            	Collections.sort(pois, Poi.distComparator);
            	}
            	return pois;
            }

            @Override
            protected void onPostExecute(List<Poi> result) {
            	
            	// isAdded guards against delivering results to a fragment that has been detached
            	// meanwhile.
            	if (!isCancelled() && result != null && isAdded() ) {
            		mAdapter.setPois(result);
            	}
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void getNews() {
		// A null bounds and zoom 0 are used when the host is not a BabyMainActivity.
		LatLngBounds bounds = null;
		int zoom = 0;
		
        final FragmentActivity activity = getActivity();
        if (activity instanceof BabyMainActivity) {
        	BabyMainActivity bma = ((BabyMainActivity)activity);
        	bounds = bma.getBounds();
			zoom = bma.getZoom();
        }
        
        
        // When the area is already covered, the list is only refiltered, and POIs are reloaded if
        // shown.
        if (currentNewsArea.coversPosition(bounds, zoom,true)) {
        	// Area already loaded: only refilter the current news
        	if (mAdapter != null) {
	        	mAdapter.doFilter();
	        	setListShown(true);
	        	if (showing_pois){
	    			updateMapPois();
	    		}
        	}
        	return;
		}
        
        if(currentTaskNews!=null && !currentTaskNews.isCancelled()){
        	currentTaskNews.cancel(true);
        }
        // Final copies are needed for the anonymous task to capture these values.
        final LatLngBounds boundsCopy = bounds;
        final int zoomCopy = zoom;
        
        
		
		currentTaskNews = new AsyncTask<Void, Void, NewsResponse>() {

			@Override
			protected NewsResponse doInBackground(Void... params) {
				// Without bounds, the overload taking null is used instead of zoom plus bounds.
				return (boundsCopy!=null)
						? NewsResponse.get(getConfigUrl(), zoomCopy, boundsCopy,currentParameters)
						: NewsResponse.get(getConfigUrl(), null,currentParameters);
			}

			@Override
			protected void onPostExecute(NewsResponse result) {
				currentTaskNews = null;
				if (isAdded()) {
					// A null result means the load failed: the news is cleared and a toast is
					// shown. A result that arrives after cancellation keeps the current news. In
					// both cases POIs are reloaded if shown.
					if (!isCancelled() && result != null) {
						currentNewsArea = result.getCoveredArea();
						mAdapter.setmNews(result.news);
						if(result.show_pois){
							updateMapPois();
						} else {
							hideMapPois();
						}
						setListShown(true);
					} else {
						if (result == null) {
							mAdapter.setmNews(null);
							// Uses the activity captured when the load started, not getActivity.
							Toast.makeText(activity,
									activity.getString(R.string.connection_problem),
									Toast.LENGTH_LONG).show();
						}
						if (showing_pois) {
							updateMapPois();
						}
						setListShown(true);
					}
				}
			}

		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	
	}
	@Override
	public void onResume() {
		super.onResume();
		BabyApp.trackScreen("News screen");
		
		//registro il broadcast receiver
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mUpdateReceiver,
		      new IntentFilter("it.vallelia.updatedmap"));
		
		// Every resume triggers a refresh, which goes to the network only if the map area changed.
		refresh();		
	}
	
	@Override
    public void onPause() {
        super.onPause();
		// Unregister since the fragment is no longer in the foreground.
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mUpdateReceiver);
    }
	
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FragmentActivity activity = getActivity();
			// Map updates only reload the list while the left panel is visible.
			if(activity instanceof BabyMainActivity && 
					((BabyMainActivity)activity).isLeftPanelVisible()){
				refresh();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Bundle args = getArguments();
	    // currentParameters stays null when there are no arguments or no such key.
	    if (args != null && args.containsKey(PARAM_NEWSPARAM)) {
            currentParameters = args.getString(PARAM_NEWSPARAM);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundColor(Color.WHITE);
        
        // The adapter is created once per fragment instance. Creating it also resets the area, so
        // the next getNews reloads.
        if (mAdapter == null) {
        	currentNewsArea = new MapAreaZoom();
        	setAdapter(inflater);
        }
        
        return v;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Adapter items are News or Poi; any other type is ignored.
        Object o = mAdapter.getItem(position);
        
        if (o instanceof News) {
        	News n = (News)o;
        	
        	BabyApp.trackEvent("tab_menu", track_tag, n.news_id+"");
            // The news action URL is handled with "news" as its source.
            ValleliaUriParser.ManageBabyotUrl(n.news_action, getActivity(), null, "news", true);
       } else if(o instanceof Poi) {
        	Poi p = (Poi)o;
        	
        	BabyApp.trackEvent("tab_menu", "select_poi", p.getTrackId());
            
        	FragmentActivity activity = getActivity();
            // POI selection only works with a BabyMainActivity host, which selects the POI on the
            // map and closes the panel when running on a phone.
            if (activity instanceof BabyMainActivity) {                	
            	((BabyMainActivity) activity).selectPoi(p, null);
            	((BabyMainActivity) activity).closeIfPhone();
            }
        }
    }
    
    public static NewsFragment newInstance(String params){

        NewsFragment f = new NewsFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_NEWSPARAM, params);
        f.setArguments(args);
        return f;
    }

}
