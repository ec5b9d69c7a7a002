/*
 * Checks push registration and notifications that move the map. A notification bundle launches the
 * splash, which registers a token with the backend, saves it with the app version, and opens the
 * map with the notification action. The map reports the notification id to the backend, moves to
 * the link's place, and sends the id in exactly one POI request. A push while the map is open asks
 * first and moves only after OK. The last part relaunches the splash to check when the saved token
 * is reused and when it is renewed.
 */
package it.vallelia.view;

import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The extras of a notification as the push service hands them on. */
	private static Bundle push(String id, double lat, double lon) {
		// The bundle holds the gcm flag, the id, the dialog message and a gotoplace link at zoom
		// 13 for the given point.
		Bundle b = new Bundle();
		b.putString("gcm", "1");
		b.putString("notif_id", id);
		b.putString("message", "Novità " + id);
		b.putString("vallelia", "vallelia://gotoplace?zoom=13&lat=" + lat + "&lon=" + lon);
		return b;
	}

	private static List<String> poiRequestNotifIds() {
		return BackendServer.requests("/getpois.php").stream().map(h -> h.get("notif_id")).collect(Collectors.toList());
	}

	private static void assertCentre(BabyMainActivity main, double lat, double lon) {
		LatLng centre = Host.map(main).getCameraPosition().target;
		assertEquals(lat, centre.latitude, 1e-6);
		assertEquals(lon, centre.longitude, 1e-6);
	}

	@Test
	public void registrationPerVersionAndNotificationsThatMoveTheMap() {
		Context app = RuntimeEnvironment.getApplication();
		// opened from a notification: the splash registers, then opens the map as a notification
		BabySplash splash = Host.launch(push("n1", 39.287, 16.25));
		// Both conditions are needed: the splash must have started the map and also sent the
		// token.
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null && BackendServer.pushTokens().size() == 1);
		Intent opened = shadowOf(splash).getNextStartedActivity();
		assertEquals(BabyMainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(Utils.ACTION_NOTIFICATION, opened.getAction());
		assertEquals("n1", opened.getStringExtra("notif_id"));
		assertTrue(splash.isFinishing());
		String token = BackendServer.pushTokens().get(0);
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		assertEquals(token, prefs.getString("registration_id", null));
		// Version 1 is saved with the token; the reuse check at the end depends on this value.
		assertEquals(1, prefs.getInt("appVersion", 0));

		// the map reports it, goes there once ready, and one POI request carries its id
		ActivityController<BabyMainActivity> controller = Robolectric.buildActivity(BabyMainActivity.class, opened).setup();
		BabyMainActivity main = controller.get();
		waitUntil(() -> BackendServer.notifIds().contains("n1") && poiRequestNotifIds().contains("n1"));
		assertCentre(main, 39.287, 16.25);
		assertEquals(13, Host.map(main).getCameraPosition().zoom, 0);
		int asked = poiRequestNotifIds().size();
		Host.map(main).moveCamera(CameraUpdateFactory.zoomTo(12));
		waitUntil(() -> poiRequestNotifIds().size() > asked);
		// After one more request only one request in total carries an id, so the id is sent once
		// and then dropped.
		assertEquals(1, poiRequestNotifIds().stream().filter(id -> id != null).count());

		// a push while the map is open: reported, and acted on only after OK
		controller.newIntent(new Intent(Utils.ACTION_NOTIFICATION).putExtras(push("n2", 39.3, 16.2)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Novità n2", shadowOf(ask).getMessage().toString());
		waitUntil(() -> BackendServer.notifIds().contains("n2"));
		assertEquals(12, Host.map(main).getCameraPosition().zoom, 0);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> poiRequestNotifIds().contains("n2"));
		assertCentre(main, 39.3, 16.2);

		// the token stored for this version is reused; one of another version is renewed
		prefs.edit().putString("registration_id", "stored").commit();
		Host.launch(null);
		waitUntil(() -> BackendServer.pushTokens().size() == 2);
		assertEquals("stored", BackendServer.pushTokens().get(1));
		// A saved version of 0 differs from the current 1, so registration runs again, sends the
		// original token, and saves it with version 1.
		prefs.edit().putInt("appVersion", 0).commit();
		Host.launch(null);
		waitUntil(() -> BackendServer.pushTokens().size() == 3);
		assertEquals(token, BackendServer.pushTokens().get(2));
		assertEquals(token, prefs.getString("registration_id", null));
		assertEquals(1, prefs.getInt("appVersion", 0));
	}
}
