/*
 * Tests TargetEvento's bit masks on three targets that are set globally before each test. Bits
 * follow the order of the array given to setGlobalTargets. The current mask is the OR of the
 * enabled targets' bits, which Poi.getEventsMatchingFilter uses together with a date range.
 */
package it.vallelia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import it.vallelia.R;

@RunWith(RobolectricTestRunner.class)
public class TargetEventoTest {

	private TargetEvento kids, children, family;

	@Before
	public void targets() {
		kids = target("kids");
		children = target("children");
		family = target("family");
		// The targets are set anew before each test, because the tests change their enabled flags.
		TargetEvento.setGlobalTargets(new TargetEvento[] {kids, children, family});
	}

	@Test
	public void eachTargetHasItsOwnBit() {
		assertEquals(Arrays.asList(1, 2, 4), Arrays.asList(kids.mask, children.mask, family.mask));
		assertEquals(7, TargetEvento.fullmask);
		assertEquals(7, TargetEvento.coverAllTarget.mask);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_filter), TargetEvento.coverAllTarget.getTitle());
		// family (4) plus kids (1) gives 5; an unknown id adds no bit, so adults alone gives 0.
		assertEquals(5, TargetEvento.getMaskById(ids("family", "kids")));
		assertEquals(7, TargetEvento.getMaskById(null)); // no targets: every one
		assertEquals(7, TargetEvento.getMaskById(ids()));
		assertEquals(0, TargetEvento.getMaskById(ids("adults")));
	}

	@Test
	public void theCurrentMaskHoldsTheEnabledTargets() {
		assertTrue(TargetEvento.allEnabled());
		children.enabled = false;
		// Disabling children (2) leaves 1 + 4 = 5.
		assertEquals(5, TargetEvento.getCurrentMask());
		assertFalse(TargetEvento.allEnabled());
		TargetEvento.disableAll();
		assertTrue(TargetEvento.allDisabled());
		TargetEvento.enableAll();
		assertEquals(7, TargetEvento.getCurrentMask());
	}

	@Test
	public void aPoisEventsMatchTheRangeAndTheEnabledTargets() {
		Poi poi = new Poi();
		Poi.PoiEvent today = event(0, ids("kids")), later = event(10, ids("family"));
		poi.pun_event = Arrays.asList(today, later);
		// With no range and the full mask of 7, both events pass.
		assertEquals(poi.pun_event, poi.getEventsMatchingFilter(null, TargetEvento.fullmask));
		// A range of today keeps the event starting today and drops the one ten days later.
		assertEquals(Arrays.asList(today), poi.getEventsMatchingFilter(RangeEvento.createCustom(), TargetEvento.fullmask));
		kids.enabled = false;
		// With kids disabled the current mask is 2 + 4 = 6, so only the family event remains.
		assertEquals(Arrays.asList(later), poi.getEventsMatchingFilter(null, TargetEvento.getCurrentMask()));
		assertEquals(Arrays.asList(today), poi.getEventsMatchingFilter(null, kids.mask)); // the mask given
		// Today's event is for kids only, so with kids disabled and a range of today nothing is
		// left.
		assertTrue(poi.getEventsMatchingFilter(RangeEvento.createCustom(), TargetEvento.getCurrentMask()).isEmpty());
	}

	private static Poi.PoiEvent event(int day, ArrayList<String> targets) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, day);
		Poi.PoiEvent e = new Poi.PoiEvent();
		// Each event starts at midnight of its day and lasts one hour.
		e.start = RangeEvento.clearHours(c.getTime());
		e.end = new Date(e.start.getTime() + 3600_000);
		e._event_targets = targets;
		return e;
	}

	private static TargetEvento target(String id) {
		TargetEvento t = new TargetEvento();
		t.evt_id = t.label_b = id;
		return t;
	}

	private static ArrayList<String> ids(String... ids) {
		return new ArrayList<>(Arrays.asList(ids));
	}
}
