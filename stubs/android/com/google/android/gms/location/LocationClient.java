// Stand-in for Google Play services' old LocationClient (in no served version): connects at once and
// gives the last location the host's LocationManager knows (GPS first, then network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        // The failure listener is dropped: connect never fails here, so onConnectionFailed never
        // comes.
        this.callbacks = callbacks;
    }

    /**
     * onConnected comes later on the main thread, unless disconnect is called first.
     */
    @Override
    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected && callbacks != null)
                    callbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    /**
     * May be null when no provider has a location yet.
     */
    public Location getLastLocation() {
        // This works even when the client is not connected, while the library's call then throws.
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return location;
    }
}
