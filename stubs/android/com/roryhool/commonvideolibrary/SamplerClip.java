/*
 * Replacement, written for this project, for commonvideolibrary's SamplerClip (the library is not
 * served): a video clip opened through the content resolver, read by MediaHelper and copied by
 * VideoResampler.
 */
package com.roryhool.commonvideolibrary;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SamplerClip {

	private final ParcelFileDescriptor mDescriptor;

	public SamplerClip(Context context, Uri uri) throws FileNotFoundException {
		mDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
		if (mDescriptor == null)
			throw new FileNotFoundException(uri.toString());
	}

	public FileDescriptor getFileDescriptor() {
		return mDescriptor.getFileDescriptor();
	}

	public void close() {
		try {
			mDescriptor.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
