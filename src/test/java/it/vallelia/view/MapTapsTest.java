/*
 * Checks the info window of POI markers and the reference pin. POI 0 gets nine features before the
 * map starts, and the info windows of p101 and p105 are then checked: the eight feature slots, and
 * where a tap on the window opens the detail. The last part sets the pin at the camera centre,
 * follows its address and distance as the camera moves, and removes it. marker waits until a POI's
 * marker exists, and moveTo moves the camera and lets the main looper run so the screen reacts.
 */
package it.vallelia.view;

import static it.vallelia.Host.markers;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.model.Categoria;
import it.vallelia.model.Poi;
import it.vallelia.util.ResourceHelper;
import it.vallelia.util.StringUtil;

/** The reference pin and the info window of a marker. */
@RunWith(RobolectricTestRunner.class)
public class MapTapsTest {

	private static Marker marker(GoogleMap map, String id) {
		waitUntil(() -> markers(map).contains(id));
		// Markers with null data are skipped, because the reference pin has none.
		return map.getMarkers().stream().filter(m -> m.getData() != null && id.equals(((Poi) m.getData()).pun_id)).findFirst().get();
	}

	private static void moveTo(GoogleMap map, LatLng where) {
		map.moveCamera(CameraUpdateFactory.newLatLng(where));
		// 250 ms of looper time lets the screen handle the camera change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	@Test
	public void referencePinAndInfoWindow() {
		BackendServer.start();
		List<Map<String, Integer>> nine = new ArrayList<>();
		for (int f = 0; f < 9; f++)
			nine.add(Collections.singletonMap("feat_id", f % 6 + 1));
		BackendServer.set("/pois/0/pun_feat", nine);
		BabyMainActivity main = Host.startMap();
		GoogleMap map = Host.map(main);
		int[] slots = {R.id.feat_1, R.id.feat_2, R.id.feat_3, R.id.feat_4, R.id.feat_5, R.id.feat_6, R.id.feat_7, R.id.feat_8};

		// p101 (nine features, eight shown) opens its detail page in WebActivity
		Marker centre = marker(map, "p101");
		map.clickMarker(centre);
		View window = map.getInfoWindowView();
		assertEquals("Centro visite della Sila", ((TextView) window.findViewById(R.id.infoTitle)).getText().toString());
		assertEquals(Categoria.byId(11).cat_nome, ((TextView) window.findViewById(R.id.infoSubTitle)).getText().toString());
		// With nine features, all eight slots are visible and the ninth feature has no slot.
		for (int slot : slots)
			assertEquals(View.VISIBLE, window.findViewById(slot).getVisibility());
		map.clickInfoWindow(centre);
		Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
		String url = detail.getStringExtra("url");
		// The detail URL must end with the POI's pos_id; its other parameters are not checked.
		assertTrue(url, url.startsWith("https://app.example/poidetail.php?") && url.endsWith("&pos_id=p101"));

		// p105 (two features, the other slots hide) opens it in a dialog of 300 x 200 dp
		Marker museum = marker(map, "p105");
		map.clickMarker(museum);
		for (int i = 0; i < slots.length; i++)
			assertEquals(i < 2 ? View.VISIBLE : View.GONE, map.getInfoWindowView().findViewById(slots[i]).getVisibility());
		map.clickInfoWindow(museum);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl().endsWith("&pos_id=p105"));
		// The dialog's width and height are compared in pixels through dpToPx, so the check holds
		// at any screen density.
		assertEquals(ResourceHelper.dpToPx(300), dialog.getWindow().getAttributes().width);
		assertEquals(ResourceHelper.dpToPx(200), dialog.getWindow().getAttributes().height);
		dialog.dismiss();

		// The pin goes to the centre with its address, the distance follows the camera
		View set = main.positionButton, pin = main.findViewById(R.id.pinPosition), remove = main.findViewById(R.id.removePosition);
		TextView distance = (TextView) main.findViewById(R.id.distPosition);
		LatLng rende = new LatLng(39.33, 16.19), away = new LatLng(39.35, 16.19);
		moveTo(map, rende);
		set.performClick();
		// Setting the pin hides the set button and shows the pin and remove buttons.
		assertEquals(View.INVISIBLE, set.getVisibility());
		assertEquals(View.VISIBLE, pin.getVisibility());
		assertEquals(View.VISIBLE, remove.getVisibility());
		// The pin is the marker with null data, placed at the camera centre.
		assertTrue(map.getMarkers().stream().anyMatch(m -> m.getData() == null && rende.equals(m.getPosition())));
		// The address arrives later than the tap, so the test waits for text to appear before
		// comparing it.
		waitUntil(() -> main.bottomText.getText().length() > 0);
		assertEquals("Rende CS, Italia", main.bottomText.getText().toString());
		moveTo(map, away);
		// The camera is now 0.02 degrees north of the pin; the text must match niceDistanceString
		// applied to distanceBetweenPoints for the two points.
		assertEquals(StringUtil.niceDistanceString(BabyMainActivity.distanceBetweenPoints(rende, away)), distance.getText().toString());
		// Tapping the pin moves the camera back to it, and the distance text becomes empty.
		pin.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(rende, map.getCameraPosition().target);
		assertEquals("", distance.getText().toString());

		// Remove takes the pin away and restores the buttons
		remove.performClick();
		assertEquals(View.VISIBLE, set.getVisibility());
		assertEquals(View.INVISIBLE, pin.getVisibility());
		assertEquals(View.INVISIBLE, remove.getVisibility());
		// After removal, every marker has POI data again, which means the pin marker is gone.
		assertTrue(map.getMarkers().stream().allMatch(m -> m.getData() != null));
		assertEquals("", main.bottomText.getText().toString());
	}
}
