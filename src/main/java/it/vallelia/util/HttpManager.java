/*
 * Fetches a URL's whole response body with HttpURLConnection. It returns null when NetworkUtil
 * reports no connection or on any failure, and the String and binary forms both wrap the URL-based
 * call.
 */
package it.vallelia.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class HttpManager {
	public static byte[] get(URL url) {
		byte[] b = null;
		if (!NetworkUtil.isConnected()) return null;
		HttpURLConnection sourceConnection = null;
		try {
			sourceConnection = (HttpURLConnection) url.openConnection();
			sourceConnection.connect();
			InputStream source = sourceConnection.getInputStream();
			b = IOUtils.toByteArray(new BufferedInputStream(source));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sourceConnection != null)
				sourceConnection.disconnect();
			else b = null;
		}
		return b;
	}
	
	/**
	 * When the bytes are null, the String constructor throws and the catch turns that into a null
	 * result; bytes are decoded with the platform default charset.
	 */
	public static String get(String url) {
		String r = null;
		try {
			byte[] b = get(new URL(url));
			r = new String(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}
	
	public static byte[] getBinary(String url) {
		byte[] b = null;
		try {
			b = get(new URL(url));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return b;
	}

}
