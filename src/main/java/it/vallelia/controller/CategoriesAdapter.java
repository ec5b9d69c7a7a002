/*
 * Shows a list of Categoria as two-line icon cells. It reuses recycled cells and stores each
 * category as the row's tag so click handlers can read it back.
 */
package it.vallelia.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.vallelia.R;
import it.vallelia.model.Categoria;
import it.vallelia.view.CellTwoLines;

import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<Categoria> mCategories = new ArrayList<Categoria>();

	public CategoriesAdapter(LayoutInflater inflater) {
		mInflater = inflater;
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public Categoria getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later edits to that list show after
	 * the next notifyDataSetChanged. A null list would make getCount throw.
	 */
	public void setCategories(List<Categoria> cats) {
		this.mCategories = cats;
		notifyDataSetChanged();
	}
	@Override
	public View getView(int index, View view, ViewGroup parent) {
		CellTwoLines item = (CellTwoLines) (view == null ? mInflater.inflate(R.layout.list_item_2_icon, parent, false) : view);
		Categoria c = getItem(index);		
		item.setText1(c.getTitle());
		item.setImageURL(c.getIcon());
		// Cleared explicitly because a recycled cell may still show text from its previous row.
		item.setText2(null);
		item.setTag(c);
		return item;
	}
}
