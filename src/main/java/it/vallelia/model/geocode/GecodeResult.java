/*
 * Jackson model of one geocoding result, shaped like the Google Geocoding API JSON. Nested classes
 * model address components, geometry, bounds and the response wrapper with its status.
 */
package it.vallelia.model.geocode;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GecodeResult {


	public AddressComponent address_components[];
	public String formatted_address;
	public Geometry geometry;
	public String[] types;
	
	public static class Location { public float lat; public float lng; }
	public static class Bounds { public Location northeast; public Location southwest; }
	public static class Geometry {public Bounds bounds; public Location location; public String location_type; public Bounds viewport; }
	
	public static class AddressComponent {
		public String long_name;
		public String short_name;
		public String[] types;
	}
	
	public static class GoogleGeoCodeResponse {
		public GecodeResult[] results;
		public String status;
	}
	
	/**
	 * Returns null when geometry or its location is missing; the float coordinates are widened to
	 * double.
	 */
	public LatLng getLatLng() {
		return (geometry != null) && (geometry.location !=null) ? new LatLng(geometry.location.lat, geometry.location.lng):null;
		
	}
}
