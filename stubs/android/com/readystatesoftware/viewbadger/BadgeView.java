/*
 * Replacement, written for this project, for the ViewBadger library's BadgeView (no artifact of
 * it is served). Only the members the app calls: a small text badge shown over a target view.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

public class BadgeView extends TextView {

	/**
	 * A Gravity combination here, whereas the library's POSITION_ constants are plain ordinals
	 * that the badge maps to corners itself.
	 */
	public static final int POSITION_TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;

	/**
	 * For a TabWidget the badge goes over its tab view at tabIndex; when that tab view does not
	 * exist (yet) the badge stays unattached. It starts hidden.
	 */
	public BadgeView(Context context, View target, int tabIndex) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTypeface(Typeface.DEFAULT_BOLD);
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, POSITION_TOP_RIGHT));
		setVisibility(View.GONE);

		View anchor = target instanceof TabWidget ? ((TabWidget) target).getChildTabViewAt(tabIndex) : target;
		if (anchor != null && anchor.getParent() instanceof ViewGroup)
			attachOver(anchor);
	}

	/**
	 * Puts the anchor and the badge in a FrameLayout that takes the anchor's place in its parent.
	 * The anchor keeps its own listeners, so a tab still switches when tapped.
	 */
	private void attachOver(View anchor) {
		ViewGroup parent = (ViewGroup) anchor.getParent();
		int index = parent.indexOfChild(anchor);
		ViewGroup.LayoutParams params = anchor.getLayoutParams();
		parent.removeViewAt(index);
		FrameLayout frame = new FrameLayout(getContext());
		frame.addView(anchor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(this);
		parent.addView(frame, index, params);
	}

	/** position is a POSITION_ constant, used as the badge's gravity inside its frame. */
	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = position;
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
