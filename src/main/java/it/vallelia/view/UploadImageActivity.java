/*
 * Lets the user pick an image once storage permissions are granted, posts it as a multipart form
 * to a remote endpoint, and shows the server's reply in a web view. onCreate reads the target URI
 * from the launching intent, and a granted permission leads to pickPhoto. The chooser result in
 * onActivityResult then starts uploadPhoto, while a refusal or cancel finishes the activity. The
 * URI's query parameters become form fields, and pic_height, pic_width and pic_compress control an
 * optional JPEG rescale. The upload runs on a background task kept in mUploadTask so onDestroy can
 * cancel it.
 */
package it.vallelia.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.Toast;

import it.vallelia.R;
import it.vallelia.util.DeviceHelper;
import it.vallelia.util.MultipartUtility;
import it.vallelia.view.mixins.ActionBarBrandActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class UploadImageActivity extends ActionBarBrandActivity
{
	public final static String PARAM_URL = "PARAM_URL";
	/**
	 * Parsed once in onCreate; both uploadPhoto and its background task read parameters from it.
	 */
	private Uri query_url;
	
	private static final int SELECT_PICTURE = 10009;
	private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE = 32;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		final Intent intent = getIntent();
		query_url = Uri.parse(intent.getStringExtra(PARAM_URL));
		// Both permissions are checked and requested together, so the answer arrives under request
		// code 32 with two entries.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			pickPhoto();
		else
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE:

				// Both entries must be granted, in the order requested. An empty or partial result
				// shows a message and closes the activity.
				if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
				{
					pickPhoto();
				}
				else
				{
					Toast.makeText(this, R.string.permission_refused, Toast.LENGTH_LONG).show();
					finish();
				}
				break;
		}
	}
	
	public void pickPhoto()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The picked image comes back through onActivityResult.
		startActivityForResult(Intent.createChooser(intent, getString(android.R.string.selectAll)), SELECT_PICTURE);
	}
	
	private Set<String> getQueryParameterNames(Uri uri)
	{
		// Collects the decoded names of all query parameters, in order.

		if(uri.isOpaque()) { throw new UnsupportedOperationException("This isn't a hierarchical URI."); }

		String query = uri.getEncodedQuery();
		// With no query, only the fixed fields and the picture are sent.
		if(query == null) { return Collections.emptySet(); }

		// A LinkedHashSet keeps first-seen order and drops repeated names, so a parameter given
		// twice becomes one form field.
		Set<String> names = new LinkedHashSet<>();
		int start = 0;
		do
		{
			int next = query.indexOf('&', start);
			int end = (next == -1) ? query.length() : next;

			// For "a=1&b&c=3", the second pass starts at 4 with end 5, but the next '=' is at 7,
			// past end, so the name is the whole segment "b".
			int separator = query.indexOf('=', start);
			if(separator > end || separator == -1)
			{
				separator = end;
			}

			String name = query.substring(start, separator);
			names.add(Uri.decode(name));

			// Continue after the next '&'.
			start = end + 1;
		}
		while(start < query.length());

		return Collections.unmodifiableSet(names);
	}
	
	/**
	 * The whole image is decoded at full size. It is then scaled by one factor, so the aspect
	 * ratio is kept.
	 */
	public Bitmap getResizedBitmap(InputStream is, int wmax, int hmax)
	{
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = false;
        Bitmap old_bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
		
		float photoW = bmOptions.outWidth;
	    float photoH = bmOptions.outHeight;
		
		float scy = 1.0f;
		if(wmax > 0 || hmax > 0)
		{
			// For a 4000x3000 photo with limits 800 and 800, scy = max(5, 3.75) = 5, giving
			// 800x600. A factor below 1 enlarges: 400x300 with wmax 800 becomes 800x600. With both
			// limits at zero or below, the bitmap is returned as decoded.
			if(wmax > 0 && hmax > 0)
				scy = Math.max(photoW / wmax, photoH / hmax);
			else
			if(wmax <= 0)
				scy = photoH / hmax;
			else
				scy = photoW / wmax;
			Bitmap new_bitmap = Bitmap.createScaledBitmap(old_bitmap, (int)(photoW / scy), (int)(photoH / scy), true);
			// The scaled result can be the same object as the source, so the source is recycled
			// only when it differs.
			if(old_bitmap != new_bitmap)
				old_bitmap.recycle();
			old_bitmap = new_bitmap;
		}
		return old_bitmap;
	}
	
	public InputStream getResizedJpg(InputStream is, int wmax, int hmax, int jpg_qly)
	{
		Bitmap new_bitmap = getResizedBitmap(is, wmax, hmax);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality outside 0..100, such as -1 or 150, becomes 100.
		jpg_qly = jpg_qly < 0 || jpg_qly > 100 ? 100 : jpg_qly;
		new_bitmap.compress(Bitmap.CompressFormat.JPEG, jpg_qly, baos);
		// The whole encoded JPEG is held in memory.
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	private AsyncTask<?,?,?> mUploadTask;
	
	private void uploadPhoto(final Uri uri)
	{
		findViewById(R.id.uploading).setVisibility(View.VISIBLE);
		
		final Set<String> qparams = getQueryParameterNames(query_url);

		// A return_url parameter overrides the default endpoint. It is still sent as a form field
		// like every other parameter.
		final String remoteUrl;
		if(qparams.contains("return_url"))
			remoteUrl = query_url.getQueryParameter("return_url");
		else
			remoteUrl = "https://app.kidsmap.example/submit_poi.php";
		
		mUploadTask = new AsyncTask<Void, Void, String>()
		{
            @Override
            protected String doInBackground(Void... p)
            {
				String result = null;
				HttpURLConnection httpConn = null;
				try
				{
					MultipartUtility multipart = new MultipartUtility(remoteUrl, "UTF-8");
					for(String param : qparams)
					{
						String value = query_url.getQueryParameter(param);
						multipart.addFormField(param, value);
					}
					InputStream pic_file = getContentResolver().openInputStream(uri);
					// Resizing runs only when pic_height is present, so pic_width alone does
					// nothing. Missing or non-numeric values keep the defaults 0, 0 and 100. For
					// example, pic_height=600 alone scales by height only.
					if(qparams.contains("pic_height"))
					{
						int wmax = 0;
						int hmax = 0;
						int jpg_qly = 100;
						try
						{
							hmax = Integer.parseInt(query_url.getQueryParameter("pic_height"));
						}
						catch(Exception e) {}
						try
						{
							wmax = Integer.parseInt(query_url.getQueryParameter("pic_width"));
						}
						catch(Exception e) {}
						try
						{
							jpg_qly = Integer.parseInt(query_url.getQueryParameter("pic_compress"));
						}
						catch(Exception e) {}
						// The picked stream is closed only after it has been fully re-encoded into
						// memory.
						InputStream picked = pic_file;
						pic_file = getResizedJpg(picked, wmax, hmax, jpg_qly);
						picked.close();
					}
					multipart.addFormField("uuid", DeviceHelper.getUUID());
					multipart.addFormField("dlang", Locale.getDefault().getLanguage());
					multipart.addFilePart("pic_file", pic_file, "image.jpg");
					httpConn = multipart.execute();
					// Only a 200 response body is kept. Any other status, or any exception
					// including OutOfMemoryError, leaves result null.
					if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream in = new BufferedInputStream(httpConn.getInputStream());
						result = IOUtils.toString(in);
					}
				}
				catch(Exception | OutOfMemoryError e) { e.printStackTrace(); }
				finally
				{
					if(httpConn != null)
						httpConn.disconnect();
				}
				
				return result;
            }
            
            @Override
            protected void onPostExecute(String result)
            {
                // A null result is replaced by a message and shown as HTML.
                if(result == null)
					result = getString(R.string.connection_problem);
				
				findViewById(R.id.uploading).setVisibility(View.INVISIBLE);
				WebView webView = (WebView) findViewById(R.id.webView1);
			    WebSettings webSettings = webView.getSettings();

				webSettings.setJavaScriptEnabled(true);
				String UA = webSettings.getUserAgentString();
				webView.getSettings().setPluginState(PluginState.ON);
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
				UA += " ValleLia_Android";
				webSettings.setUserAgentString(UA);
				webView.setWebViewClient(BabyWebViewClient.getInstance());
				webView.setVisibility(View.VISIBLE);
				// Using remoteUrl as the base lets relative links in the reply resolve against the
				// upload endpoint.
				webView.loadDataWithBaseURL(remoteUrl, result, "text/html", "UTF-8", remoteUrl);
            }
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// cancel(true) may interrupt the background thread, and onPostExecute is then not run
		// against the destroyed views.
		if(mUploadTask != null && !mUploadTask.isCancelled())
			mUploadTask.cancel(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			finish();
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, including a dismissed chooser, closes the activity. On success,
		// data.getData() is the picked content URI.
		if(resultCode == RESULT_OK)
		{
			uploadPhoto(data.getData());
		}
		else
		{
			finish();
		}
	}
}
