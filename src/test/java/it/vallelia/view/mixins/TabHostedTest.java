/*
 * Walks the map activity's home button and back key through its layers: the left panel, a fragment
 * pushed in the offers tab, the search overlay and the exit confirmation. Home is played with a
 * menu item carrying android.R.id.home. The toolbar icon, read back by its resource id, shows
 * which layer home will act on.
 */
package it.vallelia.view.mixins;

import static it.vallelia.Host.startMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import it.vallelia.R;
import it.vallelia.view.BabyMainActivity;
import it.vallelia.view.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class TabHostedTest {

	@Test
	public void homeAndBackWalkThePanelTheTabStackAndTheOverlay() {
		BabyMainActivity main = startMap();
		MenuItem home = new RoboMenuItem(android.R.id.home);
		// the POI answer says 2 alerts are waiting
		assertEquals(R.drawable.ic_drawer_badge, homeIcon(main));
		assertTrue(main.onOptionsItemSelected(home));
		assertTrue(main.isLeftPanelVisible());
		main.onOptionsItemSelected(home);
		assertFalse(main.isLeftPanelVisible());

		// a fragment pushed in the offers tab: back arrow, home goes back to the tab's first fragment
		main.openOffers("cat=11");
		main.openOffers("cat=21");
		idle();
		assertEquals("cat=21", shown(main).getArguments().getString("params"));
		assertEquals(R.drawable.ic_ab_back, homeIcon(main));
		main.onOptionsItemSelected(home);
		idle();
		// Home returns to the tab's first fragment, which has no arguments. It also restores the
		// badge icon and shows the panel.
		assertNull(shown(main).getArguments());
		assertEquals(R.drawable.ic_drawer_badge, homeIcon(main));
		assertTrue(main.isLeftPanelVisible());

		// the search overlay closes first
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Rende"));
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.left) instanceof SearchFragment);
		assertEquals(R.drawable.ic_ab_back, homeIcon(main));
		// Home on the search overlay pops it, leaving the back stack empty and the panel open.
		main.onOptionsItemSelected(home);
		idle();
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(main.isLeftPanelVisible());

		// back: the panel closes, then a second back within 3 s leaves
		main.onBackPressed();
		assertFalse(main.isLeftPanelVisible());
		// The first back after the panel closes only shows the exit toast.
		main.onBackPressed();
		assertEquals("Premi nuovamente indietro per uscire dall'applicazione", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	private static void idle() {
		// Runs the main looper's queued tasks, so fragment transactions and posted work finish
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment shown(BabyMainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static int homeIcon(BabyMainActivity main) {
		Toolbar bar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// The resource id the navigation icon was created from tells the drawer badge apart from
		// the back arrow.
		return shadowOf(bar.getNavigationIcon()).getCreatedFromResId();
	}
}
