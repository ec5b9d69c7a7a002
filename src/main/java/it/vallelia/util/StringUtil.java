/*
 * Formats coordinates, bounds and distances as display text with Locale.US, so decimals always use
 * '.'. It also parses colour strings of three '#'-separated decimal parts into packed colour ints.
 */
package it.vallelia.util;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

public class StringUtil {
	public static String niceString(LatLng coord) {
		return niceString(coord,false);
	}

	/**
	 * Whole metres below 100, km with one decimal below 10000, and truncated whole km above that:
	 * 57.9 gives "57 m", 1234 gives "1.2 km" and 15678 gives "15 km".
	 */
	public static String niceDistanceString(float distance) {
		
		if(distance < 100)
		{
			return  (int)distance + " m";
		} 
		else if (distance < 10000) 
		{
			return String.format(Locale.US, "%.1f km",
					distance / 1000.0f);

		} else
		{
			return String.format(Locale.US, "%d km",
					(int) (distance / 1000.0f));
		}
	}
	/**
	 * The letters N and E are fixed, so a southern latitude prints as a negative N value, such as
	 * -33.868 N.
	 */
	public static String niceString(LatLng coord, boolean newline) {
		return String.format(
				Locale.US,
				"%.3f N%s%.3f E",
				coord.latitude, newline ? "\n" : " - ", coord.longitude);
	}
	
	public static String niceString(LatLngBounds bounds) {
		return niceString(bounds,false);
	}

	public static String niceString(LatLngBounds bounds, boolean newline) {
		return String.format(
				Locale.US,
				"NE: %s%sSO %s",
				niceString(bounds.northeast), newline ? "\n" : " -- ", niceString(bounds.southwest));
	}
	
	/**
	 * Parses "r#g#b" in decimal: "255#128#0" with alpha 200 gives #C8FF8000. A null string yields
	 * 0.
	 */
	public static int colorFromColorstringWithAlpha(String colorstring, int alpha) {
		int tcolor = 0;
		String colorhex;
		if (colorstring != null) {
			String tcolors[] = colorstring.split("#");
			if (tcolors.length != 0) {
				int red = Integer.parseInt(tcolors[0]);
				int green = Integer.parseInt(tcolors[1]);
				int blue = Integer.parseInt(tcolors[2]);
				colorhex = String.format("#%02X%02X%02X%02X", alpha, red, green, blue);
				tcolor =  Color.parseColor(colorhex);
			}
		}
		return tcolor;
	}
	/**
	 * Color.rgb sets alpha to 255, and a null string returns defaultcolor.
	 */
	public static int colorFromColorstring(String colorstring, int defaultcolor) {
		int tcolor = defaultcolor;
		if (colorstring != null) {
			String tcolors[] = colorstring.split("#");
			if (tcolors.length != 0) {
				int red = Integer.parseInt(tcolors[0]);
				int green = Integer.parseInt(tcolors[1]);
				int blue = Integer.parseInt(tcolors[2]);
				tcolor = Color.rgb(red, green, blue);
			}
		}
		return tcolor;
	}
}
