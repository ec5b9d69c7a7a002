/*
 * Sets the action of news item 0 to a scan_code link with an EAN-13 type and an encoded return
 * page carrying id 7, then taps that row twice. The first tap only asks for the camera permission;
 * the second starts the scanner. The scanner's result is passed back to the map activity by hand,
 * and the map must then open WebActivity on the return page with the code and its format added as
 * query parameters.
 */
package it.vallelia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.zxing.client.android.CaptureActivity;

import backend.BackendServer;
import it.vallelia.Host;

/** scan_code from a news item of the map: behind the camera permission, the scanner, then the return page with the code. */
@RunWith(RobolectricTestRunner.class)
public class MapScanCodeTest {

	@Test
	public void scanCodeFromANewsItemOpensTheReturnPage() {
		BackendServer.start();
		// scan_return_url is percent-encoded so its own query (id=7) stays inside the one
		// parameter; the loaded page must keep id=7.
		BackendServer.set("/feeds/news/items/0/news_action", "vallelia://scan_code?scan_type=ean13&scan_return_url=https%3A%2F%2Fapp.example%2Fscan.php%3Fid%3D7");
		BabyMainActivity main = Host.startMap();
		main.showLeftPanel();
		ListView news = Host.show(main, ((ViewGroup) ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4)).getChildAt(0));
		Host.waitUntil(() -> news.getCount() == 7);
		// Earlier starts are drained, so the checks below see only activities started by the taps.
		while (shadowOf(main).getNextStartedActivity() != null) // e.g. the location permission's request
			;
		Host.tapRow(news, 0);
		assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		Host.answerPermissions(main, true);
		// Granting the permission does not start the scanner by itself, so the row must be tapped
		// again.
		assertNull(shadowOf(main).getNextStartedActivity());
		Host.tapRow(news, 0);
		Intent start = shadowOf(main).getNextStartedActivity();
		// The link's ean13 type must be passed to the scanner as the format name EAN_13.
		assertEquals("EAN_13", start.getStringExtra("SCAN_FORMATS"));
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
		((EditText) scanner.findViewById(android.R.id.edit)).setText("8001234567897");
		scanner.findViewById(android.R.id.button1).performClick();
		// The scanner's result code and intent are forwarded to the map by hand, because the two
		// activities are not linked in this test.
		shadowOf(main).receiveResult(start, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		WebActivity page = Host.next(main, WebActivity.class);
		Uri loaded = Uri.parse(shadowOf(Host.webView(page.getWindow().getDecorView())).getLastLoadedUrl());
		assertEquals("/scan.php", loaded.getPath());
		assertEquals("7", loaded.getQueryParameter("id"));
		assertEquals("8001234567897", loaded.getQueryParameter("scan_result"));
		assertEquals("EAN_13", loaded.getQueryParameter("scan_result_type"));
	}
}
