/*
 * Lists geocoding matches for a query string as Poi rows and, on click, asks the host activity to
 * move the map to the chosen point. The query is read from the "query" argument in onCreate, and a
 * Geocoder is created once the activity exists. The loader runs MapUtils.dosearch in the
 * background and wraps each result in a GoogleGeoPoi. The Geocoder is never queried; it serves
 * only as a gate, so when its creation failed the loader yields null instead of searching.
 */
package it.vallelia.view;

import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.controller.GenericListFragment;
import it.vallelia.model.GoogleGeoPoi;
import it.vallelia.model.Poi;
import it.vallelia.model.geocode.GecodeResult;
import it.vallelia.util.ValleliaUriParser;
import it.vallelia.util.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OldSearchFragment extends GenericListFragment<Poi> {
	
	private Geocoder mGeocoder;

	private String mQuery;

	public OldSearchFragment()
	{
		// single choice list
		super(1, 
				R.layout.simple_list_item_1, BabyApp.gInstance.getResources().getString(R.string.noresult), true);
	}
	
	
	public static Fragment newInstance(String query) {
		Fragment od = new OldSearchFragment();
		Bundle b = new Bundle();
		b.putString("query", query);
		od.setArguments(b);
		return od;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mQuery = this.getArguments().getString("query");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		try {
			// Any failure here leaves mGeocoder null, which makes the loader return null rather
			// than run the search.
			mGeocoder = new Geocoder(getActivity(), Locale.getDefault());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Poi poi = mAdapter.getItem(position);

		FragmentActivity activity = getActivity();
		if (activity instanceof ValleliaUriParser.WebCommands)
			  ((ValleliaUriParser.WebCommands)activity).gotoLocation(12,poi.pun_lat,poi.pun_lon, null, "search",true);
	}

	@Override
	public Loader<List<Poi>> onCreateLoader(int id, Bundle arg1) {
		return new GenericTaskLoader<Poi>(getActivity()){
			@Override
			public List<Poi> loadInBackground() {

				ArrayList<Poi> results = null;
				if (mGeocoder == null){
					return results;
				} else {
					
					GecodeResult.GoogleGeoCodeResponse res = MapUtils.dosearch(mQuery,null);
					
					// The capacity equals the result count, and each result becomes one
					// GoogleGeoPoi, in response order.
					results = new ArrayList<Poi>(res.results.length);
					for (GecodeResult p : res.results) {
						results.add(new GoogleGeoPoi(p));
					}
					return results;
				}

			}
		};
	}

}
