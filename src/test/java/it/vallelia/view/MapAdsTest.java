/*
 * Checks how ad entries in POI answers are acted on. An answer for one area starts an
 * interstitial, and the following POI requests report when it was shown and requested. An internal
 * ad for another area opens a WebActivity page, and only one such page may be open at a time. The
 * second part calls managePoiResponse directly with a built PoiResponse, so no network round trip
 * is involved.
 */
package it.vallelia.view;

import static it.vallelia.Host.poiRequest;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer.Hit;
import it.vallelia.Host;
import it.vallelia.model.PoiResponse;

@RunWith(RobolectricTestRunner.class)
public class MapAdsTest {

	private static boolean recent(String seconds) {
		// Converts the current time to seconds and accepts a value within 120 seconds either way;
		// for example, a value 30 seconds behind the clock passes.
		return Math.abs(Long.parseLong(seconds) - System.currentTimeMillis() / 1000) < 120;
	}

	@Test
	public void adsOfPoiAnswersShowOneAtATimeAndAreReported() throws Exception {
		BabyMainActivity main = Host.startMap();
		GoogleMap map = Host.map(main);

		// admob: an answer for the Sila area starts an interstitial; the next requests report it
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.30, 16.52)));
		// ad_show is "0" until an ad has been shown.
		assertEquals("0", poiRequest(main).get("ad_show"));
		// The interstitial appears asynchronously after the POI answer, so the test waits for it.
		waitUntil(() -> InterstitialAd.getShowing() != null);
		assertEquals("ca-app-pub-0000000000000000/0000000000", InterstitialAd.getShowing().getAdUnitId());
		// The ad is closed before the next move, so the following request carries its show and
		// request times.
		InterstitialAd.getShowing().close();
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.41, 16.16)));
		Hit next = poiRequest(main);
		// Both ad_show and ad_request must now be Unix-second timestamps close to the current
		// time.
		assertTrue(recent(next.get("ad_show")) && recent(next.get("ad_request")));

		// internal: an answer for the centre of Cosenza opens the ad page, and no other one until
		// that page has returned (the stand-in sends ads only while ad_show is 0)
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			; // the location permission request of the start
		Map<String, String> unseen = new HashMap<>();
		unseen.put("ad_show", "0");
		// Zoom 12, bounds around the centre of Cosenza and ad_show "0" produce an answer that
		// carries the internal ad.
		PoiResponse internal = PoiResponse.get(12, new LatLngBounds(new LatLng(39.27, 16.22), new LatLng(39.31, 16.28)), unseen);
		main.managePoiResponse(internal);
		IntentForResult ad = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WebActivity.class.getName(), ad.intent.getComponent().getClassName());
		assertEquals("https://app.example/ad.php?ad=museums", ad.intent.getStringExtra("url"));
		// A second answer while the ad page is still open must start nothing.
		main.managePoiResponse(internal);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		// Once the page has returned, even with RESULT_CANCELED, the next answer opens the ad page
		// again.
		shadowOf(main).receiveResult(ad.intent, Activity.RESULT_CANCELED, new Intent());
		main.managePoiResponse(internal);
		assertEquals("https://app.example/ad.php?ad=museums", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
	}
}
