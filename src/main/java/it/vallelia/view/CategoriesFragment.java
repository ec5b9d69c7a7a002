/*
 * Shows the visible POI categories in a list. updateCategories loads them off the UI thread and
 * fills the adapter. It runs on every resume, on refresh(), and on each map-updated local
 * broadcast, which is received only between onResume and onPause. Tapping a row pushes that
 * category's POI list onto the main activity.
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

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.controller.CategoriesAdapter;
import it.vallelia.controller.PoiManager;
import it.vallelia.model.Categoria;
import it.vallelia.util.Utils;

import java.util.List;

public class CategoriesFragment extends Fragment implements AdapterView.OnItemClickListener,
		Refreshable {

	private CategoriesAdapter mAdapter;

	private AsyncTask<Void, Void, List<Categoria>> currentTask;

	@Override
	public void refresh() {
		updateCategories();
	}

	public void updateCategories() {
		// A superseded task is cancelled, and a cancelled AsyncTask skips onPostExecute, so an
		// older result cannot overwrite a newer one.
		if (currentTask != null && !currentTask.isCancelled())
			currentTask.cancel(true);
		currentTask = new AsyncTask<Void, Void, List<Categoria>>() {
			protected java.util.List<Categoria> doInBackground(Void... nothing) {
				return PoiManager.getVisibleCategories();
			};
			@Override
			protected void onPostExecute(java.util.List<Categoria> result) {
				// A null result keeps the list already shown.
				if (result != null)
					mAdapter.setCategories(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	};

	@Override
	public void onResume() {
		super.onResume();
		BabyApp.trackScreen("Categories screen");
		// Registered here and dropped in onPause, so map updates refresh the list only while it is
		// visible.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter(Utils.MSG_UPDATEDMAP));
		updateCategories();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created here, which the lifecycle runs before onResume, so updateCategories has an
		// adapter to fill.
		mAdapter = new CategoriesAdapter(inflater);
		ListView v = (ListView) inflater.inflate(R.layout.listview, null, false);
		v.setAdapter(mAdapter);
		v.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FragmentActivity a = getActivity();
			// Refreshes only when the fragment is hosted by the main activity.
			if (a instanceof BabyMainActivity)
				updateCategories();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Categoria c = mAdapter.getItem(position);
		// The category id is sent as text with the analytics event.
		BabyApp.trackEvent("tab_menu", "select_category", "" + c.cat_id);
		FragmentActivity a = getActivity();
		if (a instanceof BabyMainActivity) {
			BabyMainActivity main = (BabyMainActivity) a;
			// Navigation needs BabyMainActivity; in any other host a tap only records the event.
			main.pushFragment("categs", PoisFragment.newInstance(c.cat_id), true, true);
			return;
		}
	}

}
