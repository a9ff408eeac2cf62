/*
 * Full-screen page that loads the address held in the string resource web, keeps link navigation
 * inside its own WebView, and closes on back.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvitor.bodyguards_xiaodao.R;

/**
 * 公司官网页面
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.include_webview);

		findViewById(R.id.backButton_webview).setOnClickListener(backOnClickListener);

		WebView webView = (WebView) findViewById(R.id.webView_webview);
		// 在本页面内打开链接，不跳到浏览器
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.web));
	}
}
