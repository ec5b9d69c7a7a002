/*
 * Checks that the event range and event targets chosen in the filter drive three things: which
 * event POIs are on the map, the badges on their icons, and the rows of the events list. The
 * events list shows the remote feed for the current range first, then the local events inside it.
 * The filter list is a fixed layout: a range title, the custom range row, four ranges, a target
 * title, "all", then three targets. Its rows are tapped by position.
 */
package it.vallelia.view;

import static it.vallelia.Host.map;
import static it.vallelia.Host.markers;
import static it.vallelia.Host.pass;
import static it.vallelia.Host.tapRow;
import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidmapsextensions.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.model.News;
import it.vallelia.model.Poi;
import it.vallelia.model.RangeEvento;
import it.vallelia.model.TargetEvento;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the badge is drawn on the icon
public class EventsFilterTest {

	@Test
	public void rangesAndTargetsDriveMarkersBadgesAndTheEventsList() throws Exception {
		BackendServer.start();
		// Makes event POIs such as p113 and p114 show on the map.
		BackendServer.set("/feeds/events/show_pois", true);
		BabyMainActivity main = Host.startMap();
		waitUntil(() -> markers(map(main)).contains("p113"));
		main.showLeftPanel();
		((TabHost) main.findViewById(R.id.left)).getTabWidget().getChildTabViewAt(3).performClick();
		pass(100);
		EventsFragment events = (EventsFragment) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		ListView eventsList = (ListView) events.getView().findViewById(R.id.listView1);
		// The events feed of the current range, then the local events in it
		assertEquals("Oggi", ((TextView) events.getView().findViewById(R.id.textTitle)).getText());
		waitUntil(() -> eventsList.getCount() == 2);
		// The first events request asks for the range id of today.
		assertEquals("today", BackendServer.requests("/events.php").get(0).get("evp_id"));
		assertEquals("v1", ((News) eventsList.getItemAtPosition(0)).news_id);
		assertEquals("e1131", ((Poi.PoiEvent) eventsList.getItemAtPosition(1)).even_id);

		// The filter replaces the events list in the same content area, so the list is looked up
		// again.
		events.getView().findViewById(R.id.filterButton).performClick();
		pass(100);
		ListView filter = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
		// Periodo, custom, 4 ranges, Pubblico, Tutti, 3 targets
		assertEquals(11, filter.getCount());
		assertEquals("Famiglie", ((TargetEvento) filter.getItemAtPosition(10)).getTitle());

		// a custom range starting in 4 days ends at the next midnight: no event of the area in it
		Host.row(filter, 1).findViewById(R.id.button1).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar start = Calendar.getInstance();
		// Four days ahead, so today's events are left out.
		start.add(Calendar.DAY_OF_YEAR, 4);
		picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(100);
		RangeEvento custom = main.getCurrentRangeEvento();
		assertTrue(custom.isCustom);
		// realEnd is the next midnight after realStart, so the custom range covers one day.
		assertEquals(RangeEvento.nextDay(custom.realStart), custom.realEnd);
		assertEquals(DateFormat.getDateInstance().format(custom.realEnd),
				((Button) Host.row(filter, 1).findViewById(R.id.button2)).getText().toString());
		waitUntil(() -> !markers(map(main)).contains("p113"));
		assertFalse(markers(map(main)).contains("p114")); // its event starts at 9:00 of the day after

		// Row 5 is the last of the four ranges, at positions 2 to 5.
		tapRow(filter, 5); // next 30 days
		waitUntil(() -> markers(map(main)).contains("p113") && markers(map(main)).contains("p114"));
		Marker festa = Host.map(main).getMarkers().stream().filter(m -> ((Poi) m.getData()).pun_id.equals("p114")).findFirst().get();
		// The marker icon differs from the POI's plain icon because of the badge drawn on it.
		assertFalse(festa.getIcon().getBitmap().sameAs(((Poi) festa.getData()).getIcon(false))); // its event badge

		// Row 8 is the first target, after the titles and "all" at 6 and 7. Tapping one while all
		// are on keeps only that target, and mask 1 is its single bit.
		tapRow(filter, 8); // the first tap on a target keeps only it: kids
		assertEquals(1, TargetEvento.getCurrentMask());
		waitUntil(() -> !markers(map(main)).contains("p113")); // a family event
		// Turning off the only enabled target leaves none, which falls back to all enabled.
		tapRow(filter, 8); // the last one off: all again
		assertTrue(TargetEvento.allEnabled());
		waitUntil(() -> markers(map(main)).contains("p113"));

		main.onBackPressed();
		pass(500);
		ListView back = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView().findViewById(R.id.listView1);
		// Back pressed leaves the filter, and the list title now names the range chosen there.
		assertEquals("Prossimi 30 giorni", ((TextView) back.getRootView().findViewById(R.id.textTitle)).getText());
		// the news of the new range (v1, v2, v4), then the local events, nearest first
		waitUntil(() -> back.getCount() == 5);
		// A new range fetches the feed again, and the second request carries the month range id.
		assertEquals("month", BackendServer.requests("/events.php").get(1).get("evp_id"));
		assertEquals("e1131", ((Poi.PoiEvent) back.getItemAtPosition(3)).even_id);
		assertEquals("e1141", ((Poi.PoiEvent) back.getItemAtPosition(4)).even_id);
		// Row 4 is the farther local event; tapping it focuses its POI and closes the panel.
		tapRow(back, 4);
		pass(500);
		assertEquals("p114", ((Poi) Host.map(main).getInfoWindowMarker().getData()).pun_id);
		assertFalse(main.isLeftPanelVisible());
	}
}
