/*
 * Checks that a campaign install referrer reaches both the analytics campaign receiver and the
 * backend, and that the backend gets it only once per run. Two broadcasts are sent in order. The
 * test waits for the backend to record the first, then for the analytics receiver to hold both
 * intents, and then lets time pass so that a late second publish would still be counted.
 */
package it.vallelia.util;

import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import backend.BackendServer;
import it.vallelia.Host;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

	/** The Play Store's broadcast after an install from a campaign link. */
	private static Intent referrer(String value) {
		return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value);
	}

	@Test
	public void referrerGoesToAnalyticsAndIsPublishedOncePerRun() {
		BackendServer.start();
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(referrer("utm_source=play&utm_campaign=estate%202026"));
		waitUntil(() -> BackendServer.referrers().size() == 1);
		app.sendBroadcast(referrer("utm_source=web"));
		waitUntil(() -> CampaignTrackingReceiver.getReceivedIntents().size() == 2);
		// The wait gives any publish of the second referrer time to reach the backend, so the
		// count of one below shows it was never sent.
		Host.pass(1000);

		assertEquals(1, BackendServer.referrers().size());
		BackendServer.Hit ref = BackendServer.referrers().get(0);
		assertEquals("play", ref.get("utm_source"));
		assertEquals("estate 2026", ref.get("utm_campaign"));
		// Index 1 is the second broadcast: analytics gets every referrer even though the backend
		// got only the first.
		assertEquals("utm_source=web", CampaignTrackingReceiver.getReceivedIntents().get(1).getStringExtra("referrer"));
	}
}
