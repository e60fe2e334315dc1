/*
 * Shows the offer wall in a WebView. Normally that is the user center page ApiClient opens; when
 * the activity is started with a currentPageUrl extra, that page is loaded instead. Downloads
 * started inside the page are not done by the WebView. They go to Dianle.helpServiceClass with the
 * URL, a guessed file name and the page being shown, so an interrupted download can lead back to
 * that page.
 */
package com.fenreren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 积分墙页面，页面中的下载交给帮助服务
 */
public class DianleOfferActivity extends Activity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		// 链接在当前页面内打开
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(DianleOfferActivity.this, Dianle.helpServiceClass);
				intent.putExtra("url", url);
				intent.putExtra("title", URLUtil.guessFileName(url, contentDisposition, mimetype));
				// Passed to the service; DownloadTest shows it coming back in the intent of the
				// interrupted-download notification.
				intent.putExtra("currentPageUrl", webView.getUrl());
				startService(intent);
			}
		});
		setContentView(webView);
		// 从下载中断的通知进入时，打开原来的页面
		String currentPageUrl = getIntent().getStringExtra("currentPageUrl");
		// Without the extra, openUserCenter loads the page; OfferWallTest shows that load happens
		// later and on the main thread.
		if (currentPageUrl != null) {
			webView.loadUrl(currentPageUrl);
		} else {
			ApiClient.getInstance(this).openUserCenter(webView, this);
		}
	}
}
