/*
 * Runs searches against a backend whose search bounds end at latitude 39.4. It checks that
 * geocoded places beyond the bounds are dropped, that result sections come in a fixed order, and
 * that an empty answer or a failed app search still leaves a usable list.
 */
package it.vallelia.view;

import static it.vallelia.Host.startMap;
import static it.vallelia.view.SearchTest.search;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import it.vallelia.model.GoogleGeoPoi;
import it.vallelia.model.News;
import it.vallelia.model.Poi;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

	@Test
	public void placesOutsideTheSearchBoundsAreSkippedAndSectionsKeepTheirOrder() {
		BackendServer.start();
		BackendServer.set("/config/search_bounds/s_latmax", 39.4);
		BabyMainActivity main = startMap();

		// "san" geocodes to San Lia (39.41, outside) and Lorica; the app finds Borgo di San Lia below
		ListView list = search(main, "san", 2);
		assertEquals("Lorica, San Giovanni in Fiore CS, Italia", ((Poi) list.getItemAtPosition(0)).pun_nome);
		assertEquals("p108", ((Poi) list.getItemAtPosition(1)).pun_id);

		// news, POIs, places, then news and POIs holding the query further in
		list = search(main, "la", 13);
		// Builds a run-length signature of the list: G, N or P for place, news or POI, capital
		// when the name starts with "la" and lower case otherwise, with repeats collapsed; POIs
		// "Lago" then "Lauro" give just "P".
		StringBuilder sections = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			String name = o instanceof News ? ((News) o).getTitle() : ((Poi) o).pun_nome;
			String s = o instanceof GoogleGeoPoi ? "G" : o instanceof News ? "N" : "P";
			s = name.toLowerCase().startsWith("la") ? s : s.toLowerCase();
			if (sections.length() == 0 || sections.charAt(sections.length() - 1) != s.charAt(0))
				sections.append(s);
		}
		assertEquals("NPgnp", sections.toString());

		assertEquals(0, search(main, "zzz", 0).getCount());
		// With the app search answering 500, the geocoded place alone fills the list, so the
		// search waits for one row.
		BackendServer.fail("/search.php", 500);
		assertEquals("Lorica, San Giovanni in Fiore CS, Italia", ((Poi) search(main, "Lorica", 1).getItemAtPosition(0)).pun_nome);
	}
}
