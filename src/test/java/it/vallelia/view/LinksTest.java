/*
 * Checks what each kind of link followed in a web page starts: pages, a browser, mail, the dialer,
 * navigation, upload screens, the media player and downloads. open() follows a link in the shared
 * page and returns the next started activity, or null when nothing was started. Started intents
 * are fed into start() to check the screen they open. The player's completion and error paths and
 * the download results, reported as toasts, are checked last.
 */
package it.vallelia.view;

import static it.vallelia.Host.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.vallelia.Host;
import it.vallelia.R;

/** Links of a page opening pages, a browser, mail, navigation, other apps, upload screens, media; the player. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/**
	 * Set first in the test; open() follows links inside it.
	 */
	private WebActivity page;

	private Intent open(String link) {
		follow(page.getWindow().getDecorView(), link);
		// null when the link started no activity.
		return shadowOf(page).getNextStartedActivity();
	}

	private static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void linksOpenWhatTheyName() {
		page = Host.helpPage(Host.startMap());
		View root = page.getWindow().getDecorView();
		// Encoded so the inner URL survives as one parameter of the command links.
		String url = Uri.encode("https://app.example/page.php?id=1");
		assertFalse(follow(root, "https://app.example/page.php?id=1"));
		String like = "&fblike_objectID=42&fblike_margin_v=1&fblike_margin_o=1&fblike_boxmargin_i=1&fblike_boxmargin_e=1"
				+ "&fblike_boxtitlefontsize=12&fblike_boxstitlefontsize=10&fblike_close=1&fblike_boxbgcolor=255%23255%23255";
		WebActivity linked = start(WebActivity.class, open("vallelia://open_link?url=" + url + "&ad_key=BANNER" + like));
		String loaded = shadowOf(Host.webView(linked.getWindow().getDecorView())).getLastLoadedUrl();
		// The loaded page gets extra parameters, among them d_time.
		assertTrue(loaded.matches("https://app\\.example/page\\.php\\?id=1&.*d_time=.*"));
		assertEquals("BANNER", linked.adView.getAdUnitId());
		assertNotNull(linked.findViewById(R.id.likeView1));
		View likeBox = (View) linked.findViewById(R.id.like_title).getParent();
		assertEquals(Color.WHITE, ((ColorDrawable) likeBox.getBackground()).getColor()); // no transparency given: opaque
		// With from_wv=true follow also returns false, yet a screen is still started.
		assertFalse(follow(root, "vallelia://open_link?from_wv=true&url=" + url));
		assertNotNull(shadowOf(page).getNextStartedActivity());
		assertEquals("https://app.example/page.php?id=1", open("vallelia://open_link_x?url=" + url).getStringExtra("url"));
		Intent browser = open("vallelia://open_link_x?url=www.example.org&extbrowser=1");
		assertEquals(Intent.ACTION_VIEW + " http://www.example.org", browser.getAction() + " " + browser.getDataString());

		// mailto starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
		Intent mail = open("mailto:info@vallelia.example?subject=Ciao").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " info@vallelia.example Ciao", mail.getAction() + " "
				+ mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Nothing resolves tel: yet, so no activity is started.
		assertNull(open("tel:0984123"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = dialer.activityInfo.name = "dialer";
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0984123")), dialer);
		assertEquals("tel:0984123", open("tel:0984123").getDataString());
		// a handled command opens its own screen only, even where an app views such links
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vallelia://driveto?poi=p101")), dialer);
		// driveto opens navigation to the POI's stored coordinates, and starts only that.
		assertEquals("http://maps.google.com/maps?daddr=39.337,16.446", open("vallelia://driveto?poi=p101").getDataString());
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(UploadImageActivity.class.getName(), open("vallelia://add_pic?return_url=" + url).getComponent().getClassName());
		assertEquals(UploadVideoActivity.class.getName(), open("vallelia://add_video?return_url=" + url).getComponent().getClassName());

		Intent play = open("vallelia://open_video?url=https%3A%2F%2Fapp.example%2Fmedia%2Fsila.mp4");
		MultimediaPlayerActivity player = start(MultimediaPlayerActivity.class, play);
		VideoView video = player.findViewById(R.id.video);
		assertEquals("https://app.example/media/sila.mp4", shadowOf(video).getVideoPath());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		// A player with no URL finishes at once.
		assertTrue(start(MultimediaPlayerActivity.class, new Intent(page, MultimediaPlayerActivity.class)).isFinishing());
		MultimediaPlayerActivity failing = start(MultimediaPlayerActivity.class, play);
		shadowOf(failing.<VideoView>findViewById(R.id.video)).getOnErrorListener().onError(null, 1, 0);
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitUntil(failing::isFinishing);
		Intent other = shadowOf(failing).getNextStartedActivity();
		assertEquals("https://app.example/media/sila.mp4 video/*", other.getDataString() + " " + other.getType());

		follow(root, "vallelia://save_image?url=https%3A%2F%2Fapp.example%2Ficons%2Flogo.png");
		follow(root, "vallelia://save_video?url=https%3A%2F%2Fapp.example%2Fmedia%2Fsila.mp4");
		assertEquals("Scarico il video...", ShadowToast.getTextOfLatestToast());
		DownloadManager dm = page.getSystemService(DownloadManager.class);
		// Download ids follow request order: 0 for the image, 1 for the video.
		DownloadManager.Request image = shadowOf(dm).getRequest(0), movie = shadowOf(dm).getRequest(1);
		assertEquals("Scarico l'immagine...", shadowOf(image).getTitle());
		assertTrue(shadowOf(image).getDestination().getPath().endsWith("/Pictures/logo.png"));
		assertTrue(shadowOf(movie).getDestination().getPath().endsWith("/Movies/sila.mp4"));
		shadowOf(image).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Completion is matched by download id and shows a toast from the request's status.
		page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		Host.pass(100);
		assertEquals("File salvato", ShadowToast.getTextOfLatestToast()); // the video still runs
		shadowOf(movie).setStatus(DownloadManager.STATUS_FAILED);
		// A failed status gives the failure toast.
		page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
		Host.pass(100);
		assertEquals("Download non riuscito", ShadowToast.getTextOfLatestToast());
	}
}
