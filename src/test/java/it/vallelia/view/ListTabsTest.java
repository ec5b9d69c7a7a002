/*
 * Drives the map screen's left panel through its offers, news and POI tabs, checking that each
 * list loads for the visible map area and that tapping a row acts on it. One activity is shared by
 * every step. The backend is configured before the map starts, and the panel opens only after the
 * first POI answer has arrived. The steps must run in this order: the offers check depends on a
 * first load already counted, and the news rows must be loaded before one is tapped. The last step
 * makes the POI endpoint fail to check the error toast.
 */
package it.vallelia.view;

import static it.vallelia.Host.list;
import static it.vallelia.Host.pass;
import static it.vallelia.Host.row;
import static it.vallelia.Host.show;
import static it.vallelia.Host.tapRow;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.model.News;
import it.vallelia.model.Poi;

@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {

	@Test
	public void listTabsLoadForTheVisibleAreaAndActOnTheirRows() throws Exception {
		// The backend is configured before Host.startMap so that the first requests of the screen
		// already get the "Reviews" label, its icon and the events_3i style of news item 5.
		BackendServer.start();
		BackendServer.set("/config/offers_label", "Reviews");
		BackendServer.set("/config/offers_icon", "reviews");
		BackendServer.set("/feeds/news/items/5/news_style", "events_3i");
		BabyMainActivity main = Host.startMap();
		// Waiting for marker p118 means the first POI answer has been handled before the panel is
		// opened.
		waitUntil(() -> Host.markers(Host.map(main)).contains("p118"));
		main.showLeftPanel();
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);

		// Offers: "Reviews" label and icon, loaded for the visible area, not again while it is covered
		View offersTab = tabs.getChildTabViewAt(1);
		// Tab 1 is the offers tab; its text must come from R.string.reviews because
		// /config/offers_label was set to "Reviews".
		assertEquals(main.getString(R.string.reviews), ((TextView) offersTab.findViewById(R.id.tab_text)).getText());
		assertEquals(R.drawable.ic_reviews, shadowOf(((ImageView) offersTab.findViewById(R.id.tab_icon)).getDrawable()).getCreatedFromResId());
		ListView offers = show(main, offersTab);
		waitUntil(() -> offers.getCount() == 3);
		// The latmax parameter of the first offers request must equal the north-east latitude of
		// the current map bounds, so the list is fetched for exactly the visible area.
		assertEquals("" + main.getBounds().northeast.latitude, BackendServer.requests("/offers.php").get(0).get("latmax"));
		// Switching to tab 2 and back without moving the map must not fetch the offers again, so
		// the request count stays at 1.
		show(main, tabs.getChildTabViewAt(2));
		show(main, offersTab);
		assertEquals(1, BackendServer.requests("/offers.php").size());

		// News: the alerts badge on its tab; styles; an item runs its action
		ViewGroup newsTab = (ViewGroup) tabs.getChildTabViewAt(4);
		// Child 1 of the news tab view is its badge, and child 0 is the view to tap; the badge
		// text counts the alert items of the feed.
		assertEquals("2", ((TextView) newsTab.getChildAt(1)).getText());
		ListView news = show(main, newsTab.getChildAt(0));
		waitUntil(() -> news.getCount() == 7);
		// Rows 0 to 5 each use a different news_style: the comment at the end of each line names
		// the style expected at that position.
		assertEquals(View.GONE, ((CellTwoLines) row(news, 0)).getSubTitle().getVisibility()); // title
		assertEquals(2, ((CellTwoLines) row(news, 1)).getTitle().getMaxLines()); // news_2i
		assertEquals(118, row(news, 3).getHeight()); // img_h118_afit
		assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) row(news, 3).findViewById(R.id.icon)).getScaleType());
		assertEquals(84, row(news, 4).getHeight()); // img_h84
		assertTrue(row(news, 5) instanceof CellEvent); // events_3i
		// A CellEvent built directly with init(null) must still find its title child, so setText1
		// reaches getTitle.
		CellEvent built = new CellEvent(main); // a row built in code finds its children
		built.init(null);
		built.setText1("Sagra");
		assertEquals("Sagra", built.getTitle().getText().toString());
		// Row 2's action opens the news list for category 21; pass(100) lets that action run
		// before the new list is read.
		tapRow(news, 2); // vallelia://news?cat=21
		pass(100);
		ListView museums = list(main);
		waitUntil(() -> museums.getCount() == 1);
		// Index 1 is the second /news.php request; index 0 was the tab's own load.
		assertEquals("21", BackendServer.requests("/news.php").get(1).get("cat"));
		assertEquals("n3", ((News) museums.getItemAtPosition(0)).news_id);

		// POIs: the feed, then the visible POIs by distance; a POI is selected on the map
		ListView pois = show(main, tabs.getChildTabViewAt(2));
		// Nine rows are expected: rows 0 to 2 are feed entries, and the POIs start at index 3 in
		// order of distance, so row 3 is the nearest.
		waitUntil(() -> pois.getCount() == 9);
		Poi nearest = (Poi) pois.getItemAtPosition(3);
		assertEquals("p101", nearest.pun_id);
		assertTrue(nearest.distance <= ((Poi) pois.getItemAtPosition(8)).distance);
		// Tapping a POI row must centre the camera on it, open its info window and hide the panel;
		// pass(500) gives the camera move time to finish.
		tapRow(pois, 3);
		pass(500);
		assertEquals(nearest.getLanLng(), Host.map(main).getCameraPosition().target);
		assertEquals("p101", ((Poi) Host.map(main).getInfoWindowMarker().getData()).pun_id);
		assertFalse(main.isLeftPanelVisible());

		// a list that fails to load for a new area shows the connection toast
		BackendServer.fail("/pois.php", 500);
		main.showLeftPanel();
		Host.map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.2, 16.2)));
		// At least two requests are needed: the first came from the POI tab's load, and the second
		// from the camera move.
		waitUntil(() -> BackendServer.requests("/pois.php").size() >= 2);
		waitUntil(() -> main.getString(R.string.connection_problem).equals(ShadowToast.getTextOfLatestToast()));
	}
}
