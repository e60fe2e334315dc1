/*
 * Tapping the download button starts a BannerDownloadTask, which reads the ad data from the
 * AdView; the data argument is not kept.
 */
package com.fenreren;

import android.view.View;

/**
 * 点击下载按钮，下载广告的应用
 */
final class DownloadClickListener implements View.OnClickListener {

	private AdView adView;

	DownloadClickListener(AdView adView, DianleData data) {
		this.adView = adView;
	}

	public void onClick(View view) {
		new BannerDownloadTask(adView).start();
	}
}
