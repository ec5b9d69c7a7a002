/*
 * A list row with an icon and four text lines, built in code by inflating list_item_event into
 * itself. Callers must construct it and then call init before any other method, because the text
 * and icon fields stay null until onFinishInflate looks them up. After that, the setters write
 * text, colour and image straight into those children.
 */
package it.vallelia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import it.vallelia.R;

public class CellEvent extends android.widget.RelativeLayout
{
	/**
	 * Filled by onFinishInflate; any setter called before init throws a NullPointerException.
	 */
	SimpleDraweeView _icon;
	TextView _text1, _text2, _text3, _text4;
	/**
	 * When true, a null url passed to setImageURI hides the icon with GONE; when false, a null url
	 * leaves the icon as it was.
	 */
	public boolean hideEmptyImage=false;

	public TextView getTitle()
	{
		return _text1;
	}

	public TextView getSubTitle()
	{
		return _text2;
	}

	public CellEvent(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CellEvent(Context context)
	{
		this(context, null, 0);
	}

	public CellEvent(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public void init(RelativeLayout.LayoutParams params)
	{
		final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_item_event, this);
		// Built in code, the row is not inflated itself: its children are looked up here.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		_text1 = (TextView) this.findViewById(R.id.text1);
		_text2 = (TextView) this.findViewById(R.id.text2);
		_text3 = (TextView) this.findViewById(R.id.text3);
		_text4 = (TextView) this.findViewById(R.id.text4);
		_icon = (SimpleDraweeView) this.findViewById(R.id.icon);
	}

	/**
	 * A non-null url always makes the icon visible again, even after a null url hid it.
	 */
	public void setImageURI(String url)
	{
		if (url != null)
		{
			_icon.setImageURI(url);
			_icon.setVisibility(View.VISIBLE);
		} else if (hideEmptyImage)
		{
			_icon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Always shows the icon, undoing a GONE left by setImageURI(null).
	 */
	public void setImageResource(int resid)
	{
		_icon.setImageResource(resid);
		_icon.setVisibility(View.VISIBLE);
	}

	public void setText2Color(int color)
	{
		_text2.setTextColor(color);
	}

	/**
	 * Colours only the first line, the title; the other three lines have their own colour setters.
	 */
	public void setTextColor(int color)
	{
		_text1.setTextColor(color);
	}

	public void setText3Color(int color)
	{
		_text3.setTextColor(color);
	}

	public void setText4Color(int color)
	{
		_text4.setTextColor(color);
	}

	public void setText1(String string)
	{
		_text1.setText(string);

	}

	public void setText2(String string)
	{
		_text2.setText(string);
	}
	public void setText3(String string)
	{
		_text3.setText(string);
	}
	public void setText4(String string)
	{
		_text4.setText(string);
	}

}
