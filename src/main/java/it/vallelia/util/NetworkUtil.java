/*
 * Wraps the system ConnectivityManager, which init stores in a static field. getConnectivityStatus
 * and isConnected read that field directly, so init must run before either of them. The status is
 * the platform's network type code, or TYPE_NOT_CONNECTED when no network is active, and
 * getNetworkTypeName turns a code into a label.
 */
package it.vallelia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_OTHER = 3;
    public static int TYPE_NOT_CONNECTED = -1;

    private static ConnectivityManager gCM;
    
    public static void init(Context context) {
    	gCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    /**
     * -1, the value of TYPE_NOT_CONNECTED, becomes OFFLINE. Any unlisted code falls through to its
     * decimal text, so 99 gives "99".
     */
    public static String getNetworkTypeName(int type) {
    	String name;
      switch (type) {
         case -1:
            name = "OFFLINE";
            break;
        case ConnectivityManager.TYPE_WIFI:
           name = "WIFI";
           break;
        case ConnectivityManager.TYPE_MOBILE:
        	name = "MOBILE";
        	break;
        case ConnectivityManager.TYPE_MOBILE_DUN:
        	name = "MOBILE_DUN";
        	break;
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
           name = "MOBILE_HIPRI";
           break;
        case ConnectivityManager.TYPE_MOBILE_MMS:
        	name = "MOBILE_MMS";
        	break;
        case ConnectivityManager.TYPE_MOBILE_SUPL:
        	name = "MOBILE_SUPL";
        	break;
        case ConnectivityManager.TYPE_WIMAX:
        	name = "WIMAX";
        	break;
        case ConnectivityManager.TYPE_BLUETOOTH:
        	name = "BLUETOOTH";
        	break;
        case ConnectivityManager.TYPE_DUMMY:
        	name = "DUMMY";
        	break;
        case ConnectivityManager.TYPE_ETHERNET:
        	name = "ETHERNET";
    			break;
     
       default:
    	   name = Integer.toString(type);
      }
      return name;
    }

    /**
     * Get the type of the active network
     * @return the network type, or TYPE_NOT_CONNECTED when there is no active network
     */
    public static int getConnectivityStatus() {

        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo activeNetwork = gCM.getActiveNetworkInfo();
        if (null == activeNetwork) {
            return TYPE_NOT_CONNECTED;
        }

        int type = activeNetwork.getType();
        
        return type;
    }
    
    /**
     * Unlike getConnectivityStatus, this also needs the active network to report isConnected, so a
     * network that is still connecting counts as offline.
     */
    public static boolean isConnected() {
		NetworkInfo ni = gCM.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
    }
    
    public static String getConnectivityStatusString() {
        int type = getConnectivityStatus();
        return getNetworkTypeName(type);
    }
    
}
