/*
 * Shows a list of event filters and applies taps on them. A RangeEvento item becomes the host
 * activity's current range. A TargetEvento item changes which targets are enabled, through static
 * state on TargetEvento. Each choice is tracked as an analytics event. The activity is changed
 * only when it is a BabyMainActivity, and the list is redrawn after any tap on a non-null item.
 */
package it.vallelia.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.controller.EventsFilterAdapter;
import it.vallelia.model.HolderCurrentRange;
import it.vallelia.model.RangeEvento;
import it.vallelia.model.TargetEvento;

public class EventsFilterFragment extends Fragment implements
		android.widget.AdapterView.OnItemClickListener {

	private EventsFilterAdapter mAdapter;
	
	@Override
	public void onResume() {
		super.onResume();
		BabyApp.trackScreen(screenName());
	}
	
	public String screenName() {
		return "Events Filter screen";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAdapter = new EventsFilterAdapter(inflater);
		
		FragmentActivity a=getActivity();
		// The adapter gets the activity as its range holder only when the activity implements
		// HolderCurrentRange; otherwise that field is not set here.
		if (a instanceof HolderCurrentRange) {
			mAdapter.currentRangeHolder=(HolderCurrentRange) a;
		}
		
		ListView view = (ListView) inflater.inflate(
				R.layout.listview, null, false);
		view.setAdapter(mAdapter);
		view.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Object data = mAdapter.getItem(pos);
		if (data != null) {
			FragmentActivity a=getActivity();
			if (a instanceof BabyMainActivity)
			{
				if (data instanceof RangeEvento) {
					RangeEvento re=(RangeEvento)data;
					// Custom and predefined ranges are tracked under different action names, both
					// keyed by getTrackId.
					if (re.isCustom) {
						BabyApp.trackEvent(screenName(),"menu_events_filter",
								"select_customfilter",re.getTrackId());
					}
					else
					{
						BabyApp.trackEvent(screenName(),"menu_events_filter",
								"select_filter",re.getTrackId());
					}
					((BabyMainActivity)a).setCurrentRangeEvento(((RangeEvento) data));
				} else if (data instanceof TargetEvento) {
					TargetEvento te=(TargetEvento)data;
					
					// The cover-all item turns every target on rather than toggling itself.
					if (te.coverAll)
					{//enable all
						TargetEvento.enableAll();
						BabyApp.trackEvent(screenName(),"menu_events_filter",
								"select_target","alltargets");
					}
					else 
					{
						// When everything is enabled, a tap first clears all targets, so it
						// selects only the tapped one. For example, with targets A, B and C all
						// on, tapping B leaves only B on.
						if (TargetEvento.allEnabled()) {
							TargetEvento.disableAll();
						}
						te.enabled = !te.enabled;
						
						// Turning off the last enabled target falls back to all targets, so the
						// filter is not left with none.
						if (TargetEvento.allDisabled()) {
							TargetEvento.enableAll();
							BabyApp.trackEvent(screenName(),"menu_events_filter",
									"select_target","alltargets");
						}
						else if ( te.enabled)
						{
							BabyApp.trackEvent(screenName(),"menu_events_filter",
									"select_target",te.label_b);	
						}
						else
						{
							BabyApp.trackEvent(screenName(),"menu_events_filter",
									"deselect_target",te.label_b);	
						}
					}
					((BabyMainActivity)a).updatetCurrentTargetEvents();
				}
				
			}
			// Redraws the checks even when the host is not a BabyMainActivity and nothing was
			// changed.
			mAdapter.notifyDataSetChanged();
		}
	}
}
