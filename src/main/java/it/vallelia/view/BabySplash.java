/*
 * Startup screen: onCreate shows the splash image, a blocking progress dialog and the "next" view.
 * onPlayServicesOk, an inherited hook from GCM, checks connectivity and then fetches the splash
 * config on a background task. On success it registers in the background and uses
 * callOnPageFinished to decide between two paths: jump straight to the main activity for a
 * notification launch, or schedule the "next" view and an optional automatic exit. It then loads
 * the configured splash URL into the WebView with the shared request parameters. startValleLia is
 * the way out: it clears pending timers and opens BabyMainActivity, passing the launch extras
 * along.
 */
package it.vallelia.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.model.RemoteConfig;
import it.vallelia.model.RemoteConfig.ConfigMapper;
import it.vallelia.util.DeviceHelper;
import it.vallelia.util.NetworkUtil;
import it.vallelia.util.ResourceHelper;
import it.vallelia.util.Utils;
import it.vallelia.view.mixins.GCM;

@SuppressLint("SetJavaScriptEnabled")
public class BabySplash extends GCM {
	private final String TAG = "BabySplash";
	private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 231;
	WebView mWebView;
	ProgressDialog mProgress;
	/**
	 * Launch intent extras, kept so a notification launch can forward them to the main activity.
	 */
	Bundle mExtras;
	View mNext;
	/**
	 * Pending timers posted on mNext, held so startValleLia can remove them before leaving.
	 */
	Runnable show_next;
	Runnable auto_start;
	private ImageView mSplashView;
	private AsyncTask<?,?,?> mSplashTask;

	@Override
	protected void onPause() {
		super.onPause();
		if (mSplashTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so a paused splash does not go on to load
			// or navigate.
			mSplashTask.cancel(true);
		}
	}

	@Override
	protected void onPlayServicesOk() {
		if (!NetworkUtil.isConnected()) {
			if (mProgress != null) {
				mProgress.hide();
			}
			ErrorDialogFragment.newInstance(ResourceHelper.resolveResource("app_name", "string"),
			    R.string.connection_problem).show(getSupportFragmentManager(), null);
		} else if (mWebView != null) {
			mSplashTask = new AsyncTask<Void, Void, ConfigMapper>() {
				@Override
				protected ConfigMapper doInBackground(Void... v) {
					ConfigMapper ret = null;
					try {
						// Any failure becomes null, which onPostExecute shows as the connection
						// error.
						ret = RemoteConfig.getSplashData();
					} catch (Exception e) {
						Log.e(TAG, "config error");
						e.printStackTrace();
					}
					return ret;
				}
				@Override
				protected void onPostExecute(ConfigMapper config) {
					if (isCancelled() || config == null) {
						mProgress.hide();
						ErrorDialogFragment.newInstance(
							ResourceHelper.resolveResource("app_name", "string"), R.string.connection_problem).show(
							getSupportFragmentManager(), null);
						return;
					}
					registerInBackground();
					callOnPageFinished(config);

					// An empty WebViewClient keeps links tapped in the splash page inside this
					// WebView instead of handing them to a browser.
					mWebView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
						}
					});
					mWebView.loadUrl(Utils.addParametersToUrl(config.get("splash_url"), null));
				}
			}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	/**
	 * Despite its name, this runs before the page loads, straight from the config callback.
	 */
	private void callOnPageFinished(ConfigMapper config) {
		mProgress.dismiss();
		// Extras that carry only "profile" fall through to the normal splash.
		if (mExtras != null) {
			// any extra other than "profile" opens the main activity straight away
			for (String k : mExtras.keySet()) {
				Log.w(TAG, "EXTRA " + k + " - " + mExtras.get(k));
				if (k.equals("profile")) {
					continue;
				} else {
					Intent intent = new Intent(this, BabyMainActivity.class);
					intent.setAction(Utils.ACTION_NOTIFICATION).putExtras(mExtras);
					startActivity(intent);
					finish();
					return;
				}
			}
		}
		int splash_timeout = config.getInt("splash_timeout", 0);
		// Values are in seconds: splash_timeout 3 hides "next" for 3000 ms, and 0 shows it at
		// once.
		if (splash_timeout == 0) {
			mNext.setVisibility(View.VISIBLE);
		} else {
			mNext.setVisibility(View.GONE);
			show_next = new Runnable() {
				@Override
				public void run() {
					mNext.setVisibility(View.VISIBLE);
				}
			};
			mNext.postDelayed(show_next, splash_timeout * 1000);
		}

		int splash_auto = config.getInt("splash_outauto", 0);
		// splash_outauto 5 leaves for the main activity after 5000 ms unless the user taps first;
		// 0 or less disables it.
		if (splash_auto > 0) {
			auto_start = new Runnable() {
				@Override
				public void run() {
					startValleLia();
				}
			};
			mNext.postDelayed(auto_start, splash_auto * 1000);
		}

	}

	private void resizeSplash() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		ViewGroup.LayoutParams params = mSplashView.getLayoutParams();
		// Half the screen width, recomputed on rotation through onConfigurationChanged.
		params.width = dm.widthPixels / 2;
		mSplashView.setLayoutParams(params);
	}
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resizeSplash();
	}

	public void startValleLia() {
		startValleLia(false);
	}
	public void startValleLia(boolean forced) {
		// Removing both timers keeps a delayed run from starting the main activity a second time
		// after this exit.
		if (show_next != null) {
			mNext.removeCallbacks(show_next);
			show_next = null;
		}
		if (auto_start != null) {
			mNext.removeCallbacks(auto_start);
			auto_start = null;
		}

		final Intent intent = new Intent(this, BabyMainActivity.class);
		if (mExtras != null) {
			intent.setAction(Utils.ACTION_NOTIFICATION).putExtras(mExtras);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Device info is refreshed only when the permission was granted; startValleLia
					// follows in both branches.
					DeviceHelper.fillDeviceInfo(this);
					startValleLia();
				} else {
					startValleLia(true);
				}
				return;
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		mExtras = getIntent().getExtras();
		BabyApp.trackScreen("Splash screen");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		mSplashView = (ImageView) findViewById(R.id.splash);

		mSplashView.setImageResource(ResourceHelper.resolveResource("splash", "drawable"));
		resizeSplash();
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mProgress = new ProgressDialog(this);
		// Not cancelable, so the dialog stays until the config arrives or the error path hides it.
		mProgress.setCancelable(false);
		mProgress.setTitle(ResourceHelper.resolveResource("app_name", "string"));
		mProgress.setMessage("Loading");
		mProgress.show();
		mNext = findViewById(R.id.next);
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startValleLia();
			}
		});
	}

}
