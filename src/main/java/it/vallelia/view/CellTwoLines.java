/*
 * A two-line list row with an icon, built in code by inflating list_item_2_icon into itself; init
 * must run before any other method. The subtitle controls the title's position. setText2 shows the
 * subtitle and drops the title's CENTER_IN_PARENT rule, or hides the subtitle and centres the
 * title in the row. onFinishInflate starts with the subtitle hidden, so a row given only setText1
 * shows a centred title.
 */
package it.vallelia.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import it.vallelia.R;

public class CellTwoLines extends RelativeLayout {
	/**
	 * Horizontal gravity last chosen by centerText; both lines share it.
	 */
	int _gravity;
	SimpleDraweeView _icon;

	public boolean hideEmptyImage=false;
	
	/**
	 * The title also gets CENTER_VERTICAL while the subtitle keeps only the horizontal part, so
	 * only the title is centred vertically in its own box.
	 */
	public void centerText(boolean center) {
		_gravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
		_text1.setGravity(_gravity | Gravity.CENTER_VERTICAL);
		_text2.setGravity(_gravity);
	}

	/**
	 * Stored by setMaxlines.
	 */
	int _maxlines;
	TextView _text1, _text2;

	public TextView getTitle() {
		return _text1;
	}

	public TextView getSubTitle() {
		return _text2;
	}

	/**
	 * The same limit applies to both lines; with MARQUEE, text longer than the limit is handled by
	 * the TextView's marquee truncation instead of a trailing ellipsis.
	 */
	public void setMaxlines(int lines) {
		_maxlines = lines;
		_text1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		_text2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		_text1.setMaxLines(lines);
		_text2.setMaxLines(lines);
	}

	public CellTwoLines(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CellTwoLines(Context context) {
		this(context, null, 0);
	}

	public CellTwoLines(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void init(RelativeLayout.LayoutParams params) {
		final LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_item_2_icon, this);
		// Built in code, the row is not inflated itself: its children are looked up here.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_text1 = (TextView) this.findViewById(R.id.text1);
		_text2 = (TextView) this.findViewById(R.id.text2);
		_icon = (SimpleDraweeView) this.findViewById(R.id.icon);
		// Starts with the subtitle hidden and the title centred, until setText2 gets a non-null
		// string.
		setText2(null);
	}

	public void setImageURL(String url) {
		if (url!=null)
		{
			_icon.setImageURI(url);
			_icon.setVisibility(View.VISIBLE);
		} else if (hideEmptyImage)
		{
			_icon.setVisibility(View.GONE);
		}
	}
	
	public void setImageResource(int resid) {
		_icon.setImageResource(resid);
		_icon.setVisibility(View.VISIBLE);
	}

	/**
	 * An empty string is not null, so it keeps an empty but visible subtitle and leaves the title
	 * uncentred.
	 */
	public void setText2(String string) {
		if (string != null) {
			_text2.setText(string);
			_text2.setVisibility(View.VISIBLE);
			LayoutParams layout = (LayoutParams) _text1.getLayoutParams();
			// A value of 0 removes the centring rule, so the title goes back to the position given
			// by the layout's other rules.
			layout.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			// Setting the params again makes the layout apply the changed rule.
			_text1.setLayoutParams(layout);

		} else {
			_text2.setText("");
			_text2.setVisibility(View.GONE);
			LayoutParams layout = (LayoutParams) _text1.getLayoutParams();
			// 1 is RelativeLayout.TRUE, which turns the centring rule on for the title.
			layout.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			_text1.setLayoutParams(layout);
		}
	}

	public void setText2Color(int color) {
		_text2.setTextColor(color);
	}

	public void setTextColor(int color) {
		_text1.setTextColor(color);
	}

	public void setText1(String string) {
		_text1.setText(string);

	}

}
