// Stand-in for Google Play services' maps Projection: the visible region of a map view, computed with
// Web Mercator math (256 px tiles, world width 256 * 2^zoom px) from the camera and the view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final VisibleRegion visibleRegion;

    /**
     * width and height: the size in pixels of the map area (the view less its padding), centred on
     * the camera target.
     */
    public Projection(CameraPosition camera, int width, int height) {
        // Only the camera's target and zoom shape the region here; bearing and tilt, which the
        // library's projection honours, play no part, so the region is always a north-up box.
        final double world = 256 * Math.pow(2, camera.zoom);
        final double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, camera.target.latitude));
        final double sin = Math.sin(Math.toRadians(lat));
        final double centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;

        final double north = latitudeAt(centerY - height / 2.0, world);
        final double south = latitudeAt(centerY + height / 2.0, world);
        double west = -180, east = 180;
        if (width < world) {
            final double halfSpan = width / 2.0 / world * 360;
            west = wrap(camera.target.longitude - halfSpan);
            east = wrap(camera.target.longitude + halfSpan);
        }
        visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    /**
     * Latitude of a pixel row; rows beyond the world's edges give the edge latitude (+/-85.05).
     */
    private static double latitudeAt(double y, double world) {
        final double clamped = Math.max(0, Math.min(world, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped / world))));
    }

    private static double wrap(double longitude) {
        while (longitude > 180)
            longitude -= 360;
        while (longitude < -180)
            longitude += 360;
        return longitude;
    }
}
