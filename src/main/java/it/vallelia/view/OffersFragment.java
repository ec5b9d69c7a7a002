/*
 * A NewsFragment variant whose list comes from the "offers_url" config key and whose rows may be
 * News or Poi objects. A News click is tracked under the "select_offers" tag and its action goes
 * to the uri parser with the "offers" source. A Poi click is tracked and, when hosted by
 * BabyMainActivity, selects the POI and calls closeIfPhone.
 */
package it.vallelia.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import it.vallelia.BabyApp;
import it.vallelia.model.News;
import it.vallelia.model.Poi;
import it.vallelia.util.ValleliaUriParser;

public class OffersFragment extends NewsFragment {

	protected final String track_tag = "select_offers";
	
	@Override
	public String getConfigUrl() {
		return "offers_url";
	}

	public static OffersFragment newInstance(String params){
		OffersFragment nf= new OffersFragment();        
		Bundle b = new Bundle();
		// The caller's string is kept under "params" in the arguments Bundle, so it survives when
		// the framework re-creates the fragment.
		b.putString("params", params);
		nf.setArguments(b);
		return nf;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows of any other type fall through both checks and the click does nothing.
		Object o = mAdapter.getItem(position);
		if (o instanceof News){
			News n = (News)o;
			
			BabyApp.trackEvent("tab_menu", track_tag, ""+n.news_id);
			
			// open the news url
			ValleliaUriParser.ManageBabyotUrl(n.news_action, getActivity(), null,  "offers" , true);
		
		} else if (o instanceof Poi){
			Poi p = (Poi)o;
			BabyApp.trackEvent("tab_menu", "select_poi", p.getTrackId());
			
			FragmentActivity activity = getActivity();
			if (activity instanceof BabyMainActivity){
				((BabyMainActivity)activity).selectPoi(p, null);	
				((BabyMainActivity)activity).closeIfPhone();
			}
		}
	}
	
}
