/*
 * Routes link loads in the app's web views: http and https pages stay in the WebView, and every
 * other scheme goes to ValleliaUriParser together with the view's context.
 */
package it.vallelia.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.vallelia.util.ValleliaUriParser;

/**
 * The one WebViewClient of the app's pages. Plain web links load in the web view; vallelia://,
 * mailto: and other links are app commands.
 */
public class BabyWebViewClient extends WebViewClient {

	private static BabyWebViewClient gInstance;

	/**
	 * One shared instance is created lazily on the first call and then reused by every web view.
	 */
	public static BabyWebViewClient getInstance() {
		if (gInstance == null)
			gInstance = new BabyWebViewClient();
		return gInstance;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://") || url.startsWith("https://"))
			return false;
		// The parser's answer says whether the link is consumed or left to the page.
		return ValleliaUriParser.ManageBabyotUrl(url, view.getContext(), null, null);
	}
}
