/*
 * Handles the install referrer broadcast by first passing the intent to the Google Analytics
 * campaign receiver. Then, once per process, it splits the referrer query string into decoded key
 * and value pairs. It sends them on a background thread as URL parameters to a remote endpoint and
 * logs the reply.
 */
package it.vallelia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallReferrerReceiver";
    /**
     * Static, so it resets only when the process restarts. It is set before parsing, so a
     * broadcast that fails to parse still uses up the one run.
     */
    private static boolean traced = false;
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Delegate this to the Google Referrer Receiver 
        (new CampaignTrackingReceiver()).onReceive(context, intent);
        if (traced) // execute the event once per run time
        	return;
        traced = true;
        final HashMap<String,String> values = new HashMap<String,String>();
        try {
            if (intent.hasExtra("referrer")) {
	        	// For example, "utm_source=x&utm_medium=y" becomes {utm_source=x, utm_medium=y}. A
	        	// pair without "=" throws, and the exception is swallowed below, which stops
	        	// parsing of the remaining pairs and the publishing.
	        	String [] refs = intent.getStringExtra("referrer").split("&");
	            for (String r : refs) {
	            	final String [] ref = r.split("=");
	            	// The one-argument decode uses the platform default encoding, and a repeated
	            	// key keeps its last value.
	            	values.put(URLDecoder.decode(ref[0]),URLDecoder.decode(ref[1]));
	            }
				(new AsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						publish(values);
						return null;
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception ignored) {}
        Log.d(TAG, "######################### referrer ########################: "+values);
    }
    
    public void publish(HashMap<String,String> values) {
    	String surl = "https://app.example/ref.php";
    	// The response is read in full only to log it; any failure is printed and dropped.
    	surl = Utils.addParametersToUrl(surl, values);
    	try {
			URL refurl = new URL(surl);
			URLConnection conn = refurl.openConnection();
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			String data;
			try {
				data = IOUtils.toString(in);
			} finally {
				in.close();
			}
			Log.d(TAG, "######################### publish ########################: "+data);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
