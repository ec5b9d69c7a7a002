/*
 * Checks the splash screen against the local backend. The @Before sets the splash timers, which
 * the first test uses to time the next button and the jump to the map. That test also checks what
 * the config fetch leaves behind: database rows, the event target mask, the icon cache, request
 * fields, a push token and the splash page. The offline test removes the active network and
 * expects only the connection-problem dialog.
 */
package it.vallelia.view;

import static it.vallelia.Host.launch;
import static it.vallelia.Host.pass;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import backend.BackendServer;
import it.vallelia.R;
import it.vallelia.model.Categoria;
import it.vallelia.model.Feature;
import it.vallelia.model.TargetEvento;
import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.RuntimeData;

@RunWith(RobolectricTestRunner.class)
public class BabySplashTest {

	/**
	 * Only the first splash of a JVM fetches the config (later ones reuse it, and the test data
	 * folders they used are gone): the offline test fetches nothing.
	 */
	@Before
	public void splashTimers() {
		BackendServer.start();
		// In seconds: the next button shows after 2 and the map opens by itself after 4, which the
		// two pass(2000) steps below follow.
		BackendServer.set("/splash/splash_timeout", "2");
		BackendServer.set("/splash/splash_outauto", "4");
	}

	@Test
	public void fetchesTheConfigThenNextThenTheMapByItself() throws Exception {
		// clean_icons empties the icon cache, also of files it did not write itself
		BackendServer.set("/clean_icons", true);
		File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icons/stale.png");
		stale.getParentFile().mkdirs();
		// A file the icon cache never wrote, placed where clean_icons must delete it.
		assertTrue(stale.createNewFile());
		BabySplash splash = launch(null);
		View next = splash.findViewById(R.id.next);
		// The web view loads the splash page only after the config is in, so the checks below see
		// a finished fetch.
		waitUntil(() -> shadowOf(splash.mWebView).getLastLoadedUrl() != null);

		assertTrue(shadowOf(splash.mWebView).getLastLoadedUrl().startsWith("https://app.example/splash.php?"));
		// Each category and feature in the fetched config is stored as one database row.
		assertEquals(RuntimeData.getApp().getCategorie().length, Categoria.mDao.countOf());
		assertEquals(RuntimeData.getApp().getFeatures().length, Feature.mDao.countOf());
		assertTrue(TargetEvento.getCurrentMask() > 0);
		assertFalse(stale.exists());
		BackendServer.Hit config = BackendServer.requests("/startapp.php").get(0);
		// Two request fields joined with a space, so a single comparison covers both.
		assertEquals("calabria Android", config.get("dsname") + " " + config.get("edition"));
		Categoria first = RuntimeData.getApp().getCategorie()[0];
		// The first category's icon is downloaded into the disk cache after the fetch.
		waitUntil(() -> DiskLruImageCache.getIstance().getIcon(first.ico_nome, first.ico_date, false) != null);
		waitUntil(() -> BackendServer.pushTokens().size() == 1);

		assertEquals(View.GONE, next.getVisibility());
		pass(2000);
		assertEquals(View.VISIBLE, next.getVisibility());
		// At 2 s only the button shows; nothing has been started yet.
		assertNull(shadowOf(splash).getNextStartedActivity());
		pass(2000);
		Intent map = shadowOf(splash).getNextStartedActivity();
		assertEquals(BabyMainActivity.class.getName(), map.getComponent().getClassName());
		// The splash finishes once it hands over to the map.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void offlineShowsTheConnectionProblem() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		BabySplash splash = launch(null);
		List<Fragment> shown = splash.getSupportFragmentManager().getFragments();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof ErrorDialogFragment);
		// The dialog gets its text as a string resource id in its arguments.
		assertEquals(R.string.connection_problem, shown.get(0).getArguments().getInt("message"));
	}
}
