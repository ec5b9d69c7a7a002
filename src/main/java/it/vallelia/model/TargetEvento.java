/*
 * Models event-target filters. setGlobalTargets gives each global target its own bit, 1 << i, and
 * ORs them into fullmask. It must run before the other static methods, which read globalTargets.
 * The enabled flags decide the current mask. For example, three targets get masks 1, 2 and 4, so
 * fullmask is 7; disabling the second gives a current mask of 5. coverAllTarget is a made-up "no
 * filter" entry whose mask is fullmask.
 */
package it.vallelia.model;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.RuntimeData;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TargetEvento {

	//bitmask
	public int mask;
	public String label_b;
	public String evt_id;
	public HashMap<String, String> icona;

	public static int fullmask;
	private static TargetEvento[] globalTargets;
	public boolean enabled = true;
	public static TargetEvento coverAllTarget;
	public boolean coverAll = false;

	public static int getCurrentMask() {
		return getMask(globalTargets);
	}

	/**
	 * A null or empty list means the POI matches every target. Otherwise it ORs the masks of the
	 * global targets whose evt_id is listed; unknown ids add nothing, so the result can be 0.
	 */
	public static int getMaskById(ArrayList<String> poi_targets) {
		int mask = 0;
		if (poi_targets == null || poi_targets.size()==0)
			return fullmask;

		for (TargetEvento targ: globalTargets)
		    if (poi_targets.contains(targ.evt_id)) mask |= targ.mask;

		    return mask;

	}

	public static int getMask(TargetEvento[] targets) {
		int currentmask = 0;

		for (int i = 0; i < targets.length; i++) {
			if (targets[i].enabled)
				currentmask |= targets[i].mask;
		}

		return currentmask;
	}

	public static void setGlobalTargets(TargetEvento[] gt) {
		globalTargets = gt;
		fullmask = 0;
		// each target gets its own bit
		for (int i=0;i<globalTargets.length;i++) {
			// Bits stay distinct only for up to 32 targets, because Java reduces an int shift
			// count modulo 32.
			globalTargets[i].mask = 1 <<i;
			fullmask |= globalTargets[i].mask;
		}
		coverAllTarget = new TargetEvento();
		coverAllTarget.mask = fullmask;
		coverAllTarget.label_b = BabyApp.gInstance.getResources().getString(R.string.no_filter);
		coverAllTarget.coverAll = true;
	}
	
	

	public static void enableAll() {
		for (TargetEvento t : globalTargets)
			t.enabled = true;
	}
	
	public static boolean allDisabled() {
		return getCurrentMask() == 0;
	}
	
	public static boolean allEnabled() {
		return getCurrentMask() == fullmask;
	}

	public static void disableAll() {
		for (TargetEvento t : globalTargets)
			t.enabled = false;		
	}

	


	/**
	 * Looks the icon up in the disk cache by name and date. It falls back to the config's default
	 * list icon when icona is absent or the cache returns null.
	 */
	public Bitmap getIcon(boolean forceNetwork) {
		Bitmap bmp = null;
		if (icona !=null) {
			String ico_nome = icona.get("ico_nome");
			String ico_date = icona.get("ico_date");
			DiskLruImageCache cache = DiskLruImageCache.getIstance();

			bmp = cache.getIcon(ico_nome, ico_date, forceNetwork);
		}

		if (bmp == null) {
			bmp = RuntimeData.getConfig().getDefaultListIcon();
		}
		
		return bmp;
		
	}

	public String getTitle() {
		return label_b;
	}
	
	/**
	 * Two cover-all targets are always equal. Otherwise only label_b is compared; mask, evt_id and
	 * enabled are ignored.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof TargetEvento)) {
			return false;
		} else {
			TargetEvento target = ((TargetEvento)other);
			if ((coverAll && target.coverAll) || (label_b.equals(target.label_b))) {
				return true;
			} else {
				return false;
			}
		}
	}
}
