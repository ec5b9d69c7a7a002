/*
 * Binds a list of Poi objects to list rows, each showing the title, the distance from the map
 * activity's center and the icon. setPois swaps in a new list and asks the list to redraw, and
 * getView then fills one row per position from that list. A recycled convertView is reused,
 * otherwise the layout is inflated and cast to CellTwoLines.
 */
package it.vallelia.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.vallelia.R;
import it.vallelia.model.Poi;
import it.vallelia.util.StringUtil;
import it.vallelia.view.BabyMainActivity;
import it.vallelia.view.CellTwoLines;

import java.util.ArrayList;
import java.util.List;

/**
 * Final list viewer including distance for a Poi
 *
 */
public class PoiAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 until setPois is called.
     */
    private List<Poi> mPois = new ArrayList<Poi>();
    private final LayoutInflater mInflater;
    private BabyMainActivity mMapActivity;

    public PoiAdapter(LayoutInflater inflater, BabyMainActivity mapActivity) {
        mInflater = inflater;
        mMapActivity = mapActivity;
    }

    @Override
    public int getCount() {
        return mPois.size();
    }

    @Override
    public Poi getItem(int position) {
        return mPois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setPois(List<Poi> pois) {
        // The caller's list is kept by reference, so later changes to it show up at the next
        // redraw.
        mPois = pois;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int index, final View convertView, final ViewGroup parent) {
        CellTwoLines item =
                (CellTwoLines) (convertView == null ? mInflater.inflate(
                        R.layout.list_item_2_icon,
                        parent, false) : convertView);

        Poi p = getItem(index);
        item.setText1(p.getTitle());
        // With no map activity, no distance text is set on the row.
        if (mMapActivity != null)
            item.setText2(StringUtil.niceDistanceString(p.updateDistance(mMapActivity.getCenter())));
        item.setImageURL(p.getIcon());
        // The Poi is attached as the view's tag so code holding the row can get back its Poi.
        item.setTag(p);

        return item;

    }
}
