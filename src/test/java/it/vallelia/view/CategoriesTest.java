/*
 * Checks that the categories tab lists exactly the categories of the POIs shown on the map.
 * Picking a category lists its POIs nearest first, and picking one of those focuses it on the map.
 * The expected category set is built from the current markers through the database, so the test
 * follows whatever data the backend serves. Each tab change replaces the content fragment, so
 * list() is called again after every tap.
 */
package it.vallelia.view;

import static it.vallelia.Host.map;
import static it.vallelia.Host.markers;
import static it.vallelia.Host.pass;
import static it.vallelia.Host.tapRow;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.model.Categoria;
import it.vallelia.model.Poi;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	@Test
	public void categoriesOnTheMapThenTheirPoisByDistance() throws Exception {
		BabyMainActivity main = Host.startMap();
		Host.map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.305, 16.23), 12));
		// The camera must settle and these two museum markers appear before the tabs are read.
		waitUntil(() -> markers(map(main)).contains("p105") && markers(map(main)).contains("p106"));
		main.showLeftPanel();
		TabHost tabs = (TabHost) main.findViewById(R.id.left);
		// the alerts badge stays on the news tab
		ViewGroup news = (ViewGroup) tabs.getTabWidget().getChildTabViewAt(4);
		assertEquals(main.getString(R.string.news), ((TextView) news.findViewById(R.id.tab_text)).getText());
		assertTrue(news.getChildAt(1) instanceof BadgeView);

		// Tab index 5 is the categories tab, tagged "categs".
		tabs.getTabWidget().getChildTabViewAt(5).performClick();
		pass(100);
		assertEquals("categs", tabs.getCurrentTabTag());
		ListView categories = list(main);
		Set<Integer> expected = new TreeSet<>();
		for (String id : markers(map(main)))
			expected.add(Poi.mDao.queryForId(id).getCategoria().cat_id);
		// The adapter fills asynchronously, so wait for the count before reading rows.
		waitUntil(() -> categories.getCount() == expected.size());
		Set<Integer> shown = new TreeSet<>();
		for (int i = 0; i < categories.getCount(); i++)
			shown.add(((Categoria) categories.getItemAtPosition(i)).cat_id);
		assertEquals(expected, shown);

		// Walks to the row of category 21, which the POIs on the map make sure is present.
		int museums = 0;
		while (((Categoria) categories.getItemAtPosition(museums)).cat_id != 21)
			museums++;
		tapRow(categories, museums);
		pass(100);
		ListView pois = list(main);
		waitUntil(() -> pois.getCount() == 2);
		// p105 is nearer the camera centre than p106, and the POI list is ordered by that
		// distance.
		assertEquals("p105", ((Poi) pois.getItemAtPosition(0)).pun_id); // the nearer
		assertEquals("p106", ((Poi) pois.getItemAtPosition(1)).pun_id);
		tapRow(pois, 1);
		pass(500);
		assertEquals("p106", ((Poi) Host.map(main).getInfoWindowMarker().getData()).pun_id);
		// Tapping a POI row opens its info window, moves the camera to its position and closes the
		// left panel.
		assertEquals(new LatLng(39.33, 16.185), Host.map(main).getCameraPosition().target);
		assertFalse(main.isLeftPanelVisible());
	}

	private static ListView list(BabyMainActivity main) {
		// The fragment in the tab content area is itself the list, and it changes with each tab or
		// row tap.
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
	}
}
