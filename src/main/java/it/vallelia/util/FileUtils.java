/*
 * Copies what a content URI points to into a named file under the app's cache directory, so code
 * that needs a real File can work on it.
 */
package it.vallelia.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	/**
	 * Copies the content at uri into a file with that name in the app's cache. A failed copy is
	 * only logged, and the file may then be empty or partial.
	 */
	public static File saveTempFile(String name, Context context, Uri uri) {
		// The name is used as given, so a second copy under the same name overwrites the first.
		File file = new File(context.getCacheDir(), name);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			IOUtils.copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed here whatever happened; closeQuietly skips a null, which is
			// the state of either stream when opening it failed.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		return file;
	}
}
