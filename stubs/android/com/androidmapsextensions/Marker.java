// Stand-in for the Android Maps Extensions Marker: a marker on the stand-in GoogleMap, made from its
// MarkerOptions.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Object data;
    private BitmapDescriptor icon;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        data = options.getData();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Takes the marker off its map, with its info window if shown.
     */
    public void remove() {
        map.removeMarker(this);
    }

    /**
     * Shows this marker's info window, whose view comes from the map's InfoWindowAdapter.
     */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
