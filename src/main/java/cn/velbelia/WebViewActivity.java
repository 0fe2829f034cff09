package cn.velbelia;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.velbelia.lib.VelbeliaBaseFragmentActivity;

/**
 * Shows the page of the "url" extra.
 */
public class WebViewActivity extends VelbeliaBaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getAllData().getString("url"));
	}
}
