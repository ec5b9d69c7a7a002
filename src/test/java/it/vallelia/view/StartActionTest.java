/*
 * Puts action_start "news" with params "cat=21" into the backend config before the map starts. It
 * then waits for a news request with cat 21 and checks that the left tabs show the news tab.
 */
package it.vallelia.view;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;

/** The config's action_start runs once the map is ready. */
@RunWith(RobolectricTestRunner.class)
public class StartActionTest {

	@Test
	public void theStartActionRunsWhenTheMapIsReady() {
		BackendServer.start();
		BackendServer.set("/config/action_start", "news");
		BackendServer.set("/config/action_params", "cat=21");
		BabyMainActivity main = Host.startMap();
		Host.waitUntil(() -> BackendServer.requests("/news.php").stream().anyMatch(h -> "21".equals(h.get("cat"))));
		assertEquals("news", ((TabHost) main.findViewById(R.id.left)).getCurrentTabTag());
	}
}
