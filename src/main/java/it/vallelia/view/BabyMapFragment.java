/*
 * Hands the extended map to the hosting activity once that activity exists; the host must be
 * BabyMainActivity or the cast fails.
 */
package it.vallelia.view;

import android.os.Bundle;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;

public class BabyMapFragment extends SupportMapFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GoogleMap gmap = getExtendedMap();
		((BabyMainActivity) getActivity()).onMapReady(gmap);
	}
}
