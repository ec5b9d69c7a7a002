package it.vallelia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;

import backend.BackendServer;
import it.vallelia.view.BabyMainActivity;
import it.vallelia.view.BabySplash;

/**
 * The host's part that the tests share: the backend stand-in, the launcher intent, the user's
 * taps on the splash, and waiting while background tasks and the main looper run.
 */
public final class Host {

	/** Idles the main looper (and its clock, in small steps) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 30 s");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's clock forward, letting background tasks finish meanwhile. */
	public static void pass(long millis) {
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
		assertNotNull(launcher);
		if (extras != null)
			launcher.putExtras(extras);
		return Robolectric.buildActivity(BabySplash.class, launcher).setup().get();
	}

	/** The next activity the given one started, created and shown. */
	public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The map stand-in of the main screen. */
	public static GoogleMap map(BabyMainActivity main) {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapbox)).getExtendedMap();
	}

	/** Splash, Next, then the map with the POIs of its start position. */
	public static BabyMainActivity startMap() {
		BabySplash splash = launch(null);
		final View next = splash.findViewById(R.id.next);
		waitUntil(() -> next.getVisibility() == View.VISIBLE);
		next.performClick();
		BabyMainActivity main = next(splash, BabyMainActivity.class);
		waitUntil(() -> !BackendServer.requests("/getpois.php").isEmpty()
				&& main.loadingText.getVisibility() != View.VISIBLE);
		pass(500);
		return main;
	}

	/** The user's answer to the activity's last permission request, as the phone's dialog gives it. */
	public static void answerPermissions(Activity activity, boolean grant) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[asked.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
	}
}
