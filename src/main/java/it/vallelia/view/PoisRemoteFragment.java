/*
 * A NewsFragment variant fed by the "pois_url" config key whose rows may be News or Poi objects. A
 * News click tracks "select_news" and passes its action to the uri parser with the "pois_n"
 * source. A Poi click is tracked and, when hosted by BabyMainActivity, selects the POI on the map
 * and calls closeIfPhone.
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

public class PoisRemoteFragment extends NewsFragment {

	@Override
	public String getConfigUrl() {
		return "pois_url";
	}

	public static PoisRemoteFragment newInstance(String params){
		PoisRemoteFragment nf= new PoisRemoteFragment();        
		Bundle b = new Bundle();
		b.putString("params", params);
		nf.setArguments(b);
		return nf;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows of any other type match neither check and are ignored.
		Object o = mAdapter.getItem(position);
		if (o instanceof News){
			News n = (News)o;
			
			BabyApp.trackEvent("tab_menu", "select_news", ""+n.news_id);
			
			// open the news url
			ValleliaUriParser.ManageBabyotUrl(n.news_action, getActivity(), null,  "pois_n" , true);
		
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
