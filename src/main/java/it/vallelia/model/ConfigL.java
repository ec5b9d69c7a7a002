/*
 * Holds client-side session state; only the current GPS position has synchronized accessors, so
 * readers on any thread see the latest value written.
 */
package it.vallelia.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class ConfigL {

	public boolean loggedIn;
	private LatLng currentGps;
	public Object facebookUser;
	public boolean alertsNumber;

	public Date startapp_time = new Date();
	public Date msg_last;
	public Date ad_show;
	public Date ad_request;
	public boolean firstStart;

	public synchronized LatLng getCurrentGps() {
		return currentGps;
	}

	public synchronized void setCurrentGps(LatLng currentGps) {
		this.currentGps = currentGps;
	}

	public String getReqParams() {
		return null;
	}

}
