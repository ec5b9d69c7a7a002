/*
 * Replacement, written for this project, for commonvideolibrary's Resolution (the library is not
 * served): an output size in pixels.
 */
package com.roryhool.commonvideolibrary;

public class Resolution {

	public static final Resolution RESOLUTION_720P = new Resolution(1280, 720);

	private final int mWidth;
	private final int mHeight;

	public Resolution(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
