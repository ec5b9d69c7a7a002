// Stand-in for Google Play services' analytics CampaignTrackingReceiver: accepts the install referrer
// broadcast and keeps the intents it got (no analytics server is reached).
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static final List<Intent> received = new ArrayList<Intent>();

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (received) {
            // The intent is only kept, while the library passes the referrer on to analytics.
            received.add(intent);
        }
    }

    /**
     * A copy of the intents received so far in this process, oldest first.
     */
    public static List<Intent> getReceivedIntents() {
        synchronized (received) {
            return new ArrayList<Intent>(received);
        }
    }
}
