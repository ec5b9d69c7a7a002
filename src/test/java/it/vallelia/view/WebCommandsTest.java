package it.vallelia.view;

import static it.vallelia.Host.follow;
import static it.vallelia.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.FacebookActivity;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.model.Poi;

/** Commands finishing a page with their results and the map acting on them, or acting at once on the map; help. */
@RunWith(RobolectricTestRunner.class)
public class WebCommandsTest {

	/** Follows the link in the help page; returns the page's result code, handed to the map, once the page finished. */
	private static int command(BabyMainActivity main, String link) {
		// The help page must have loaded exactly the url it was started with before a link is
		// followed.
		WebActivity page = Host.helpPage(main);
		String url = page.getIntent().getStringExtra("url");
		assertTrue(url.startsWith("https://app.example/help.php?"));
		assertEquals(url, shadowOf(Host.webView(page.getWindow().getDecorView())).getLastLoadedUrl());
		follow(page.getWindow().getDecorView(), link);
		assertTrue(link, page.isFinishing());
		// The page's result goes to the map as it would when a started activity returns.
		shadowOf(main).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Host.waitUntil(() -> true);
		return shadowOf(page).getResultCode();
	}

	private static String started(BabyMainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void commandsReturnTheirResultsAndTheMapActs() {
		BabyMainActivity main = Host.startMap();
		TabHost tabs = (TabHost) main.findViewById(R.id.left);
		String[] lists = {"news 104 news", "pois 106 pois_remoti", "events 108 events", "offers 107 offerte"};
		for (String l : lists) {
			String[] c = l.split(" ");
			assertEquals(Integer.parseInt(c[1]), command(main, "vallelia://" + c[0] + "?cat=21"));
			Host.waitUntil(() -> BackendServer.requests("/" + c[0] + ".php").stream().anyMatch(h -> "21".equals(h.get("cat"))));
			assertEquals(c[2], tabs.getCurrentTabTag());
		}
		assertEquals(105, command(main, "vallelia://gotoplace?zoom=13&lat=39.3&lon=16.25"));
		assertEquals(13, map(main).getCameraPosition().zoom, 0.01);
		assertEquals(39.3, map(main).getCameraPosition().target.latitude, 1e-6);
		assertEquals(0, command(main, "vallelia://closewin"));
		assertEquals(102, command(main, "vallelia://loginfb"));
		assertEquals(FacebookActivity.class.getName(), started(main));
		assertEquals(103, command(main, "vallelia://logoutfb"));
		// A share starts FacebookActivity too, as loginfb did.
		assertEquals(109, command(main, "vallelia://fb_share?req_id=p105&name=Museo"));
		assertEquals(FacebookActivity.class.getName(), started(main));

		// the POI popup's page on the map acts at once
		map(main).clickInfoWindow(map(main).getMarkers().stream().filter(m -> ((Poi) m.getData()).pun_id.equals("p105")).findFirst().get());
		Dialog popup = ShadowDialog.getLatestDialog();
		View root = popup.getWindow().getDecorView();
		follow(root, "vallelia://gotoplace?zoom=12&lat=39.2&lon=16.3");
		assertEquals(39.2, map(main).getCameraPosition().target.latitude, 1e-6);
		follow(root, "vallelia://events?tag=x");
		Host.waitUntil(() -> BackendServer.requests("/events.php").stream().anyMatch(h -> "x".equals(h.get("tag"))));
		follow(root, "vallelia://closewin");
		// closewin in the popup dismisses the dialog rather than finishing a page.
		assertFalse(popup.isShowing());
	}
}
