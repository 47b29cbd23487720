/*
 * Shows the server's offer page in a WebView built in code, requesting it with the parameter
 * string passed in the URL_PARAMS extra. Links with a package query parameter open through an
 * ACTION_VIEW intent instead, and an install receiver is registered for that package.
 */
package com.sydedor.AdPublisher;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 广告墙：用WebView显示服务器的广告页
 */
public class AdsOffersWebView extends Activity {
	/** 请求参数串，由ShowAdsOffers传入 */
	private String urlParams = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		urlParams = getIntent().getStringExtra("URL_PARAMS");
		WebView webView = new WebView(this);
		webView.setWebViewClient(new OffersClient());
		setContentView(webView);
		webView.loadUrl("http://ws1.sdkserver.example/showOffers?" + urlParams);
	}

	/**
	 * 广告页中带package参数的链接：打开下载，并注册该应用的安装接收器
	 */
	private class OffersClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String targetPackage = Uri.parse(url).getQueryParameter("package");
			if (targetPackage == null) {
				// Returning false lets the WebView load ordinary offer links itself.
				return false;
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			// Registered on the application context, so it is not tied to this activity's
			// lifecycle; the receiver gets the parameters extended by package=.
			getApplicationContext().registerReceiver(new InstallReceiver(
					urlParams + "package=" + targetPackage, targetPackage), filter);
			return true;
		}
	}
}
