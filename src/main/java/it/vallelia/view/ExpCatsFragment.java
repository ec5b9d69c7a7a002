/*
 * Shows an expandable category list whose adapter rebuilds its entries when an
 * "it.vallelia.updatedconfig" broadcast arrives. The receiver is registered in onCreateView and
 * unregistered in onDestroyView, so it lives exactly as long as the view. Child taps go to the
 * adapter's onClickChild, whose return value tells the list whether the click was handled. The
 * screen is tracked on resume and each time the fragment is shown again after being hidden.
 */
package it.vallelia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.controller.ExpCatsAdapter;

public class ExpCatsFragment extends Fragment implements
		android.widget.ExpandableListView.OnChildClickListener {
	private ExpandableListView listView;

	private ExpCatsAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();
		BabyApp.trackScreen(screenName());
	}

	/**
	 * A fragment shown again through hide and show gets no onResume, so the screen is tracked here
	 * as well.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
	    super.onHiddenChanged(hidden);
	
	    if (!hidden) {
	    		BabyApp.trackScreen(screenName());
	    }
	}

	public String screenName() {
		return "Find screen";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		listView = (ExpandableListView) inflater.inflate(
				R.layout.expandablelistview, null, false);
		// The host must be a BabyMainActivity; any other host throws a ClassCastException here.
		adapter = new ExpCatsAdapter(inflater, (BabyMainActivity) getActivity());
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("it.vallelia.updatedconfig"));

		return listView;
	}

	@Override
	public void onDestroyView() {
		// Registered with the view in onCreateView, so it goes with it.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroyView();
	}

	/**
	 * Any broadcast matching the config filter makes the adapter rebuild its entries.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCategories();
		}
	};

	/**
	 * Needs the adapter made in onCreateView; the receiver only calls it while the view exists.
	 */
	public void updateCategories() {
		adapter.resetEntries();
	}

	/**
	 * Returns whatever the adapter's onClickChild returns, which the list takes as the click being
	 * handled or not.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return adapter.onClickChild(parent, v, groupPosition, childPosition, id);
	}

}
