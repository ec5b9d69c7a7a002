/*
 * Applies the app's branding to the support action bar once, when each subclass activity is
 * created.
 */
package it.vallelia.view.mixins;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import it.vallelia.R;

/**
 * Base of the app's screens with an action bar: the bar carries the app's logo and colour and
 * shows the home button, which the subclasses handle as android.R.id.home.
 */
public abstract class ActionBarBrandActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The bar is styled right after the superclass setup, so a subclass sees it branded once
		// its own super.onCreate call returns.
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		bar.setLogo(R.drawable.logo);
		bar.setDisplayUseLogoEnabled(true);
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.barcolor)));
		bar.setDisplayHomeAsUpEnabled(true);
	}
}
