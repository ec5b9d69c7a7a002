/*
 * Sets the action bar's up-indicator drawable through one of two routes chosen once at
 * construction. SetIndicatorInfo looks up setHomeAsUpIndicator and setHomeActionContentDescription
 * on the support ActionBar by reflection. If the lookup fails, it instead finds the ImageView
 * beside the home view in the activity's layout. Both setters invoke the methods when found,
 * otherwise set the image directly, otherwise log a warning.
 */
package it.vallelia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Method;

@SuppressLint("InlinedApi")
public class ActionBarIndicator {

	private static final String TAG = "ActionBarIndicator";
	private ActionBar mActionBar;

	/**
	 * Built from the activity's current views, so the fallback route needs the action bar already
	 * laid out when the constructor runs.
	 */
	private final SetIndicatorInfo mInfo;

	public ActionBarIndicator(ActionBarActivity act) {
		mInfo = new SetIndicatorInfo(act);
		mActionBar = act.getSupportActionBar();
	}

	public void setActionBarUpIndicator(Drawable upDrawable) {
		if (mInfo.setHomeAsUpIndicator != null) {
			try {
				mInfo.setHomeAsUpIndicator.invoke(mActionBar, upDrawable);
			} catch (Exception e) {
				Log.w(TAG, "Couldn't set home-as-up indicator via JB-MR2 API", e);
			}
		} else if (mInfo.upIndicatorView != null) {
			mInfo.upIndicatorView.setImageDrawable(upDrawable);
		} else {
			Log.w(TAG, "Couldn't set home-as-up indicator");
		}
	}

	public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
		if (mInfo.setHomeAsUpIndicator != null) {
			try {
				mInfo.setHomeAsUpIndicator.invoke(mActionBar, upDrawable);
				mInfo.setHomeActionContentDescription.invoke(
						mActionBar, contentDescRes);
			} catch (Exception e) {
				Log.w(TAG, "Couldn't set home-as-up indicator via JB-MR2 API", e);
			}
		} else if (mInfo.upIndicatorView != null) {
			mInfo.upIndicatorView.setImageDrawable(upDrawable);
		} else {
			Log.w(TAG, "Couldn't set home-as-up indicator");
		}
	}

	private static class SetIndicatorInfo {
		public Method setHomeAsUpIndicator;
		public Method setHomeActionContentDescription;
		public ImageView upIndicatorView;

		@SuppressLint("InlinedApi")
		SetIndicatorInfo(Activity act) {
			try {
				setHomeAsUpIndicator = ActionBar.class.getDeclaredMethod("setHomeAsUpIndicator",
						Drawable.class);
				setHomeActionContentDescription = ActionBar.class.getDeclaredMethod(
						"setHomeActionContentDescription", Integer.TYPE);
			} catch (NoSuchMethodException e) {
				// Runs only when a method lookup fails; the view search is the fallback route.
				int id = android.R.id.home;
				View v = act.findViewById(id);
				if (v == null) {
					// When the platform home id is not in the layout, appcompat's own "home" id is
					// tried; the library's resources live in the app's package.
					id = act.getResources()
					        .getIdentifier("home", "id", act.getPackageName());
					v = act.findViewById(id);
				}
				if (v != null) {
					ViewGroup parent = (ViewGroup) v.getParent();
					final int childCount = parent.getChildCount();
					// Only a parent holding exactly the home view and one sibling is used; any
					// other shape leaves upIndicatorView null and the setters just log.
					if (childCount == 2) {
						View first = parent.getChildAt(0);
						View second = parent.getChildAt(1);
						// the up indicator is the sibling of the home view
						View up = first.getId() == id ? second : first;
						if (up instanceof ImageView) {
							upIndicatorView = (ImageView) up;
						}
					}
				}
			}
		}
	}
}
