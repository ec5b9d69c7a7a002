/*
 * Tests RangeEvento's date handling: backend dates as seconds, overlap matching, how bounds are
 * derived, and equality. The default time zone is fixed before any app class loads, so midnight
 * and day arithmetic are tested away from UTC.
 */
package it.vallelia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import it.vallelia.util.Utils;

public class RangeEventoTest {

	static {
		// a device away from UTC (and without summer time), set before the app's classes load
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@Test
	public void datesFromTheBackendAreEpochSeconds() throws Exception {
		// The date arrives as a JSON string of seconds; times 1000 it gives the expected
		// milliseconds, so 1500000000 becomes 1500000000000.
		JsonParser json = Utils.gMapper.getFactory().createParser("\"1500000000\"");
		json.nextToken();
		assertEquals(1500000000000L, new Utils.DateDeserializer().deserialize(json, null).getTime());
	}

	/** Today's midnight moved by days and hours. */
	private static Date at(int days, int hours) {
		Calendar c = Calendar.getInstance();
		// Starts from midnight as clearHours computes it, so every helper date is local midnight
		// plus whole days and hours.
		c.setTime(RangeEvento.clearHours(new Date()));
		c.add(Calendar.DAY_OF_YEAR, days);
		c.add(Calendar.HOUR_OF_DAY, hours);
		return c.getTime();
	}

	@Test
	public void anEventMatchesWhenItOverlapsTheRange() {
		RangeEvento today = RangeEvento.createCustom();
		assertTrue(today.matchDates(at(-1, 10), at(1, 23))); // spans the day
		assertTrue(today.matchDates(at(0, 9), at(0, 10)));
		assertFalse(today.matchDates(at(1, 9), at(2, 20))); // tomorrow
		// An event ending exactly at today's midnight does not overlap the range that starts at
		// that instant.
		assertFalse(today.matchDates(at(-3, 0), at(0, 0))); // ends as the range starts
		assertTrue(today.matchDates(null, at(0, 1))); // open start
		assertTrue(today.matchDates(at(-5, 0), null)); // open end
	}

	@Test
	public void boundsComeFromTheIntervalTheDatesOrTheUser() {
		RangeEvento next3 = new RangeEvento();
		next3.interval = 72;
		next3.resetBounds();
		// An interval range starts now, within a five-second tolerance, and ends 72 hours later,
		// which is 259200000 ms.
		assertTrue(Math.abs(next3.realStart.getTime() - System.currentTimeMillis()) < 5000);
		assertEquals(72 * 3600_000L, next3.realEnd.getTime() - next3.realStart.getTime());

		RangeEvento month = new RangeEvento();
		// Setting the JSON start and end sets the real bounds directly, without a resetBounds
		// call.
		month.set_jsonstart(at(0, 0));
		month.set_jsonend(at(30, 0));
		assertEquals(at(0, 0), month.realStart);
		assertEquals(at(30, 0), month.realEnd);

		RangeEvento custom = RangeEvento.createCustom(at(4, 15), at(5, 0));
		custom.resetBounds();
		assertEquals(at(4, 15), custom.realStart);
		// nextDay of a date at 15:00 on day 4 is midnight of day 5.
		assertEquals(at(5, 0), RangeEvento.nextDay(custom.realStart));
	}

	@Test
	public void customRangesAreEqualByTheirBoundsOthersByTheirId() {
		RangeEvento custom = RangeEvento.createCustom(at(0, 0), at(1, 0));
		// Two custom ranges with the same bounds are equal, though they are different objects.
		assertEquals(custom, RangeEvento.createCustom(at(0, 0), at(1, 0)));
		assertNotEquals(custom, RangeEvento.createCustom(at(0, 0), at(2, 0)));
		RangeEvento today = new RangeEvento(), sameId = new RangeEvento(), week = new RangeEvento();
		today.evp_id = sameId.evp_id = "today";
		week.evp_id = "week";
		assertEquals(today, sameId);
		assertNotEquals(today, week);
		today.realStart = custom.realStart;
		today.realEnd = custom.realEnd;
		// A range with an id is never equal to a custom range, even when their bounds match, in
		// either direction.
		assertNotEquals(custom, today);
		assertNotEquals(today, custom);
	}
}
