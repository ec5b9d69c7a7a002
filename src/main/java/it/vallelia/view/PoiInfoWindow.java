/*
 * Supplies the info-window body for map markers from one inflated layout that is reused for every
 * marker. getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents
 * for the body. For markers whose data is a GoogleGeoPoi, getInfoContents also returns null, which
 * leaves the default content. Otherwise it fills the title, the snippet, a detail icon from the
 * runtime config and up to eight feature icons from the POI.
 */
package it.vallelia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import it.vallelia.R;
import it.vallelia.model.ConfigR;
import it.vallelia.model.GoogleGeoPoi;
import it.vallelia.model.Poi;
import it.vallelia.util.RuntimeData;

public class PoiInfoWindow implements GoogleMap.InfoWindowAdapter {

	private final View contents;
	private final ImageView[] images;
	private final ImageView iconAdd;
	private final TextView textTitle,textSubtitle;
	private final View imagesGrid;

	PoiInfoWindow(Context context) {
		// Inflated once with no parent. The same View is refilled and returned for every marker,
		// so each field must be set again on every call.
		contents = LayoutInflater.from(context).inflate(R.layout.info_poi, null);
		imagesGrid = contents.findViewById(R.id.imagesGrid);
		// There are eight slots, matching feat_1 to feat_8; a POI with more features shows only
		// its first eight.
		images = new ImageView[8];
		images[0] = (ImageView) contents.findViewById(R.id.feat_1);
		images[1] = (ImageView) contents.findViewById(R.id.feat_2);
		images[2] = (ImageView) contents.findViewById(R.id.feat_3);
		images[3] = (ImageView) contents.findViewById(R.id.feat_4);
		images[4] = (ImageView) contents.findViewById(R.id.feat_5);
		images[5] = (ImageView) contents.findViewById(R.id.feat_6);
		images[6] = (ImageView) contents.findViewById(R.id.feat_7);
		images[7] = (ImageView) contents.findViewById(R.id.feat_8);
		iconAdd = (ImageView) contents.findViewById(R.id.iconAdd);
		textTitle = (TextView)contents.findViewById(R.id.infoTitle);
		textSubtitle = (TextView)contents.findViewById(R.id.infoSubTitle);
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		final Poi poi = marker.getData();
		if (poi instanceof GoogleGeoPoi) {
			// do nothing
		} else {

			String title = marker.getTitle();
			ConfigR c = RuntimeData.getConfig();
			
			iconAdd.setImageBitmap(c.getIcona(c.detail_icona, false));
			if (title != null) {
				textTitle.setText(title);
			} else {
				// Cleared explicitly because the reused view would otherwise keep the previous
				// marker's title.
				textTitle.setText("");
			}
			textSubtitle.setText(marker.getSnippet());

			if (poi!= null && poi.pun_feat != null && poi.pun_feat.size() > 0){
				imagesGrid.setVisibility(View.VISIBLE);
				int index = 0;
				for (Poi.PoiFeature feat : poi.pun_feat) {
					if (index >= images.length) break;
					images[index].setVisibility(View.VISIBLE);
					images[index].setImageBitmap(feat.feature.getIcon(false));
					index++;
				}
				// Hides the slots left over from an earlier POI; for example, 3 features show
				// slots 0 to 2 and hide slots 3 to 7.
				for (;index < images.length; index++){
					images[index].setVisibility(View.GONE);
				}
			} else {
				imagesGrid.setVisibility(View.GONE);				
			}
			return contents;
		}
		return null;
	}

}
