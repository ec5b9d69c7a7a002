// Stand-in for the Android Maps Extensions SupportMapFragment: a support Fragment whose view is the map
// area (no tiles are drawn) and whose map is the stand-in GoogleMap.
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout takes the place of the library's map view, so nothing is drawn.
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getExtendedMap() {
        if (map == null)
            map = new GoogleMap(this);
        return map;
    }
}
