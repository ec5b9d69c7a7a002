/*
 * Replacement, written for this project, for commonvideolibrary's Intents (the library is not
 * served): the intent that lets the user pick a video.
 */
package com.roryhool.commonvideolibrary;

import android.content.Context;
import android.content.Intent;

public class Intents {

	/** A chooser over the apps that can hand back a video; the picked video's Uri is the result's data. */
	public static Intent GetLaunchVideoChooserIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return Intent.createChooser(intent, null);
	}
}
