/*
 * Shows one web page in a WebView, taking the URL, an optional POST flag and body, an ad-unit key
 * and an original URI from the launching intent. onCreate builds the layout in code inside the
 * ad_layout RelativeLayout: an ad banner at the bottom, a frame for a Facebook like view above it,
 * and the WebView filling the space above that. The ValleliaUriParser.WebCommands callbacks handle
 * commands from the page. Most of them put their data in a result intent, set a RESULT_ code and
 * finish, so the activity that started this one does the work. The others open another WebActivity
 * or a browser, start the barcode scanner, or add a contact once the contact permissions are held.
 * The lifecycle methods pause, resume and tear down the WebView and the banner.
 */
package it.vallelia.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.zxing.client.android.CaptureActivity;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.util.ValleliaUriParser;
import it.vallelia.util.Utils;
import it.vallelia.util.ViewIdGenerator;
import it.vallelia.view.mixins.ActionBarBrandActivity;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class WebActivity extends ActionBarBrandActivity implements ValleliaUriParser.WebCommands {
	
	/**
	 * Request code for the camera permission asked in doScanCode; onRequestPermissionsResult has
	 * no case for it, so a grant does not start a scan by itself.
	 */
	static final int MY_PERMISSIONS_REQUEST_CAMERA = 41;
	public static final String PARAM_URL = "url";
    public static final String PARAM_CLOSETIMEOUTL = "timeout";
    public static final String PARAM_BANNER_KEY = "banner_key";
    public static final String PARAM_URIORIGINAL = "uri_original";
	public static final String PARAM_DOPOST = "dopost";	
	public static final String PARAM_PARAMETERS = "parameters";
	
	private String mUrl;
    /**
     * Holds the contact URI from addContact while the permission dialog is open, so
     * onRequestPermissionsResult can use it after the user answers.
     */
    private Uri uriContactSaved = null;
	private WebView mWebView;
    AdView adView;
    RelativeLayout.LayoutParams lp_adview;
    FrameLayout like_layout;
    RelativeLayout.LayoutParams lp_web;

    @Override
    public void onPause() {
        super.onPause();
        // Pausing timers as well as the view stops JavaScript timers while the activity is in the
        // background; onResume turns both back on.
        mWebView.onPause();
        mWebView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        mWebView.resumeTimers();        
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Blanking and stopping the page before detaching both clients stops the page's callbacks.
    	// Detaching also matters because the WebViewClient is a shared instance from
    	// BabyWebViewClient.getInstance().
    	mWebView.loadUrl("about:blank");
        mWebView.stopLoading();
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.destroy();
        mWebView = null;
        adView.destroy();
    }

    public void showAd(String key) {
        // A null key hides the banner and sends no request; any other key configures the view and
        // asks AdMob for an ad.
        if (key == null) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            // Size and ad unit are set before loadAd, because loading needs both.
            adView.setAdSize(AdSize.SMART_BANNER);

            adView.setAdUnitId(key);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("TEST_DEVICE_ID")
                    .build();
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(adRequest);

            BabyApp.trackEvent("advertising", "admob_banner_request", key);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
			case REQUEST_SCAN: {
				if (resultCode == RESULT_OK) {
					// qrcode_return was stored by doScanCode just before the scanner started. The
					// WebView loads that URL with the scan's text and format appended as
					// parameters.
					mWebView.loadUrl(scanResultUrl(qrcode_return, intent));
				}
			}
		}
	}

	/** The page to open after a scan, for this activity and BabyMainActivity. */
	static String scanResultUrl(String qrcode_return, Intent intent) {
		// Both extras come from the scanner's result intent and go under the keys scan_result and
		// scan_result_type. A missing extra gives a null value in the map.
		String code = intent.getStringExtra("SCAN_RESULT");
		String rtype= intent.getStringExtra("SCAN_RESULT_FORMAT");
		HashMap<String,String> p = new HashMap<String,String>();
		p.put("scan_result", code);
		p.put("scan_result_type", rtype);
		return Utils.addParametersToUrl(qrcode_return, Utils.getUrlParameters(p));
	}
	    
	/**
	 * Request code passed to startActivityForResult in doScanCode and matched in onActivityResult.
	 */
	public static final int REQUEST_SCAN = 987;
	private String qrcode_return; 
    
    @SuppressLint("NewApi")
    private void showFbLike(Uri uri) {
        if(uri != null) {
            String fblike_objectID = uri.getQueryParameter("fblike_objectID");
            // Without a non-empty fblike_objectID query parameter no like view is added.
            if(fblike_objectID == null || fblike_objectID.length() == 0) return;
            String fblike_style = uri.getQueryParameter("fblike_style");

            LayoutInflater inflater = LayoutInflater.from(this);

            ViewGroup layout;
            // The style "flat" places the view in the frame between the WebView and the banner.
            // Any other value, or none, places it in the root ad_layout.
            if("flat".equals(fblike_style)) layout = like_layout;
            else layout = (RelativeLayout) findViewById(R.id.ad_layout);

            int parentId = mWebView.getId();

            FbLikeCustomView.getFbLikeCustomView(inflater, uri, parentId, layout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //init the facebook sdk
        FacebookSdk.sdkInitialize(getApplicationContext());
        
        setContentView(R.layout.webactivity);
        
        RelativeLayout ll = (RelativeLayout)findViewById(R.id.ad_layout);

        adView = new  AdView(this);
        adView.setId(ViewIdGenerator.generateViewId());
        adView.setVisibility(View.GONE);
        lp_adview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_adview.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ll.addView(adView, lp_adview);

        like_layout = new FrameLayout(this);
        like_layout.setId(ViewIdGenerator.generateViewId());
        RelativeLayout.LayoutParams lp_like_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_like_layout.addRule(RelativeLayout.ABOVE, adView.getId());
        ll.addView(like_layout, lp_like_layout);

        mWebView = new WebView(this);
        mWebView.setId(ViewIdGenerator.generateViewId());
        // A height of 0 with ALIGN_PARENT_TOP and ABOVE the like frame makes the WebView stretch
        // from the top edge down to that frame.
        lp_web = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        lp_web.addRule(RelativeLayout.ABOVE, like_layout.getId());
        lp_web.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ll.addView(mWebView,lp_web);

        mUrl = getIntent().getStringExtra(PARAM_URL);
        WebSettings sett = mWebView.getSettings();
        sett.setJavaScriptEnabled(true);
        sett.setCacheMode(WebSettings.LOAD_DEFAULT);

        String agent = sett.getUserAgentString();
        // Adds a marker to the default user agent, so served pages can tell they are shown inside
        // this app.
        agent = agent + " ValleLia_Android";
        sett.setUserAgentString(agent);

        //webview client to manage uri
        mWebView.setWebViewClient(BabyWebViewClient.getInstance());

        //webview client to manage fullscreen videos
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

                // Check if the focused view is a VideoView
                if(view instanceof FrameLayout){
                    FrameLayout frame = (FrameLayout)view;
                    if(frame.getFocusedChild() instanceof VideoView){
                        VideoView video = (VideoView)frame.getFocusedChild();
                        frame.removeView(video);
                        setContentView(video);
                        video.start();
                    }
                }
            }
        });

        // Without the flag the URL is loaded with GET. With it the URL is POSTed, and the body is
        // empty when no parameters extra is given.
        if(getIntent().getBooleanExtra(PARAM_DOPOST, false)) {
			String params = "";
			if(getIntent().hasExtra(PARAM_PARAMETERS)) params = getIntent().getStringExtra(PARAM_PARAMETERS);
			mWebView.postUrl(mUrl, EncodingUtils.getBytes(params, "BASE64"));
		} else {
            mWebView.loadUrl(mUrl);
        }

        // A banner shows only when the launching intent names an ad-unit key.
        String ad_key = getIntent().getStringExtra(WebActivity.PARAM_BANNER_KEY);
        if(ad_key != null) {
            showAd(ad_key);
        } else {
            adView.setVisibility(View.GONE);
        }

        // The original URI is parsed only to read its Facebook like parameters.
        String original_uri = getIntent().getStringExtra(WebActivity.PARAM_URIORIGINAL);
        if(original_uri != null) {
            Uri uri = Uri.parse(original_uri);
            showFbLike(uri);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home button closes this activity rather than navigating up.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void dimiss() {
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case ValleliaUriParser.MY_PERMISSIONS_REQUEST_READ_WRITE_CONTACTS:
            // Both request codes are handled the same way. The saved URI is cleared before the
            // grant check, so a denied request leaves no stale URI for a later call.
            case 321: {
                //always save and remove
                Uri uriSaved=uriContactSaved;
                uriContactSaved=null;

                // For the request from addContact, entries 0 and 1 are WRITE_CONTACTS and
                // READ_CONTACTS in the order they were asked. Both must be granted before the
                // contact is added.
                if (grantResults.length <= 0	|| grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED)
                {
                    //no permission
                }
                else
                {
                    ValleliaUriParser.addContact(this, uriSaved);
                }
            }
        }
    }

    @Override
	public void gotoLocation(float zoom, double lat, double lon,String notifid, String action,
			boolean closeMenu) {
		// The caller receives zoom, lat, lon, notifid and action under RESULT_GOTOLOCATION and
		// moves its map; closeMenu is not passed on.
		Intent returnIntent = new Intent();
	    returnIntent.putExtra("zoom",zoom);
	    returnIntent.putExtra("lat",lat);
	    returnIntent.putExtra("lon",lon);
	    returnIntent.putExtra("notifid",notifid);
	    returnIntent.putExtra("action",action);

	    setResult(RESULT_GOTOLOCATION,returnIntent);
	    finish();
	}
	@Override
	public void gotoURL(String url, String key, Uri original_uri) {
		// Starts a new WebActivity on top of this one, which stays in the back stack. The new page
		// loads with GET, since no dopost extra is set.
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra(WebActivity.PARAM_URL, url);
        if(key != null) intent.putExtra(PARAM_BANNER_KEY, key);
        if(original_uri != null) intent.putExtra(PARAM_URIORIGINAL, original_uri.toString());
		startActivity(intent);
	}
    @Override
	public void openExternalURL(String url) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) url = "http://" + url ;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
	@Override
	public void openNews(String params) {
		// openNews, openPois, openEvents and openOffers differ only in their result code. Each
		// returns the raw params string for the caller to interpret.
		Intent returnIntent = new Intent();
	    returnIntent.putExtra("params",params);
	    setResult(RESULT_OPENNEWS,returnIntent);
	    finish();
	}
    @Override
	public void doFacebookLogin() {
		// The Facebook login and logout commands carry no data; the result code alone tells the
		// caller which one to run.
		Intent returnIntent = new Intent();
	    setResult(RESULT_FB_DOLOGIN,returnIntent);
	    finish();
	}
	@Override
	public void doFacebookLogout() {
		Intent returnIntent = new Intent();
	    setResult(RESULT_FB_DOLOGOUT,returnIntent);
	    finish();
	}
	@Override
	public void openPois(String params) {
		Intent returnIntent = new Intent();
	    returnIntent.putExtra("params",params);
	    setResult(RESULT_OPENPOIS,returnIntent);
	    finish();
	}
    @Override
    public void openEvents(String params) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("params",params);
        setResult(RESULT_OPENEVENTS,returnIntent);
        finish();
    }
    @Override
    public void openOffers(String params) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("params",params);
        setResult(RESULT_OPENOFFERS,returnIntent);
        finish();
    }
    @Override
	public void doFacebookShare(String req_id,String name, String caption, String description, String link,String picture) {
		// Every share field is passed through unchanged under its own extra name, including nulls.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("req_id",req_id);
		returnIntent.putExtra("name",name);
	    returnIntent.putExtra("caption",caption);
	    returnIntent.putExtra("description",description);
		returnIntent.putExtra("link",link);
		returnIntent.putExtra("picture",picture);
	    setResult(RESULT_FB_SHARE,returnIntent);
	    finish();
	}

    @Override
    public void fb_like(Uri uri) {
        showFbLike(uri);
    }

    @Override
    public void addContact(Uri original_uri) {
        // The contact is added at once only when both write and read permissions are held.
        // Otherwise the URI is parked and both permissions are requested with code 321.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ValleliaUriParser.addContact(this, original_uri);
        } else {
            uriContactSaved = original_uri;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                    321);
        }
    }

    @Override
	public void doScanCode(String scan_return,String type) {
        // Without camera permission the method only asks for it. The scan starts on a later call
        // made once the permission is held.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            // The return URL is stored before the scanner starts, because onActivityResult reads
            // it from this field.
            qrcode_return = scan_return;
            startActivityForResult(scanIntent(this, scan_return, type), REQUEST_SCAN);
        }
	}

	/** The scanner's intent for the scan_code command, for this activity and BabyMainActivity. */
	static Intent scanIntent(Context context, String scan_return, String type) {
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        // Extras
        if ("qr".equals(type)) intent.putExtra("SCAN_FORMATS", "QR_CODE");
        else if ("ean13".equals(type)) intent.putExtra("SCAN_FORMATS", "EAN_13");
        else intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");

        // Scans are not kept in the scanner's history. The return URL also travels to the scanner
        // as the BABY_URL extra.
        intent.putExtra("SAVE_HISTORY", false);
        intent.putExtra("BABY_URL", scan_return);
        return intent;
	}
}
