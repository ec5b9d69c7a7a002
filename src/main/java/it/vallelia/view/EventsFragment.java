/*
 * Lists news and events, and keeps a list of POIs that have matching events in the same adapter.
 * refresh fetches news for the host map's bounds and zoom, unless the last response's covered area
 * already includes them; in that case the adapter only re-filters. The POI list is rebuilt in the
 * background from PoiManager, filtered by the activity's current range and target mask, and sorted
 * by distance from the map centre. onResume sets the title, listens for "it.vallelia.updatedmap"
 * broadcasts that trigger refresh, and refreshes; onPause stops listening. Fragments made by
 * newInstance take either a category or URL parameters, and non-empty parameters start with POIs
 * hidden.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.controller.EventsAdapter;
import it.vallelia.controller.PoiManager;
import it.vallelia.model.Categoria;
import it.vallelia.model.ConfigR;
import it.vallelia.model.HolderCurrentRange;
import it.vallelia.model.MapAreaZoom;
import it.vallelia.model.News;
import it.vallelia.model.NewsResponse;
import it.vallelia.model.Poi;
import it.vallelia.model.RangeEvento;
import it.vallelia.util.ValleliaUriParser;
import it.vallelia.util.RuntimeData;
import it.vallelia.view.mixins.TabHosted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventsFragment extends Fragment implements
		android.widget.AdapterView.OnItemClickListener, Refreshable {
	private EventsAdapter mAdapter;
	private View _content;
	private ImageButton _filterButton;
	private ListView _listView;
	private TextView _textTitle;

	private Categoria currentCat;

	/**
	 * Query parameters passed to every NewsResponse.get call; when non-empty, onCreate starts with
	 * POIs hidden.
	 */
	private String currentParameters; // url params

	/**
	 * The running news fetch, cleared in onPostExecute; getNews cancels it before starting
	 * another.
	 */
	protected AsyncTask<?, ?, ?> currentTaskNews;

	private AsyncTask<Void, Void, List<Poi>> currentTaskPois;

	/**
	 * Replaced by the covered area of each successful news response and tested in getNews to skip
	 * a network fetch.
	 */
	private MapAreaZoom currentNewsArea = new MapAreaZoom();

	/**
	 * Set by updateMapPois, hideMapPois and onCreate; refresh and failed fetches reload POIs only
	 * while it is true.
	 */
	protected boolean showing_pois = true;

	/**
	 * Config key passed to NewsResponse.get to choose the news endpoint.
	 */
	public String getConfigUrl() {
		return "events_url";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a BabyMainActivity; any other host throws a ClassCastException here.
		mAdapter = new EventsAdapter(inflater, (BabyMainActivity) getActivity());
		// A new adapter holds no news yet, so the next refresh fetches them again.
		currentNewsArea = new MapAreaZoom();

		_content = inflater.inflate(R.layout.events_fragment, null, false);
		_listView = (ListView) _content.findViewById(R.id.listView1);
		_textTitle = (TextView) _content.findViewById(R.id.textTitle);
		_listView.setAdapter(mAdapter);
		_listView.setOnItemClickListener(this);

		_filterButton = (ImageButton) _content.findViewById(R.id.filterButton);

		ConfigR c = RuntimeData.getConfig();
		_filterButton.setImageBitmap(c.getIcona(c.features_filter_icona, false));
		// The host must implement TabHosted; the filter screen is pushed onto the "events" tab.
		_filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TabHosted) getActivity()).pushFragment("events",
						new EventsFilterFragment(), true, true);
			}
		});

		return _content;
	}

	@Override
	public void refresh() {
		if (showing_pois) {
			updateMapPois();
		}
		getNews();
	}

	public void getNews() {

		final FragmentActivity activity = getActivity();
		LatLngBounds lb = null;
		int zoom = 0;

		// Without a BabyMainActivity host, the bounds stay null and the zoom stays 0, which leads
		// to the request without bounds.
		if (activity instanceof BabyMainActivity) {
			BabyMainActivity bma = (BabyMainActivity) activity;
			lb = bma.getBounds();
			zoom = bma.getZoom();
		}

		// Final copies are needed so the anonymous task can read them on its background thread.
		final LatLngBounds newsBounds = lb;
		final int newsZoom = zoom;

		if (currentNewsArea.coversPosition(lb, zoom, true)) {
			// news already cover this area: only re-filter locally
			if (mAdapter != null) {
				mAdapter.doFilter();
				if (showing_pois)
					updateMapPois();
			}
		} else {

			// Cancelling the previous fetch keeps an older response from overwriting a newer one,
			// because AsyncTask does not call onPostExecute for a cancelled task.
			if (currentTaskNews != null && !currentTaskNews.isCancelled()) {
				currentTaskNews.cancel(true);
			}

			currentTaskNews = new AsyncTask<Void, Void, NewsResponse>() {

				@Override
				protected NewsResponse doInBackground(Void... params) {

					// Null bounds give a request with no map area or zoom.
					if (newsBounds != null) {

						return NewsResponse.get(getConfigUrl(), newsZoom,
								newsBounds, currentParameters);
					} else {
						return NewsResponse.get(getConfigUrl(), null,
								currentParameters);
					}
				}

				@Override
				protected void onPostExecute(NewsResponse result) {

					currentTaskNews = null;
					// Skips all UI work once the fragment is no longer attached, because the
					// adapter and the activity may be gone.
					if (isAdded()) {
						if (!isCancelled() && result != null) {

							currentNewsArea = result.getCoveredArea();
							mAdapter.setNews(result.news);
							if (result.show_pois)
								updateMapPois();
							else
								hideMapPois();

						} else {
							// The connection toast appears only for a null result; a cancelled
							// task with a result shows nothing.
							if (result == null) {
								Toast.makeText(activity,
										activity.getString(R.string.connection_problem),
										Toast.LENGTH_LONG).show();
							}
							if (showing_pois)
								updateMapPois();
						}

					}

				}

			}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		}

	}

	/**
	 * Clearing the flag also stops later refreshes and failed fetches from reloading POIs until
	 * updateMapPois runs again.
	 */
	public void hideMapPois() {
		showing_pois = false;
		if (currentTaskPois != null && !currentTaskPois.isCancelled()) {
			currentTaskPois.cancel(true);
		}
		mAdapter.clearPois();
	}

	public void updateMapPois() {
		showing_pois = true;
		// Only the latest POI task can reach the adapter, because a cancelled task gets no
		// onPostExecute.
		if (currentTaskPois != null && !currentTaskPois.isCancelled()) {
			currentTaskPois.cancel(true);
		}

		FragmentActivity activity = getActivity();
		LatLng center = null;
		if (activity instanceof BabyMainActivity) {
			center = ((BabyMainActivity) activity).getCenter();
		}

		final LatLng poiCenter = center;
		currentTaskPois = new AsyncTask<Void, Void, List<Poi>>() {
			@Override
			protected List<Poi> doInBackground(Void... params) {

				List<Poi> pois;
				// A null category is passed as is to PoiManager.getVisiblePois.
				Categoria cat = currentCat;

				pois = PoiManager.getVisiblePois(cat);

				List<Poi> res = new ArrayList<Poi>();
				RangeEvento range = null;
				int targetsMask = 0;
				// Without a BabyMainActivity host, the range stays null and the mask stays 0 when
				// filtering events.
				FragmentActivity a = getActivity();
				if (a instanceof BabyMainActivity) {
					range = ((BabyMainActivity) a).getCurrentRangeEvento();
					targetsMask = ((BabyMainActivity) a)
							.getCurrentTargetEventsMask();
				}

				for (Poi p : pois) {

					// A POI is kept only if at least one of its events passes the current range
					// and target filter.
					if (p.getEventsMatchingFilter(range, targetsMask).size() > 0)
						res.add(p);
				}

				// Without a centre, the POIs keep the order PoiManager returned; otherwise each
				// distance is updated before sorting with Poi.distComparator.
				if (poiCenter != null) {
					for (Poi px : res) {
						px.updateDistance(poiCenter);
					}
					Collections.sort(res, Poi.distComparator);
				}
				return res;

			}

			@Override
			protected void onPostExecute(List<Poi> result) {
				if (result != null && isAdded()) {

					mAdapter.setPois(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onResume() {
		super.onResume();
		BabyApp.trackScreen("Events screen");
		FragmentActivity a = getActivity();
		// The title shows the current range only when the host implements HolderCurrentRange;
		// otherwise it shows the plain events string.
		if (a instanceof HolderCurrentRange) {
			_textTitle.setText(((HolderCurrentRange) a).getCurrentRangeEvento()
					.getTitle());
		} else {
			_textTitle.setText(R.string.events);
		}

		// Registered here and unregistered in onPause, so map updates refresh the list only while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("it.vallelia.updatedmap"));
		refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(PARAM_CAT_ID)) {
				currentCat = Categoria.byId(args.getInt(PARAM_CAT_ID));
			}
			if (args.containsKey(PARAM_NEWSPARAM)) {
				currentParameters = args.getString(PARAM_NEWSPARAM);
			}
		}

		// For example, newInstance(cat_id) or empty parameters leave POIs shown, while
		// newInstance("a=1") starts with them hidden.
		showing_pois = currentParameters == null
				|| currentParameters.length() == 0;

	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();

		}
	};

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mMessageReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// News items open their action link through ValleliaUriParser; POI events select their POI
		// on the main activity and then call closeIfPhone.
		Object o = mAdapter.getItem(pos);
		if (o instanceof News) {
			News n = (News) o;
			BabyApp.trackEvent("tab_menu",
					"select_news", "" + n.news_id);
			ValleliaUriParser.ManageBabyotUrl(n.news_action, getActivity(),
					null, "news", true);
		} else if (o instanceof Poi.PoiEvent) {
			Poi.PoiEvent p = (Poi.PoiEvent) o;

			BabyApp.trackEvent("tab_menu",
					"select_poievent", p.even_id);

			FragmentActivity a = getActivity();
			if (a instanceof BabyMainActivity) {

				((BabyMainActivity) a).selectPoi(p.poi, "event");
				((BabyMainActivity)a).closeIfPhone();
			}
		}
	}

	protected static final String PARAM_NEWSPARAM = "params";
	private static final String PARAM_CAT_ID = "cat_id";

	/**
	 * Builds a fragment whose news requests carry these URL parameters.
	 */
	public static EventsFragment newInstance(String params) {
		EventsFragment frag = new EventsFragment();
		Bundle b = new Bundle();
		b.putString(PARAM_NEWSPARAM, params);
		frag.setArguments(b);
		return frag;
	}

	/**
	 * Builds a fragment whose POIs come from the category with this id, looked up in onCreate.
	 */
	public static EventsFragment newInstance(int cat_id) {
		EventsFragment frag = new EventsFragment();
		Bundle b = new Bundle();
		b.putInt(PARAM_CAT_ID, cat_id);
		frag.setArguments(b);
		return frag;
	}
}
