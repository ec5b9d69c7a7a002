package it.vallelia.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generate a value suitable for use in {@link View#setId(int)}.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 * 
	 * @return a generated ID value
	 */
	@SuppressLint("NewApi")
	public static int generateViewId() {
		// Below API 17 View.generateViewId() does not exist, so ids come from a local counter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			for (;;) {
				final int result = sNextGeneratedId.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				int newValue = result + 1;
				// 0x00FFFFFF is 16777215, the largest id kept below the aapt range.
				if (newValue > 0x00FFFFFF)
					newValue = 1; // Roll over to 1, not 0.
				// Retries when another thread moved the counter in between; the old value is
				// returned, so the first id is 1.
				if (sNextGeneratedId.compareAndSet(result, newValue)) {
					return result;
				}
			}
		} else {
			return View.generateViewId();
		}
	}
}
