/*
 * Sends search intents to the map activity and inspects the SearchFragment list that takes over
 * the left container. Its rows mix geocoded places, news and POIs; choosing one either moves the
 * camera and marks the place or opens the matching tab. The search helper is shared with
 * SearchResultsTest, which relies on its wait for both the app search and the geocoding service to
 * answer.
 */
package it.vallelia.view;

import static it.vallelia.Host.map;
import static it.vallelia.Host.pass;
import static it.vallelia.Host.startMap;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import it.vallelia.R;
import it.vallelia.model.GoogleGeoPoi;
import it.vallelia.model.Poi;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void aQueryListsPoisNewsAndPlacesAndAChoiceMovesTheMap() throws Exception {
		BabyMainActivity main = startMap();
		GoogleMap map = map(main);
		ListView list = search(main, "Lorica", 3);
		// geocoded place, then the offer (news below), then the POI (pois below), 15 km from the centre
		assertEquals("Lorica, San Giovanni in Fiore CS, Italia", title(list, 0));
		assertEquals("Menu bimbi al Rifugio Lorica", title(list, 1));
		assertEquals("Rifugio Lorica", title(list, 2));
		assertEquals("15 km", ((CellTwoLines) list.getChildAt(2)).getSubTitle().getText().toString());
		assertEquals("p119", ((Poi) list.getItemAtPosition(2)).pun_id);
		// The POI found by the search is also stored in the local POI table.
		assertTrue(Poi.mDao.idExists("p119"));

		// Choosing the geocoded place zooms to 12 on it and adds a marker whose data is the place
		// itself.
		shadowOf(list).performItemClick(0);
		assertEquals(12, map.getCameraPosition().zoom, 0);
		assertEquals(39.2525, map.getCameraPosition().target.latitude, 1e-4);
		Marker place = null;
		for (Marker m : map.getMarkers())
			if (m.getData() instanceof GoogleGeoPoi) place = m;
		assertEquals("Lorica, San Giovanni in Fiore CS, Italia", place.getTitle());

		// A second place replaces the first, so no place marker titled Lorica is left.
		list = search(main, "Rende", 2);
		shadowOf(list).performItemClick(0);
		for (Marker m : map.getMarkers())
			assertFalse(m.getData() instanceof GoogleGeoPoi && m.getTitle().startsWith("Lorica"));
		assertEquals(39.3317, map.getCameraPosition().target.latitude, 1e-4);

		list = search(main, "Lorica", 3);
		// A POI row centres on the POI's own position, 39.2520, not on the 39.2525 of the geocoded
		// place with the same name.
		shadowOf(list).performItemClick(2);
		assertEquals(12, map.getCameraPosition().zoom, 0);
		assertEquals(39.2520, map.getCameraPosition().target.latitude, 1e-6);

		list = search(main, "Lorica", 3);
		// An offer row closes the search overlay, switches to the offers tab and shows a fragment
		// with the offer's parameters.
		shadowOf(list).performItemClick(1);
		waitUntil(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
		assertEquals("offerte", ((TabHost) main.findViewById(R.id.left)).getCurrentTabTag());
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		assertEquals("cat=11", shown.getArguments().getString("params"));
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.left) instanceof SearchFragment);
	}

	/** The query as the search box sends it to the singleTop activity; the list once both searches have answered. */
	static ListView search(BabyMainActivity main, String query, int rows) {
		// The request counts are taken before sending, so the wait below needs a fresh request to
		// each endpoint, and answers to an earlier search don't satisfy it.
		int app = BackendServer.requests("/search.php").size(), geo = BackendServer.requests("/maps/api/geocode/json").size();
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		waitUntil(() -> BackendServer.requests("/search.php").size() > app
				&& BackendServer.requests("/maps/api/geocode/json").size() > geo
				&& main.getSupportFragmentManager().findFragmentById(R.id.left) instanceof SearchFragment
				&& ((SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.left)).getListView().getCount() == rows);
		// Once the expected count is reached, another second of looper time lets late answers
		// land; the count is then checked again, so rows added later still fail the test.
		pass(1000);
		ListView list = ((SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.left)).getListView();
		assertTrue(list.isShown());
		assertEquals(rows, list.getCount());
		// Creates the row views; getChildAt, used by title, needs these views to exist.
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Reads the first line of a row's CellTwoLines view, so it works only on lists returned by
	 * search.
	 */
	private static String title(ListView list, int row) {
		return ((CellTwoLines) list.getChildAt(row)).getTitle().getText().toString();
	}
}
