/*
 * Runs one end-to-end pass of start-up and reports on it. It uses native graphics mode, so drawing
 * to a bitmap gives real pixels. The test asserts little itself. It goes through Host's launch,
 * wait and pass helpers, and its output is the printed lines and the PNG files.
 */
package it.vallelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import it.vallelia.model.Poi;
import it.vallelia.view.BabyMainActivity;
import it.vallelia.view.BabySplash;

/**
 * Starts the app on the Robolectric host with the backend stand-in running, as Android starts it:
 * BabyApp, then the launcher activity. It waits for the config, taps Next, lets the map load its
 * POIs, opens the left panel, writes screenshots under target/screens/ and prints what the screens
 * show. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BabySplash splash = Host.launch(null);
		View next = splash.findViewById(R.id.next);
		Host.waitUntil(() -> next.getVisibility() == View.VISIBLE);
		// The shadow records the URL last loaded into the splash web view, which shows the page
		// the splash ended on.
		System.out.println("Splash page: " + shadowOf((WebView) splash.findViewById(R.id.webview)).getLastLoadedUrl());
		screenshot(splash, "splash");

		next.performClick();
		BabyMainActivity main = Host.next(splash, BabyMainActivity.class);
		// Unlike Host.startMap, this waits only for the loading text to go and then gives the
		// markers a full second.
		Host.waitUntil(() -> main.loadingText.getVisibility() != View.VISIBLE);
		Host.pass(1000);
		GoogleMap map = Host.map(main);
		System.out.println("Map at " + map.getCameraPosition().target + " zoom "
				+ map.getCameraPosition().zoom + ", " + main.coordsText.getText());
		for (Marker m : map.getMarkers()) {
			Poi p = m.getData();
			System.out.println("  marker " + p.pun_id + " " + m.getTitle() + " at " + m.getPosition());
		}

		// The left panel is opened before the second screenshot, so it appears in the map picture
		// and its tabs can be printed.
		main.showLeftPanel();
		Host.pass(1000);
		screenshot(main, "map");
		TabHost tabs = (TabHost) main.findViewById(R.id.left);
		System.out.println("Left panel, tab " + tabs.getCurrentTabTag() + " of " + tabs.getTabWidget().getTabCount() + ":");
		print(main.findViewById(R.id.left), "  ");
	}

	private static void print(View v, String indent) {
		// Only non-empty text of views actually shown is printed, so hidden tabs and empty labels
		// stay out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.isShown())
			System.out.println(indent + ((TextView) v).getText());
		// Children of a list get an extra "- " for each level of list, so rows stand apart from
		// the other text.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), v instanceof AbsListView ? indent + "- " : indent);
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a view not yet laid out has width 0,
		// and createBitmap throws on that.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which puts the files under Maven's target
		// folder.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screens/" + name + ".png");
	}
}
