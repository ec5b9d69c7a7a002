/*
 * Exercises the login menu item of the map screen: the web login page, the page's Facebook login
 * and logout commands, posting the Facebook token to the backend, and a login that the backend
 * reports in a POI answer. loginPage takes the page the activity last started for result and
 * returns its URL, so each step checks the action query parameter. loginIcon returns the resource
 * the menu icon was built from. The steps depend on their order: the same page intent is answered
 * first with code 102 and then with 103, and the backend login flag is set only at the end.
 */
package it.vallelia.view;

import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.maps.CameraUpdateFactory;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** The login page the activity opened last; its action is the login state. */
	private static Uri loginPage(BabyMainActivity main) {
		// The page is started asynchronously, so the helper waits for it;
		// getNextStartedActivityForResult then consumes it, so the next call sees only a later
		// page.
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Uri page = Uri.parse(shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
		assertEquals("/login.php", page.getPath());
		return page;
	}

	private static int loginIcon(Menu menu) {
		// getCreatedFromResId returns the drawable resource id, which can then be compared with
		// R.drawable constants.
		return shadowOf(menu.findItem(R.id.action_login).getIcon()).getCreatedFromResId();
	}

	@Test
	public void loginMenuFacebookLoginLogoutAndBackendLogin() {
		BabyMainActivity main = Host.startMap();
		// The single backend login expected later depends on this destroyed second screen not
		// posting one of its own.
		Robolectric.buildActivity(BabyMainActivity.class).setup().destroy(); // a map screen closed before: it posts no token
		while (shadowOf(main).getNextStartedActivityForResult() != null) ; // the start's own
		Menu menu = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
		assertEquals(R.drawable.ic_loggedout, loginIcon(menu));
		menu.performIdentifierAction(R.id.action_login, 0);
		// The page is only peeked at: loginPage still consumes it, and its intent is kept to
		// answer with the page's command codes later.
		ShadowActivity.IntentForResult page = shadowOf(main).peekNextStartedActivityForResult();
		// An empty action means the user is logged out.
		assertEquals("", loginPage(main).getQueryParameter("action"));

		// the page's loginfb command: the Facebook login starts
		shadowOf(main).receiveResult(page.intent, 102, new Intent());
		ShadowActivity.IntentForResult fb = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(64206, fb.requestCode);
		assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
		// Facebook's service answers with a token and the profile
		Date expires = new Date(System.currentTimeMillis() + 3600000);
		// Setting the current token and profile is what the activity reacts to: it posts the token
		// and reopens the login page with loggedFB.
		AccessToken.setCurrentAccessToken(new AccessToken("token-1", FacebookSdk.getApplicationId(), "u42",
				Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, null));
		Profile.setCurrentProfile(new Profile("u42", "Lia", null, "Rossi", "Lia Rossi", Uri.parse("https://facebook.example/u42")));
		Uri logged = loginPage(main);
		assertEquals("loggedFB", logged.getQueryParameter("action"));
		assertEquals("u42", logged.getQueryParameter("fb_id"));
		assertEquals("Lia Rossi", logged.getQueryParameter("fb_name"));
		assertEquals(1, BackendServer.logins().size());
		BackendServer.Hit post = BackendServer.logins().get(0);
		assertEquals("loginFB", post.get("action"));
		assertEquals("token-1", post.get("fb_token"));
		// The expiry is sent as epoch milliseconds in decimal.
		assertEquals("" + expires.getTime(), post.get("fb_token_exp"));
		// fb_token_capab is repeated once per permission; the values are sorted so that their
		// order does not affect the comparison.
		assertEquals(Arrays.asList("email", "public_profile"), post.all("fb_token_capab").stream().sorted().toList());
		assertEquals(R.drawable.ic_loggedin, loginIcon(menu));

		// logoutfb: logged out, and the login page follows
		shadowOf(main).receiveResult(page.intent, 103, new Intent());
		assertEquals("", loginPage(main).getQueryParameter("action"));
		assertEquals(R.drawable.ic_loggedout, loginIcon(menu));

		// a login the backend keeps (no Facebook) comes with the next POI answer
		BackendServer.set("/loggedin", true);
		// The count is taken before the zoom, so the wait can detect the new request. Waiting for
		// the loading label to hide ensures the answer has been handled.
		int asked = BackendServer.requests("/getpois.php").size();
		Host.map(main).moveCamera(CameraUpdateFactory.zoomTo(11));
		waitUntil(() -> BackendServer.requests("/getpois.php").size() > asked
				&& main.loadingText.getVisibility() != View.VISIBLE);
		assertEquals(R.drawable.ic_loggedin, loginIcon(menu));
		menu.performIdentifierAction(R.id.action_login, 0);
		// With the backend login active, the menu opens the page with action loggedLocal rather
		// than an empty action.
		assertEquals("loggedLocal", loginPage(main).getQueryParameter("action"));
	}
}
