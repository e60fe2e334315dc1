/*
 * Asks the help service to download the app of the ad an AdView shows. The URL is downloadUrl plus
 * the ad id and ApiClient's common parameters, and the ad name becomes the title.
 */
package com.fenreren;

import android.content.Intent;

/**
 * 由帮助服务下载AdView中广告的应用
 */
final class BannerDownloadTask {

	private AdView adView;

	BannerDownloadTask(AdView adView) {
		this.adView = adView;
	}

	void start() {
		DianleData data = adView.data;
		Intent intent = new Intent(adView.context, Dianle.helpServiceClass);
		// AdViewTest shows the common parameters begin with device_id, giving downloadUrl +
		// "ad_id=1&device_id=...".
		intent.putExtra("url", AppConfig.downloadUrl + "ad_id=" + data.ad_id + "&"
				+ ApiClient.getInstance(adView.context).buildCommonParams());
		intent.putExtra("title", data.name);
		adView.context.startService(intent);
	}
}
