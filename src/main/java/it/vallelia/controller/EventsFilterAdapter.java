/*
 * Adapter for the events filter menu. Its rows are a section header, an editable custom date range
 * and the configured date ranges, then, unless targets are disabled in the config, a second
 * header, an "all" target and the configured targets. Row kinds come from positions computed from
 * rangeEventi.length on every call, so getCount, getItem, getItemViewType and getView must agree
 * on that arithmetic. Range rows are checked when they equal the holder's current range, and
 * target rows are checked from the current target mask. The custom row's date buttons open pickers
 * that write into that RangeEvento, make it current in currentRangeHolder and redraw the list.
 */
package it.vallelia.controller;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.model.HolderCurrentRange;
import it.vallelia.model.RangeEvento;
import it.vallelia.model.TargetEvento;
import it.vallelia.util.RuntimeData;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class EventsFilterAdapter extends BaseAdapter { 

	/**
	 * Supplies the custom range row and holds the currently selected range. It must be set before
	 * the list is shown, because getItem(1) and every range row read it.
	 */
	public HolderCurrentRange currentRangeHolder = null;
	
	private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
	private static final int ITEM_VIEW_TYPE_LIST = 1;
	private static final int ITEM_VIEW_TYPE_CUSTOMDATE = 2;

	private final LayoutInflater mInflater;
	public final DateFormat dateformat;

	public EventsFilterAdapter(LayoutInflater inflater )
	{
		mInflater = inflater;
		dateformat = DateFormat.getDateInstance();
	}
	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they stay stable only while the config arrays keep their lengths.
		return true;
	}
	@Override
	public int getCount() {
		// With 3 ranges and 2 targets this gives 9 rows: 0 header, 1 custom, 2 to 4 ranges, 5
		// header, 6 "all", 7 and 8 targets. With targets disabled, only rows 0 to 4 remain.
		if (RuntimeData.getConfig().events_targets_disable) {
			return RuntimeData.getApp().config.rangeEventi.length+2;
		}
		return RuntimeData.getApp().config.rangeEventi.length+RuntimeData.getApp().config.targetEventi.length+4;		 
	}

	@Override
	public Object getItem(int position) {	
		// Layout: date section header, custom range, ranges, target section header, "all" target, targets
		if (position==0||position==RuntimeData.getApp().config.rangeEventi.length+2) return null;
		// The custom range comes from the holder, not from the config arrays.
		if (position==1) return currentRangeHolder.getCustomRangeEvento();

		// Ranges occupy positions 2 through rangeEventi.length+1, so position 2 maps to
		// rangeEventi[0].
		if (position<RuntimeData.getApp().config.rangeEventi.length+2)
			return RuntimeData.getApp().config.rangeEventi[position-2];
		if (position==RuntimeData.getApp().config.rangeEventi.length+3)
			return TargetEvento.coverAllTarget;

		// Targets start at rangeEventi.length+4; in the 3-range example, position 7 maps to
		// targetEventi[0].
		return RuntimeData.getApp().config.targetEventi[position-(RuntimeData.getApp().config.rangeEventi.length+4)];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Separators sit at 0 and rangeEventi.length+2 and the custom row at 1. Keeping three view
		// types means the list recycles each layout only into rows of the same kind.
		return (position == 0 || position == RuntimeData.getApp().config.rangeEventi.length+2) 
				? ITEM_VIEW_TYPE_SEPARATOR
						: position==1 ? ITEM_VIEW_TYPE_CUSTOMDATE: ITEM_VIEW_TYPE_LIST;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Caches child lookups and attaches itself as the view's tag. The date buttons exist only in
	 * the custom_event_filter layout, so findViewById leaves them null for plain checked rows.
	 */
	static class ViewHolder {
		public CheckedTextView check ;
		public Button date_start_button, date_end_button;

		public ViewHolder(View v) {
			this.check = (CheckedTextView) v.findViewById(android.R.id.text1);
			this.date_start_button = (Button) v.findViewById(R.id.button1);
			this.date_end_button = (Button) v.findViewById(R.id.button2);
			v.setTag(this);
		}
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {

		int type = getItemViewType(index);
		if (type == ITEM_VIEW_TYPE_SEPARATOR) {			
			if (view == null) {
				view = mInflater.inflate(R.layout.list_section, parent, false); 
			}					
			((TextView) view).setText(index == 0 ? BabyApp.gInstance.getResources().getString(R.string.date_filter):BabyApp.gInstance.getResources().getString(R.string.range_filter));
		} else {

			final ViewHolder holder;

			// Rows past the second header are targets, including the "all" target at
			// rangeEventi.length+3.
			if (index>RuntimeData.getApp().config.rangeEventi.length+2) {
				final TargetEvento r = (TargetEvento) getItem(index);
				if (view == null) {					
					view = mInflater.inflate(android.R.layout.simple_list_item_checked, parent,false);		   
				}

				// A recycled view brings its holder along in the tag; a freshly inflated view gets
				// a new one.
				ViewHolder temp = (ViewHolder) view.getTag();
				holder=(temp==null)?new ViewHolder(view): temp;	      


				holder.check.setText(r.getTitle());

				Bitmap b = r.getIcon(false);
				Drawable icon = new BitmapDrawable(BabyApp.gInstance.getResources(),b);

				if (icon!=null)
					holder.check.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);					


				boolean isChecked;
				int currentMask = TargetEvento.getCurrentMask();
				// When every target is selected, only the "all" row is checked. Otherwise a row is
				// checked when its bits overlap the mask, e.g. current 0b0101 and row mask 0b0100
				// give 0b0100, which is greater than 0, so the row is checked.
				if (currentMask==TargetEvento.fullmask) isChecked = r.coverAll;
				else isChecked = !r.coverAll && (r.mask & currentMask)>0; 			
				holder.check.setChecked(isChecked);


			} else {

				final RangeEvento r = (RangeEvento) getItem(index);

				// Index 1 is the custom range row with its own layout; higher indexes are the
				// fixed configured ranges.
				if (index>1) {

					if (view == null) {					
						view = mInflater.inflate(android.R.layout.simple_list_item_checked, parent,false);		   
					}

					ViewHolder temp = (ViewHolder) view.getTag();
					holder=(temp==null)?new ViewHolder(view): temp;	      

					holder.check.setText(r.getTitle());

					Bitmap b = r.getIcon(false);
					Drawable icon = new BitmapDrawable(BabyApp.gInstance.getResources(),b);

					if (icon!=null)
						holder.check.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);					

				} else {

					if (view == null) {					
						view = mInflater.inflate(R.layout.custom_event_filter, parent,false);		   
					}

					ViewHolder temp = (ViewHolder) view.getTag();
					holder=(temp==null)?new ViewHolder(view): temp;	      

					Bitmap b = r.getIcon(false);
					if (b!=null) {
						ImageView iv = (ImageView) view.findViewById(R.id.icon);
						iv.setImageBitmap(b);
					}

					holder.date_start_button.setText(dateformat.format(r.realStart));
					holder.date_end_button.setText(dateformat.format(r.realEnd));

					// Listeners are replaced on every bind and capture this bind's r and holder,
					// so a recycled row edits the range it currently shows.
					holder.date_start_button.setOnClickListener(new View.OnClickListener() {

						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void onClick(View v) {

							Calendar c = Calendar.getInstance();

							c.setTime(r.realStart);

							DatePickerDialog d = new DatePickerDialog(mInflater.getContext(),
									new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view ,int selectedYear, int selectedMonth, int selectedDay) {

									Calendar c = Calendar.getInstance();

									// Only year, month and day are set, so the time of day stays
									// that of the moment the date was picked.
									c.set(selectedYear, selectedMonth, selectedDay);

									r.realStart = c.getTime();

									holder.date_start_button.setText(dateformat.format(r.realStart));

									// keep the end date at least one day after the new start
									Date minend = RangeEvento.nextDay(r.realStart);
									if (r.realEnd.before(minend)) {
										r.realEnd = minend;
										holder.date_end_button.setText(dateformat.format(r.realEnd));
									}

									// Picking a date makes the custom range current; the redraw
									// then moves the checkmark to this row through the equals
									// check at the bottom of getView.
									currentRangeHolder.setCurrentRangeEvento(r);				
									BabyApp.trackEvent("menu_events_filter","select_customfilter",r.getTrackId());

									notifyDataSetChanged();
								}
							}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));							

							// getDatePicker exists only from API 11, so older devices get no
							// minimum. Here the minimum is derived from the current start through
							// RangeEvento.clearHours.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								d.getDatePicker().setMinDate(RangeEvento.clearHours(r.realStart).getTime());
							d.show();

						}
					});

					holder.date_end_button.setOnClickListener(new View.OnClickListener() {

						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void onClick(View v) {

							Calendar c = Calendar.getInstance();

							c.setTime(r.realEnd);

							DatePickerDialog d = new DatePickerDialog(mInflater.getContext(),
									new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view ,int selectedYear, int selectedMonth, int selectedDay) {

									Calendar c = Calendar.getInstance();

									c.set(selectedYear, selectedMonth, selectedDay);

									// No start/end adjustment happens here; the end stays after
									// the start only through the picker minimum set below.
									r.realEnd = c.getTime();

									holder.date_end_button.setText(dateformat.format(r.realEnd));

									currentRangeHolder.setCurrentRangeEvento(r);				
									BabyApp.trackEvent("menu_events_filter","select_customfilter",r.getTrackId());

									notifyDataSetChanged();
								}
							}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));							

							// The earliest selectable end is RangeEvento.nextDay of the current
							// start, applied only on API 11 and later.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								d.getDatePicker().setMinDate(RangeEvento.nextDay(r.realStart).getTime());
							d.show();

						}
					});

				}

				// Every range row, including the custom one, is checked exactly when it equals the
				// holder's current range.
				holder.check.setChecked( r.equals(currentRangeHolder.getCurrentRangeEvento()));
			}

		}

		return view;
	}

}
