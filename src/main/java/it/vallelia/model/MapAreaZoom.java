/*
 * Records a map area already loaded (bounds, zoom, an optional expiry and an optional action) and
 * tells whether a requested viewport lies inside it, so earlier results can be reused. update
 * makes the area valid; blank and invalidate make every cover check return false until the next
 * update.
 */
package it.vallelia.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Calendar;
import java.util.Date;

public class MapAreaZoom {

	public MapAreaZoom() {
		scadenza = null;
		action = null;
		blank();
	}

	/**
	 * The northeast corner is (latmax, lonmax) and the southwest corner (latmin, lonmin).
	 */
	public MapAreaZoom(double latmax, double latmin, double lonmax, double lonmin, double zoom, int timeout) {
		this.scadenza = null;
		this.action = null;
		LatLng ne = new LatLng(latmax, lonmax);
		LatLng sw = new LatLng(latmin, lonmin);
		LatLngBounds bound = new LatLngBounds(sw, ne);
		update(bound, zoom, timeout);
	}

	public MapAreaZoom(LatLngBounds bounds, double zoom, int timeout) {
		this.scadenza = null;
		this.action = null;
		update(bounds, zoom, timeout);
	}

	private boolean invalidated = false;
	public void invalidate() {
		invalidated = true;
	}
	/**
	 * A timeout of 0 means no expiry; otherwise the area expires that many seconds from now, so
	 * 300 gives five minutes after the call.
	 */
	public void setTimeout(int timeout) {
		if (timeout == 0) {
			scadenza = null;
		} else {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, timeout);
			scadenza = c.getTime();
		}
	}

	/**
	 * The cover checks return false before reading bounds, so the null bounds of a blank area are
	 * never touched.
	 */
	public synchronized void blank() {
		invalidated = true;
		zoom = -1;
	}

	public synchronized void update(LatLngBounds bounds, double zoom, int timeout) {
		invalidated = false;
		this.bounds = bounds;
		this.zoom = zoom;
		setTimeout(timeout);
	}

	public synchronized void update(MapAreaZoom newArea) {
		invalidated = false;
		this.bounds = newArea.bounds;
		this.zoom = newArea.zoom;
		this.scadenza = newArea.scadenza;
	}

	public Date scadenza;

	public LatLngBounds bounds;
	public double zoom;
	public String action;

	/**
	 * Containment on both axes: stored latitudes -1 to 1 cover a request from 0 to 0.5, but not
	 * one from 0 to 2.
	 */
	public boolean coversPosition(LatLngBounds bb, boolean checkTimeout) {
		if (invalidated) return false;
		if (checkTimeout && scadenza != null && scadenza.before(new Date())) {
			return false;
		}
		boolean boundmatch =
				bounds.northeast.latitude >= bb.northeast.latitude
				&&
				bounds.southwest.latitude <= bb.southwest.latitude
				&&
				bounds.northeast.longitude >= bb.northeast.longitude
				&&
				bounds.southwest.longitude <= bb.southwest.longitude
				;
		return boundmatch;
	}

	public boolean coversPositionStrict(LatLngBounds bb, float zoom, boolean checkTimeout) {
		if (invalidated) return false;
		return this.zoom == zoom &&	coversPosition(bb, checkTimeout);
	}

	/**
	 * The stored zoom must be at least the requested one, so an area loaded at 15 covers a request
	 * at 14 but not one at 16.
	 */
	public boolean coversPosition(LatLngBounds bb, float zoom, boolean checkTimeout) {
		if (invalidated) return false;
		return this.zoom >= zoom &&	coversPosition(bb, checkTimeout);
	}

	public boolean coversPosition(LatLngBounds bb, float zoom, String action, boolean checkTimeout) {
		if (invalidated) return false;
		// Fails when exactly one of the two actions is null; when both are set they must be equal.
		if (!(this.action == null) == (action == null)) {
			return false;
		}
		if (this.action != null) {
			if (!this.action.equals(action)) return false;
		}
		return this.zoom >= zoom && coversPosition(bb, checkTimeout);
	}
}
