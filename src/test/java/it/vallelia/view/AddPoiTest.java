/*
 * Runs the add-point flow on the map screen, which toggles the visibility of the send and cancel
 * buttons. A send below the zoom threshold only raises an alert. A send after the camera is moved
 * closer starts a posting WebActivity, and the test reads that activity's intent. The same intent
 * is then reused without its parameters to check that the page still opens.
 */
package it.vallelia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import it.vallelia.Host;
import it.vallelia.R;

/** Plus, cancel, send below submit_zoom, send posting the centre and its address. */
@RunWith(RobolectricTestRunner.class)
public class AddPoiTest {

	@Test
	public void sendPostsTheCentreAndItsAddress() {
		BabyMainActivity main = Host.startMap();
		main.addPoiButton.performClick();
		assertEquals(View.VISIBLE, main.cancelPoiButton.getVisibility());
		main.cancelPoiButton.performClick();
		assertEquals(View.INVISIBLE, main.sendPoiButton.getVisibility());
		main.addPoiButton.performClick();
		main.sendPoiButton.performClick();
		// The map starts zoomed out, so the first send stops at the low-zoom alert and starts
		// nothing.
		assertEquals(main.getString(R.string.low_zoom), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		Host.map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.33, 16.18), 15));
		// Lets the camera move settle before send reads the map centre.
		Host.pass(500);
		main.sendPoiButton.performClick();
		// Send hides once the post is ready, so this waits for the work that builds the
		// parameters.
		Host.waitUntil(() -> main.sendPoiButton.getVisibility() == View.INVISIBLE);
		Intent post = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("https://app.example/submitpoi.php", post.getStringExtra("url"));
		assertTrue(post.getBooleanExtra("dopost", false));
		String params = post.getStringExtra("parameters");
		// The params string is the failure message, so a mismatch shows the whole form-encoded
		// body, where the space in "Rende CS" is '+'.
		assertTrue(params, params.contains("&lat=39.33&lon=16.18&poi_address2=") && params.contains("Rende+CS"));
		Host.next(main, WebActivity.class);

		// a POST page without parameters posts an empty body
		post.removeExtra("parameters");
		// setup() runs the full lifecycle, and the page must not finish itself when the body is
		// missing.
		assertFalse(Robolectric.buildActivity(WebActivity.class, post).setup().get().isFinishing());
	}
}
