/*
 * Checks that SideDrawerAdapter renders each SideDrawerAction as a TextView row with its string
 * and a left compound icon, and that an item's engage runs the action's callback. The list is
 * filled by Robolectric's populateItems, so the rows exist without a layout pass.
 */
package it.vallelia.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import it.vallelia.R;
import it.vallelia.controller.SideDrawerAdapter.SideDrawerAction;

@RunWith(RobolectricTestRunner.class)
public class SideDrawerAdapterTest {

	@Test
	public void showsEachActionWithItsIconAndEngagesIt() {
		AtomicInteger helped = new AtomicInteger();
		// The first action has a null callback and the second counts its runs, so engaging item 1
		// must raise the count from 0 to 1.
		SideDrawerAdapter adapter = new SideDrawerAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
				new SideDrawerAction(R.string.news, R.drawable.ic_tab_news, null),
				new SideDrawerAction(R.string.help, R.drawable.ic_loggedout, helped::incrementAndGet)));
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		list.setAdapter(adapter);
		shadowOf(list).populateItems();

		TextView row = (TextView) list.getChildAt(1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.help), row.getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable, and the shadow tells which
		// resource it was created from.
		assertEquals(R.drawable.ic_loggedout, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.news), ((TextView) list.getChildAt(0)).getText().toString());
		((SideDrawerAction) adapter.getItem(1)).engage();
		assertEquals(1, helped.get());
	}
}
