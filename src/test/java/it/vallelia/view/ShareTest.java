/*
 * Plays out the Facebook share that a POI detail page asks for. The map starts a login and reports
 * it to a page, then asks again for the publish permission. It then opens the share dialog and
 * reports the post id or the error to a page. The test plays Facebook's part by setting the
 * current token and profile and by answering the activities the map started.
 */
package it.vallelia.view;

import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.androidmapsextensions.Marker;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;

import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.model.Poi;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Holds activities drained from the shadow but not yet asked for, so a later call for their
	 * request code still finds them.
	 */
	private final List<IntentForResult> started = new ArrayList<>();

	/** The activity the map started for this request code (101 pages, 64206 Facebook login, 64207 share). */
	private IntentForResult started(BabyMainActivity main, int requestCode) {
		// Drains every activity started since the last call, then waits until one with this code
		// is present. The first match is removed, so two calls with 64206 return the first and
		// then the second login, in order.
		waitUntil(() -> {
			for (IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; )
				started.add(i);
			return started.stream().anyMatch(i -> i.requestCode == requestCode);
		});
		IntentForResult found = started.stream().filter(i -> i.requestCode == requestCode).findFirst().get();
		started.remove(found);
		return found;
	}

	/** Facebook's service after a login: a token with these permissions. */
	private static void token(String... permissions) {
		// The token string carries the permission count, so the login with publish_actions gives a
		// different token from the first. The token expires an hour after it is created.
		AccessToken.setCurrentAccessToken(new AccessToken("token-" + permissions.length, FacebookSdk.getApplicationId(), "u42",
				Arrays.asList(permissions), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null));
	}

	private Uri shareResult(BabyMainActivity main) {
		Uri page = Uri.parse(started(main, 101).intent.getStringExtra("url"));
		assertEquals("fb_share_result", page.getQueryParameter("action"));
		assertEquals("p101", page.getQueryParameter("req_id"));
		return page;
	}

	@Test
	public void aShareWaitsForLoginAndPermissionIsPublishedAndReported() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		BabyMainActivity main = Host.startMap();
		waitUntil(() -> !Host.map(main).getMarkers().isEmpty());
		Marker p101 = Host.map(main).getMarkers().stream().filter(m -> "p101".equals(((Poi) m.getData()).pun_id)).findFirst().get();
		Host.map(main).clickInfoWindow(p101);
		// Tapping p101's info window starts its detail page with code 101; that page's intent is
		// reused below to answer as the page.
		IntentForResult detail = started(main, 101);

		// the detail page's fb_share command, not logged in: the story waits for the login
		Intent story = new Intent().putExtra("req_id", "p101").putExtra("name", "Centro visite della Sila")
				.putExtra("caption", "Valle Lia").putExtra("description", "Il centro visite del parco")
				.putExtra("link", "https://app.example/poidetail.php?pos_id=p101");
		// Result code 109 is what a page returns for an fb_share command, as WebCommandsTest
		// checks; the extras carry the story to publish.
		shadowOf(main).receiveResult(detail.intent, 109, story);
		started(main, 64206);
		token("public_profile", "email");
		Profile.setCurrentProfile(new Profile("u42", "Lia", null, "Rossi", "Lia Rossi", Uri.parse("https://facebook.example/u42")));
		assertEquals("loggedFB", Uri.parse(started(main, 101).intent.getStringExtra("url")).getQueryParameter("action"));
		// then for the publish permission
		started(main, 64206);
		token("public_profile", "email", "publish_actions");

		// published through the share dialog; Facebook answers with the post id
		IntentForResult dialog = started(main, 64207);
		Bundle post = new Bundle();
		post.putString("post_id", "u42_777");
		shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, post, null));
		assertEquals("u42_777", shareResult(main).getQueryParameter("postid"));
		assertEquals(main.getString(R.string.content_shared), ShadowToast.getTextOfLatestToast());

		// logged in with the permission, a share is published at once; a failure is reported too
		shadowOf(main).receiveResult(detail.intent, 109, story);
		dialog = started(main, 64207);
		shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_CANCELED,
				NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookException("rete assente")));
		assertEquals("error", shareResult(main).getQueryParameter("error"));
	}
}
