/*
 * Checks the filter tab's expandable list. Each item tap toggles a stored checked flag in the
 * database, and the map markers follow the new filter. A group's own checkbox toggles all of its
 * sub-categories. A remote config update rebuilds the list in place. Rows are tapped by flat
 * position worked out from packed positions, because expanding a group shifts every row below it.
 */
package it.vallelia.view;

import static it.vallelia.Host.map;
import static it.vallelia.Host.markers;
import static it.vallelia.Host.tapRow;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.controller.ExpCatsAdapter;
import it.vallelia.model.Categoria;
import it.vallelia.model.Feature;
import it.vallelia.model.Poi;
import it.vallelia.model.RemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class FilterTabTest {

	@Test
	public void togglingItemsAndGroupsSavesThemAndTheMarkersFollow() throws Exception {
		BabyMainActivity main = Host.startMap();
		// Markers are compared as sorted sets, so their order on the map does not matter.
		waitUntil(() -> markers(map(main)).equals(set("p101 p102 p105 p107 p113 p118")));
		main.showLeftPanel();
		ExpCatsFragment tab = (ExpCatsFragment) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		ExpandableListView list = (ExpandableListView) tab.getView();
		ExpCatsAdapter adapter = (ExpCatsAdapter) list.getExpandableListAdapter();
		String titles = "";
		for (int g = 0; g < adapter.getGroupCount(); g++)
			titles += adapter.getGroup(g).getTitle() + ",";
		assertEquals("Servizi,Natura,Cultura,Famiglie,Eventi,Valle Lia,", titles);
		// Group 4 holds the events group, and its first child opens the events filter.
		assertEquals("filtra eventi", adapter.getChild(4, 0).getTitle());

		tap(list, ExpandableListView.getPackedPositionForGroup(2)); // Cultura opens
		// Child 0 of Cultura is Musei, category 21; turning it off drops p105.
		tap(list, ExpandableListView.getPackedPositionForChild(2, 0)); // Musei off
		assertFalse(Categoria.mDao.queryForId(21).checked);
		waitUntil(() -> markers(map(main)).equals(set("p101 p102 p107 p113 p118")));

		tap(list, ExpandableListView.getPackedPositionForGroup(0)); // features open
		tap(list, ExpandableListView.getPackedPositionForChild(0, 0)); // stroller access on
		assertTrue(Feature.mDao.queryForId(1).checked);
		// The POI's feature match flag is updated in the database, not by the test.
		assertFalse(Poi.mDao.queryForId("p102").isMatchingFeatures()); // by the trigger
		waitUntil(() -> markers(map(main)).equals(set("p101 p107 p118")));

		// Natura's own checkbox turns its three sub-categories off
		int natura = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
		((ExpandableCheckableRow) Host.row(list, natura)).checkbox.performClick();
		// Natura's three sub-categories are 11, 12 and 13.
		for (int id : new int[] {11, 12, 13})
			assertFalse(Categoria.mDao.queryForId(id).checked);
		waitUntil(() -> markers(map(main)).equals(set("p107 p118")));

		// a config update rebuilds the list; an empty entry in it is skipped
		BackendServer.set("/categorie/1/cat_nome", "Cultura e storia");
		BackendServer.set("/categorie/15", null);
		// The update runs on its own thread and is joined, so the config is stored before the
		// wait; the list is rebuilt afterwards, hence waitUntil.
		Thread update = new Thread(RemoteConfig::updateConfig);
		update.start();
		update.join();
		waitUntil(() -> adapter.getGroup(2).getTitle().equals("Cultura e storia"));
		// Group 5 keeps one child: the null entry is skipped instead of making an empty row.
		assertEquals(1, adapter.getChildrenCount(5));

		// a row built in code finds its children
		ExpandableCheckableRow built = new ExpandableCheckableRow(main);
		// init(null) on a row made in code still finds the title view, which setText then fills.
		built.init(null);
		built.setText("Musei");
		assertEquals("Musei", built.getTitle().getText().toString());

		tap(list, ExpandableListView.getPackedPositionForGroup(4));
		tap(list, ExpandableListView.getPackedPositionForChild(4, 0)); // "filtra eventi"
		// The "filtra eventi" child replaces the tab content with the events filter.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof EventsFilterFragment);
	}

	private static void tap(ExpandableListView list, long packed) {
		// Converts the packed position to the row now on screen, then lets the click's posted work
		// run.
		tapRow(list, list.getFlatListPosition(packed));
		Host.pass(100);
	}

	private static TreeSet<String> set(String ids) {
		// Splits on single spaces, so ids must not contain spaces or be empty.
		return new TreeSet<>(Arrays.asList(ids.split(" ")));
	}
}
