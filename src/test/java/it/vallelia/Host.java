package it.vallelia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;

import backend.BackendServer;
import it.vallelia.model.Poi;
import it.vallelia.view.BabyMainActivity;
import it.vallelia.view.BabySplash;

/**
 * The host's part that the tests share: the backend stand-in, the launcher intent, the user's
 * taps on the splash, and waiting while background tasks and the main looper run.
 */
public final class Host {

	/** Idles the main looper (and its clock, in small steps) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		// A 30-second real-time limit keeps a condition that never holds from hanging the test
		// run.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 30 s");
			// Each round moves the looper's clock 50 ms and runs the tasks due by then. The 10 ms
			// sleep gives background threads real time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs whatever the last round queued, so the caller sees a settled state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's clock forward, letting background tasks finish meanwhile. */
	public static void pass(long millis) {
		// Time goes by in 50 ms steps, so 500 runs ten steps. Other values round up: 120 runs
		// three steps, or 150 ms.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The launcher activity from the manifest, started as Android starts it. */
	public static BabySplash launch(android.os.Bundle extras) {
		BackendServer.start();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// A null intent means the manifest declares no launcher activity for the package.
		assertNotNull(launcher);
		if (extras != null)
			launcher.putExtras(extras);
		// setup runs create, start, resume and the steps that make the window visible, so the
		// returned activity is on screen.
		return Robolectric.buildActivity(BabySplash.class, launcher).setup().get();
	}

	/** The next activity the given one started, created and shown. */
	public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started intent
		// is returned by one call only.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The map stand-in of the main screen. */
	public static GoogleMap map(BabyMainActivity main) {
		// The fragment in R.id.mapbox is the maps-extensions fragment, whose extended map holds
		// the markers the tests read.
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapbox)).getExtendedMap();
	}

	/** Splash, Next, then the map with the POIs of its start position. */
	public static BabyMainActivity startMap() {
		BabySplash splash = launch(null);
		final View next = splash.findViewById(R.id.next);
		// Next is tapped only once it is visible, which is the splash's signal that its config has
		// arrived.
		waitUntil(() -> next.getVisibility() == View.VISIBLE);
		next.performClick();
		BabyMainActivity main = next(splash, BabyMainActivity.class);
		// Both parts must hold: a POI request has reached the backend, and the loading text is
		// gone, so its answer has been handled. pass(500) then lets the marker work queued after
		// it finish.
		waitUntil(() -> !BackendServer.requests("/getpois.php").isEmpty()
				&& main.loadingText.getVisibility() != View.VISIBLE);
		pass(500);
		return main;
	}

	/** The list laid out as on a tall screen, so that each row has its view; the view at the adapter position. */
	public static View row(AbsListView list, int position) {
		// An exact 480 by 4000 pixel size gives the list room to lay out every row of the tests'
		// short lists. Without a layout the list has no children to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Children are indexed from the first visible position, so position 3 with first visible 0
		// is child 3. A position outside the laid-out rows yields null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The user's tap on a tab's indicator in the left panel; the list the tab then shows. */
	public static ListView show(BabyMainActivity main, View indicator) {
		indicator.performClick();
		// The 100 ms pass lets the tab switch and its fragment transaction run before the list is
		// looked up.
		pass(100);
		return list(main);
	}

	/** The list of the left panel's current tab. */
	public static ListView list(BabyMainActivity main) {
		// Works only while the current tab's fragment holds a ListView with the id
		// android.R.id.list.
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView().findViewById(android.R.id.list);
	}

	/** The user's tap on the row at the adapter position. */
	public static void tapRow(AbsListView list, int position) {
		// performItemClick goes through the list's item click listener with the row's view,
		// position and id, as a real tap would.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	/** The first web view in a view tree. */
	public static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		// The search is depth first in child order, so the first web view met on that walk is
		// returned; a tree without one gives null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	/** Follows a link as the page in the view tree would: through its web view's client. */
	public static boolean follow(View root, String url) {
		WebView web = webView(root);
		// Calling the client directly returns its own answer: true means the app consumed the
		// link, false that the page would load it.
		boolean consumed = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		// Idling afterwards runs whatever the client posted to the main looper, so its effects are
		// visible on return.
		shadowOf(Looper.getMainLooper()).idle();
		return consumed;
	}

	/** The help menu item opens help_url in a page (WebActivity) of the map. */
	public static it.vallelia.view.WebActivity helpPage(BabyMainActivity main) {
		// The queue of started intents is emptied first, so next() below gets the help page and
		// not an earlier start.
		while (shadowOf(main).getNextStartedActivity() != null) // e.g. the location permission's request
			;
		shadowOf(main).clickMenuItem(R.id.action_help);
		return next(main, it.vallelia.view.WebActivity.class);
	}

	/** The sorted ids of the POIs with a marker on the map. */
	public static Set<String> markers(GoogleMap map) {
		Set<String> ids = new TreeSet<>();
		// Markers without data are skipped. The rest hold a Poi, and the TreeSet sorts their ids
		// and drops duplicates.
		for (Marker m : map.getMarkers())
			if (m.getData() != null)
				ids.add(((Poi) m.getData()).pun_id);
		return ids;
	}

	/** After a camera change: lets its refresh run (200 ms later), waits for its POI request to end. */
	public static BackendServer.Hit poiRequest(BabyMainActivity main) {
		// The count taken before the wait tells a new request from older ones.
		int before = BackendServer.requests("/getpois.php").size();
		// 250 ms covers the refresh's 200 ms delay with some margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		waitUntil(() -> BackendServer.requests("/getpois.php").size() > before
				&& main.loadingText.getVisibility() != View.VISIBLE);
		java.util.List<BackendServer.Hit> all = BackendServer.requests("/getpois.php");
		// The last logged hit is the request whose arrival this wait saw.
		return all.get(all.size() - 1);
	}

	/** The user's answer to the activity's last permission request, as the phone's dialog gives it. */
	public static void answerPermissions(Activity activity, boolean grant) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// There is one result per requested permission, and all are either granted or denied.
		int[] results = new int[asked.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// Granting also records the permissions in the application's shadow, so later permission
		// checks pass as well as the callback.
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// The callback is called directly with the request's own code, as the system would call it
		// after the dialog.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
	}
}
