/*
 * Checks the map screen against the backend: the start position and first request, marker
 * filtering by category, requests on camera moves, areas already covered, the zoom slider and the
 * map-type menu. assertMarkers waits for an exact marker list, homeIcon reads the drawer icon's
 * resource, and slide imitates releasing the slider. The single test relies on its order, because
 * every step starts from the camera, backend settings and request count left by the step before.
 */
package it.vallelia.view;

import static it.vallelia.Host.markers;
import static it.vallelia.Host.pass;
import static it.vallelia.Host.poiRequest;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.BackendServer.Hit;
import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.model.Categoria;
import it.vallelia.model.ConfigR;
import it.vallelia.model.Poi;
import it.vallelia.util.RuntimeData;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/** Waits until the map shows the markers of these POIs. */
	private static void assertMarkers(String ids, GoogleMap map) {
		try {
			waitUntil(() -> ids.equals(markers(map).toString()));
		} catch (AssertionError e) {
			// If the wait times out, repeating the comparison makes the failure show the expected
			// and actual marker lists.
			assertEquals(ids, markers(map).toString());
		}
	}

	private static int homeIcon(BabyMainActivity main) {
		Toolbar bar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return shadowOf(bar.getNavigationIcon()).getCreatedFromResId();
	}

	private static void slide(SeekBar slider, int progress) {
		slider.setProgress(progress);
		// setProgress alone does not reach onStopTrackingTouch; calling the listener imitates the
		// user releasing the slider.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
	}

	@Test
	public void mapShowsThePoisOfItsAreaAndFollowsCameraSliderAndMenu() throws Exception {
		BabyMainActivity main = Host.startMap();
		GoogleMap map = Host.map(main);
		ConfigR c = RuntimeData.getConfig();
		List<Hit> asked = BackendServer.requests("/getpois.php");

		// Start position, a first request (start) for the visible area, its markers, the badge
		assertEquals(new LatLng(c.lat_start, c.lon_start), map.getCameraPosition().target);
		assertEquals(c.zoom_start, map.getCameraPosition().zoom, 0);
		assertEquals(1, asked.size());
		assertEquals("start", asked.get(0).get("g_act"));
		// The start request uses zoom 10, and its lonmin must match the south-west longitude of
		// the visible bounds.
		assertEquals("10", asked.get(0).get("zoom"));
		assertEquals(main.getBounds().southwest.longitude, Double.parseDouble(asked.get(0).get("lonmin")), 1e-9);
		assertMarkers("[p101, p102, p105, p107, p113, p118]", map);
		// p114 is stored in the DAO even though no marker shows it, so the answer saves POIs
		// beyond the markers drawn.
		assertTrue(Poi.mDao.idExists("p114"));
		View badge = ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(4)).getChildAt(1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(R.drawable.ic_drawer_badge, homeIcon(main));

		// Markers of an unchecked category leave
		Categoria museums = Categoria.byId(21);
		museums.setCheck(false);
		Categoria.mDao.update(museums);
		// Unchecking category 21 in the DAO and redrawing removes p105, which belongs to that
		// category.
		main.updateMarkersOnMap(true);
		assertMarkers("[p101, p102, p107, p113, p118]", map);

		// A camera move asks for its area (nav) with the loading label on; markers follow; the
		// answer's zoom_c zooms the map (one more request); no alerts hide the badge
		BackendServer.set("/zoom_c", 13);
		BackendServer.set("/feeds/news/items/0/alert", false);
		BackendServer.set("/feeds/news/items/1/alert", false);
		synchronized (BackendServer.class) { // the stand-in answers once this ends
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.41, 16.16), 12));
			// Advancing the main looper 250 ms lets the camera change send its request while the
			// answer is still held back, so the loading label must be visible.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			assertEquals(View.VISIBLE, main.loadingText.getVisibility());
		}
		// Three requests are expected: start, the nav request at zoom 12, and the one caused by
		// the zoom_c change to 13.
		waitUntil(() -> BackendServer.requests("/getpois.php").size() == 3 && main.loadingText.getVisibility() != View.VISIBLE);
		asked = BackendServer.requests("/getpois.php");
		assertEquals("nav", asked.get(1).get("g_act"));
		assertEquals("12", asked.get(1).get("zoom"));
		assertEquals("13", asked.get(2).get("zoom"));
		assertEquals(13, map.getCameraPosition().zoom, 0);
		assertMarkers("[p108]", map);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(R.drawable.ic_drawer, homeIcon(main));

		// An area already covered asks nothing
		BackendServer.set("/zoom_c", 0);
		// A move of 0.001 degrees stays inside the covered area; after a second of idling, the
		// count is still 3.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.411, 16.161)));
		pass(1000);
		assertEquals(3, BackendServer.requests("/getpois.php").size());

		// The slider adds progress/10 - 3 to the zoom of markers and requests, up to 20
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c.lat_start, c.lon_start), 10));
		// The request of this move is taken first, so the next poiRequest returns the slider's own
		// request.
		poiRequest(main);
		// Progress 50 gives 50/10 - 3 = 2, so at zoom 10 the request asks for zoom 12 and more
		// markers appear.
		slide(main.seekBar, 50);
		assertEquals("12", poiRequest(main).get("zoom"));
		assertMarkers("[p101, p102, p104, p107, p108, p111, p112, p113, p116, p118, p119]", map);
		// Progress 29 gives 29/10 - 3 = -1 with integer division, so markers are drawn for zoom 9
		// and fewer appear.
		slide(main.seekBar, 29);
		assertMarkers("[p101, p102, p118]", map);
		slide(main.seekBar, main.seekBar.getMax());
		// The maximum progress adds 3, so zoom 10 becomes 13; at zoom 18 that would give 21, which
		// is capped to 20.
		assertEquals("13", poiRequest(main).get("zoom"));
		map.moveCamera(CameraUpdateFactory.zoomTo(18));
		assertEquals("20", poiRequest(main).get("zoom"));

		// Each map type sets the map, leaves its item alone checked, names the screen
		main.invalidateOptionsMenu();
		pass(100);
		Menu menu = ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		int[] items = {R.id.map_terrain, R.id.map_standard, R.id.map_satellite, R.id.map_hybrid};
		int[] types = {GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID};
		String[] names = {"Terrain", "Standard", "Satellite", "Hybrid"};
		for (int i = 0; i < items.length; i++) {
			assertTrue(main.onOptionsItemSelected(menu.findItem(items[i])));
			assertEquals(types[i], map.getMapType());
			for (int item : items)
				assertEquals(item == items[i], menu.findItem(item).isChecked());
			List<Map<String, String>> hits = GoogleAnalytics.getSentHits();
			// The screen name is read from the &cd field of the last analytics hit.
			assertEquals("Map screen " + names[i], hits.get(hits.size() - 1).get("&cd"));
		}
	}
}
