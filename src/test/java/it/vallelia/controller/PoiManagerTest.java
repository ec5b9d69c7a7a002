package it.vallelia.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.model.Feature;
import it.vallelia.model.Poi;
import it.vallelia.model.PoiResponse;
import it.vallelia.view.BabyMainActivity;

/** The rules the markers rest on: the stored POIs (cache rules), the feature triggers, the bounds. */
@RunWith(RobolectricTestRunner.class)
public class PoiManagerTest {

	private static Poi stored(String id) throws Exception {
		// Reads the stored row rather than the backend answer, so the asserts check what storePois
		// kept.
		return Poi.mDao.queryForId(id);
	}

	@Test
	public void storedPoisFeatureTriggersAndBoundsAcrossTheMeridian() throws Exception {
		BabyMainActivity main = Host.startMap();
		LatLngBounds bb = main.getBounds();

		// cache rules: YES is taken once, NO again when pun_datau changes, DELETE flags it and drops
		// its features; a DELETE never stored stays away
		PoiManager.storePois(PoiResponse.get(12, bb, new HashMap<>()).pois);
		// The first answer stores p104 but not p120.
		assertEquals("Sentiero dei Giganti", stored("p104").pun_nome);
		assertFalse(Poi.mDao.idExists("p120"));
		BackendServer.set("/pois/0/pun_nome", "Nome nuovo");
		BackendServer.set("/pois/3/pun_nome", "Nome nuovo");
		// Changing the names of entries 0 and 3 alone changes nothing stored: p101 keeps its old
		// name, and so does p104, whose pun_datau is unchanged.
		PoiManager.storePois(PoiResponse.get(12, bb, new HashMap<>()).pois);
		assertEquals("Centro visite della Sila", stored("p101").pun_nome);
		assertEquals("Sentiero dei Giganti", stored("p104").pun_nome);
		BackendServer.set("/pois/3/pun_datau", "2026-04-01 08:00");
		PoiManager.storePois(PoiResponse.get(12, bb, new HashMap<>()).pois);
		// Only after pun_datau changes does the new name land, and p104's features are then stored
		// anew, one of them.
		assertEquals("Nome nuovo", stored("p104").pun_nome);
		assertEquals(1, stored("p104").pun_feat.size());
		BackendServer.set("/pois/0/pun_cache", "DELETE");
		PoiManager.storePois(PoiResponse.get(12, bb, new HashMap<>()).pois);
		// A DELETE keeps the row with deleted set and empties its features, and the marker pass at
		// zoom 10 then lists p101 for removal.
		assertTrue(stored("p101").deleted);
		assertEquals(0, stored("p101").pun_feat.size());
		assertTrue(PoiManager.getMarkerIdsToRemove(10, bb).contains("p101"));

		// triggers: a checked feature leaves matching only the POIs that have it, a new checked
		// feature none, and with nothing checked every POI matches
		Feature parking = Feature.byId(3);
		// The check is written to the feature table before the POIs are asked whether they match.
		parking.setCheck(true);
		Feature.mDao.update(parking);
		assertTrue(stored("p102").isMatchingFeatures());
		assertFalse(stored("p105").isMatchingFeatures());
		assertFalse(stored("p113").isMatchingFeatures());
		Feature extra = new Feature();
		extra.feat_id = 99;
		extra.checked = true;
		Feature.mDao.create(extra);
		// With feature 99 also checked, p102 no longer matches.
		assertFalse(stored("p102").isMatchingFeatures());
		Feature.mDao.delete(extra);
		// Unchecking and deleting put the table back, so every POI matches again.
		parking.setCheck(false);
		Feature.mDao.update(parking);
		assertTrue(stored("p105").isMatchingFeatures());
		assertTrue(stored("p113").isMatchingFeatures());

		// bounds across the 180th meridian: from 170 east round to 16.3 (or 16.5) east
		LatLngBounds west = new LatLngBounds(new LatLng(39.0, 170), new LatLng(39.6, 16.3));
		LatLngBounds wider = new LatLngBounds(new LatLng(39.0, 170), new LatLng(39.6, 16.5));
		// With the east edge at 16.3, p102 and p113 are listed for removal; moving the edge to
		// 16.5 makes p113 alone a marker to add.
		assertEquals("[p102, p113]", new TreeSet<>(PoiManager.getMarkerIdsToRemove(10, west)).toString());
		List<MarkerOptions> added = PoiManager.getVisibleMarkers(10, wider);
		assertEquals(1, added.size());
		assertEquals("p113", ((Poi) added.get(0).getData()).pun_id);

		// POIs of unknown categories: one more config fetch for the whole answer
		int configs = BackendServer.requests("/startapp.php").size();
		// Entries 1 and 5 get category ids the config lacks. The assert then counts a single
		// /startapp.php fetch for both, not one per POI.
		BackendServer.set("/pois/1/pun_cat_id", 99);
		BackendServer.set("/pois/5/pun_cat_id", 98);
		PoiManager.storePois(PoiResponse.get(12, bb, new HashMap<>()).pois);
		assertEquals(configs + 1, BackendServer.requests("/startapp.php").size());
	}
}
