/*
 * Runs one query against two sources at once and shows both in a single list. updateSearch resets
 * the SearchAdapter and cancels earlier tasks. It then starts an app search, whose POIs are stored
 * in PoiManager, and a geocoding search, whose results are filtered by the configured search
 * bounds. Each task delivers its part to the adapter on its own and shows the list. The query
 * comes from the "query" argument, and searches start on refresh or on resume when the left panel
 * is visible. Clicks route local POIs, geocoded places and news through BabyMainActivity.
 */
package it.vallelia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import it.vallelia.BabyApp;
import it.vallelia.controller.PoiManager;
import it.vallelia.controller.SearchAdapter;
import it.vallelia.model.GoogleGeoPoi;
import it.vallelia.model.News;
import it.vallelia.model.Poi;
import it.vallelia.model.SearchResponse;
import it.vallelia.model.geocode.GecodeResult;
import it.vallelia.util.ValleliaUriParser;
import it.vallelia.util.MapUtils;
import it.vallelia.util.RuntimeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends ListFragment implements Refreshable {

	private static final String TAG = "SearchFragment";
	private SearchAdapter mAdapter;
	private String mQuery;
	
	/**
	 * There is one task per source, so each can be cancelled separately and can deliver without
	 * waiting for the other.
	 */
	private AsyncTask<Void,Void,SearchResponse> currentTaskApp;
	private AsyncTask<Void,Void,List<Poi>> currentTaskGoogle;

	//messages
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A map update only redraws the rows; no search is rerun.
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void refresh() {
		//carica i poi
		
		updateSearch();
	}
	
	public void updateSearch(){
		// The list stays hidden until a task delivers. Either task's onPostExecute shows it, so
		// one source's results can appear before the other finishes.
		setListShown(false);
		// Cleared first so the results of both new tasks land on an empty adapter.
		mAdapter.resetSearch();
		//cancel previous task
		if (currentTaskGoogle != null && ! currentTaskGoogle.isCancelled() ) {
			currentTaskGoogle.cancel(true);
		}
		if (currentTaskApp != null && ! currentTaskApp.isCancelled() ) {
			currentTaskApp.cancel(true);
		}
		
		//track search
		BabyApp.trackEvent("search", "dosearch",mQuery);
		
		currentTaskApp = new AsyncTask<Void,Void,SearchResponse>(){
			@Override
			protected SearchResponse doInBackground(Void... params) {
				// Both pois and pois_down are stored in PoiManager before returning; a null
				// response stores nothing and is still handed to the adapter.
				SearchResponse result = SearchResponse.doSearch(mQuery);
				if (result!=null){
					//we save all the pois 
					PoiManager.storePois(result.pois);
					PoiManager.storePois(result.pois_down);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(SearchResponse result) {
				if (isCancelled()) return;
				// isAdded keeps a late result from touching the list after the fragment has left
				// its activity.
				if (isAdded() ){
					mAdapter.setAppResult(result);
					setListShown(true);
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		currentTaskGoogle = new AsyncTask<Void,Void,List<Poi>>(){

			@Override
			protected List<Poi> doInBackground(Void... params) {
				GecodeResult.GoogleGeoCodeResponse res = MapUtils.dosearch(mQuery,null);
				ArrayList<Poi> results;
				// A null response or a null result array yields an empty list, so the adapter
				// still receives a non-null result.
				if (res != null && res.results !=null) {
					results = new ArrayList<Poi>(res.results.length);
					//update result with search bounds
					HashMap<String,Double> bounds = RuntimeData.getConfig().search_bounds;
					// All four bounds default to 0. Filtering applies only when the config has a
					// bounds map and at least one bound is non-zero.
					double s_latmin=0,s_latmax=0,s_lonmin=0, s_lonmax=0;
					if (bounds != null){
						s_latmin = bounds.get("s_latmin");
						s_latmax= bounds.get("s_latmax");
						s_lonmin= bounds.get("s_lonmin");
						s_lonmax= bounds.get("s_lonmax");
					}
					for (GecodeResult p : res.results) {
						
						if (bounds != null && (s_latmin !=0 || s_latmax != 0 || s_lonmin != 0 || s_lonmax != 0)){
							LatLng coords = p.getLatLng();
							
							// A result is dropped when it lies outside the box on either axis. For
							// example, with s_latmin 45 and s_latmax 46, a result at latitude 46.2
							// is skipped whatever its longitude.
							if (s_latmax < coords.latitude || s_latmin > coords.latitude
									|| s_lonmax < coords.longitude || s_lonmin > coords.longitude ){
								// skipped
								Log.i(TAG,"skipped " + p);
								continue;
							}							
							
						}
						
						results.add(new GoogleGeoPoi(p));	
					}
				} else {
					results = new ArrayList<Poi>();
				}
				return results;	
			}
			
			@Override
			protected void onPostExecute(List<Poi> result) {
				if (isCancelled()) return;
				// Unlike the app task, a null list is never passed on here.
				if (result!=null && isAdded() ) {
					mAdapter.setGoogleResult(result);
					setListShown(true);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b!=null && b.containsKey("query"))
			mQuery = getArguments().getString("query");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAdapter = new SearchAdapter(inflater,(BabyMainActivity) getActivity());
		setListAdapter(mAdapter);
		// The adapter is set before super.onCreateView builds the ListFragment's list, and the
		// white background goes on the root it returns.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		v.setBackgroundColor(Color.WHITE);
		return v;
	}
	
	@Override
	public void onDestroy() {
		// Both tasks are cancelled so that neither delivers results to a destroyed fragment.
		if (currentTaskApp != null && ! currentTaskApp.isCancelled() ) {
			currentTaskApp.cancel(true);
		}
		
		if (currentTaskGoogle != null && ! currentTaskGoogle.isCancelled() ) {
			currentTaskGoogle.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("it.vallelia.updatedmap"));
		// On resume, a search runs only when the left panel is visible; otherwise it waits for the
		// host to call refresh.
		if (activity instanceof BabyMainActivity && ((BabyMainActivity)activity).isLeftPanelVisible())
			refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	/** on click on an object of the search */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		FragmentActivity activity = getActivity();
		if (activity instanceof BabyMainActivity){
			Object resp = mAdapter.getItem(position);
			// GoogleGeoPoi is tested first because it is also a Poi and would otherwise be tracked
			// and handled as a local result.
			if (resp instanceof GoogleGeoPoi) {
				BabyApp.trackEvent("search", "select_google", ((GoogleGeoPoi)resp).getTrackId());
				((BabyMainActivity)activity).setResultSearch((GoogleGeoPoi)resp);
			} else if (resp instanceof Poi ) {
				BabyApp.trackEvent("search", "select_local", ((Poi)resp).getTrackId());
				((BabyMainActivity)activity).setResultSearch((Poi)resp);
			}

			// Checked separately from the Poi branches. A news row opens its action through the
			// uri parser with the "news" source and then closes the popup.
			if (resp instanceof News) {
				News n = (News)resp;
				
				BabyApp.trackEvent("search", "select_news", ""+n.news_id);
				
				// open the news url			
				ValleliaUriParser.ManageBabyotUrl(n.news_action, getActivity(), null,  "news" , true);
				
				((BabyMainActivity)activity).closePopup();
			}
			
		}
	}
	
	public static Fragment newInstance(String query) {
		ListFragment fragment = new SearchFragment();
		Bundle b = new Bundle();
		b.putString("query", query);
		fragment.setArguments(b);
		return fragment;
	}
	
}
