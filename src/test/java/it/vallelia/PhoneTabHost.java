/*
 * Replaces Robolectric's TabHost shadow, so tab indicators sit in the TabWidget and tab selection
 * behaves as on a phone.
 */
package it.vallelia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's TabHost as a phone has it. Robolectric's ShadowTabHost adds a tab's indicator to the
 * TabHost itself and leaves the first tab unannounced; a phone puts the indicator in the
 * TabWidget, where a tap selects its tab, and makes the first tab added current, telling the
 * listener. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class PhoneTabHost extends ShadowTabHost {

	@RealObject
	private TabHost tabHost;

	@Implementation
	@Override
	protected void addTab(TabHost.TabSpec spec) {
		// The parent call adds the tab and puts its indicator into the TabHost itself; the lines
		// below move the indicator.
		super.addTab(spec);
		View indicator = Shadow.<ShadowTabSpec>extract(spec).getIndicatorAsView();
		if (indicator != null) {
			tabHost.removeView(indicator);
			// A width of 0 with weight 1 shares the widget's width equally among the indicators,
			// as in a horizontal row of tabs.
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			tabHost.getTabWidget().addView(indicator);
		}
		// Only the first tab added triggers setCurrentTab(0), so the listener hears of it; later
		// tabs leave the current tab alone.
		if (tabHost.getTabWidget().getTabCount() <= 1)
			setCurrentTab(0);
	}
}
