/*
 * Checks MapAreaZoom's coverage tests on a plain JVM, without Robolectric.
 */
package it.vallelia.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

/** The covered-area rules that spare a POI request or a marker pass. */
public class MapAreaZoomTest {

	@Test
	public void anAreaCoversWhatLiesInsideAtItsZoomOrBelowForItsActionUntilItExpires() {
		LatLngBounds inside = new LatLngBounds(new LatLng(39.2, 16.2), new LatLng(39.4, 16.4));
		// The area spans 39.1 to 39.5 north and 16.1 to 16.5 east at zoom 12. Its last argument is
		// 0 here and -1 in the update below, which makes the check with true fail and the check
		// with false pass.
		MapAreaZoom area = new MapAreaZoom(39.5, 39.1, 16.5, 16.1, 12, 0);
		assertTrue(area.coversPosition(inside, 10, true));
		assertFalse(area.coversPosition(inside, 13, true));
		// A box reaching 16.6 east sticks out of the area, so it is not covered.
		assertFalse(area.coversPosition(new LatLngBounds(new LatLng(39.2, 16.2), new LatLng(39.4, 16.6)), 10, true));
		// The strict check refuses the same box that the plain check accepts at zoom 10.
		assertFalse(area.coversPositionStrict(inside, 10, true));
		area.action = "nav";
		assertTrue(area.coversPosition(inside, 12, "nav", true));
		assertFalse(area.coversPosition(inside, 12, "pin", true));
		// Once the area has an action, only that same action is covered; a null action is not.
		assertFalse(area.coversPosition(inside, 12, null, true));
		area.update(new MapAreaZoom(39.5, 39.1, 16.5, 16.1, 12, -1));
		assertFalse(area.coversPosition(inside, 12, true));
		assertTrue(area.coversPosition(inside, 12, false));
		// After blank the area covers nothing, whichever flag is passed.
		area.blank();
		assertFalse(area.coversPosition(inside, 12, false));
	}
}
