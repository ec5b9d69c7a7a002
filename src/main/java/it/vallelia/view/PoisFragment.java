/*
 * Keeps a list of one category's POIs in step with the map. It reloads on resume, on refresh, and
 * whenever the local broadcast "it.vallelia.updatedmap" arrives while the receiver is registered
 * between onResume and onPause. Each reload cancels the previous AsyncTask and captures the map
 * center, then in the background fetches the visible POIs, updates their distances and sorts them
 * before handing the list to PoiAdapter. The category id travels in the arguments Bundle and is
 * resolved in onCreate.
 */
package it.vallelia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.controller.PoiAdapter;
import it.vallelia.controller.PoiManager;
import it.vallelia.model.Categoria;
import it.vallelia.model.Poi;

import java.util.Collections;
import java.util.List;

/**
 * Lists the visible POIs of a category, sorted by distance from the map center,
 * and selects a POI on the map when clicked
 */
public class PoisFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {

	protected final String track_tag = "select_pois";
	
	private static final String PARAM_CAT_ID = "cat_id";
	
	private PoiAdapter mAdapter;
	/**
	 * Holds the latest reload; it is replaced on each updatePois, and a superseded task is
	 * cancelled so its result is dropped.
	 */
	private AsyncTask<Void,Void,List<Poi>> currentTask;

	private Categoria currentCat;

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FragmentActivity activity = getActivity();
			// Broadcasts are ignored when the fragment is detached (getActivity is null) or hosted
			// by another activity.
			if (activity instanceof BabyMainActivity)
				updatePois();
		}
	};

	@Override
	public void refresh() {
		updatePois();
	}

	public void updatePois(){
		// Cancelling the earlier task makes its onPostExecute return early, so it cannot overwrite
		// newer results.
		if (currentTask != null && !currentTask.isCancelled()) {
			currentTask.cancel(true);
		}
		FragmentActivity activity = getActivity();
		// Captured before the task starts, so the background work uses the center as it was at
		// request time; it is null when the host is not BabyMainActivity.
		final LatLng center;
		if (activity instanceof BabyMainActivity)
			center = ((BabyMainActivity)activity).getCenter();
		else center = null;
		
		currentTask = new AsyncTask<Void,Void,List<Poi>>(){

			@Override
			protected List<Poi> doInBackground(Void... params) {
				List<Poi> pois = PoiManager.getVisiblePois(currentCat);
				//update the distance to the center
				if (center!=null){
					for (Poi p : pois){
						p.updateDistance(center);
					}
					// Sorts the list from PoiManager in place by the distances just computed; with
					// no center, neither step runs and PoiManager's order is kept.
					Collections.sort(pois, Poi.distComparator);
				}
				return pois;
			}

			@Override
			protected void onPostExecute(List<Poi> result) {
				if (isCancelled()) return;
				if (result!=null)
					mAdapter.setPois(result);
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BabyApp.trackScreen("Poi screen");
		// Registered here and removed in onPause, so map-update broadcasts trigger reloads only
		// while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("it.vallelia.updatedmap"));
		updatePois();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// Without the cat_id argument, currentCat stays null and null is what
		// PoiManager.getVisiblePois receives.
		if (b != null && b.containsKey(PARAM_CAT_ID))
			currentCat = Categoria.byId(b.getInt(PARAM_CAT_ID));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mAdapter is created here, and onPostExecute writes into it; onResume, which starts the
		// first reload, comes after onCreateView in the fragment lifecycle.
		mAdapter = new PoiAdapter(inflater, (BabyMainActivity) getActivity());
		final ListView listView = (ListView) inflater.inflate(R.layout.listview,  null, false);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		return listView;
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FragmentActivity activity = getActivity();
		Poi p = mAdapter.getItem(position);
		// Tracked before the host check, so a click is logged even when no selection follows.
		BabyApp.trackEvent("tab_menu", "select_poi", p.getTrackId());
		
		if (activity instanceof BabyMainActivity){
			((BabyMainActivity)activity).selectPoi(p, null);	
			((BabyMainActivity)activity).closeIfPhone();
		}
	}

	public static Fragment newInstance(int catIdSelected) {
		Fragment pf = new PoisFragment();
		Bundle b = new Bundle();
		b.putInt(PARAM_CAT_ID, catIdSelected);
		pf.setArguments(b);
		return pf;
	}

}
