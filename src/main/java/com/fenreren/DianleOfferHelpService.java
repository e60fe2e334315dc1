/*
 * Each start carrying a "url" extra spawns a thread that downloads one APK through DownloadTask
 * into its save directory. It then marks the file complete, reads the APK's package name and
 * reports the ad id and package name through ConnectParams. Starts without a url do nothing.
 * START_NOT_STICKY means the system does not restart the service after killing it.
 */
package com.fenreren;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.util.HashMap;

/**
 * 帮助服务：每次启动在自己的线程中下载一个应用，下载完成后上报
 */
public class DianleOfferHelpService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("url") != null) {
			final String url = intent.getStringExtra("url");
			final String title = intent.getStringExtra("title");
			final String currentPageUrl = intent.getStringExtra("currentPageUrl");
			new Thread(new Runnable() {
				public void run() {
					download(url, title, currentPageUrl);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * 文件名取链接的ad_id参数，没有时取链接的文件名
	 */
	void download(String url, String title, String currentPageUrl) {
		Uri uri = Uri.parse(url);
		String adId = uri.getQueryParameter("ad_id");
		// For example, .../download?ad_id=1 is saved as 1.apk, while a URL with no ad_id, such as
		// .../files/app.apk, keeps app.apk.
		String fileName = adId != null ? adId + ".apk" : uri.getLastPathSegment();
		DownloadTask task = new DownloadTask(this, url, title);
		task.setCurrentPageUrl(currentPageUrl);
		new File(task.saveDir).mkdirs();
		// Only a successful download is marked and reported; DownloadTest shows that a broken link
		// leads to no /connect request.
		if (task.download(fileName, title, 0d)) {
			SecurityUtil.setDownloadComplete(this, fileName);
			HashMap<String, String> apkInfo = DownloadTask.getApkInfo(this,
					new File(task.saveDir, fileName).getAbsolutePath());
			DownedApp downedApp = new DownedApp();
			downedApp.putField("ad_id", adId);
			// When the APK's info cannot be read, pack_name is put as null.
			downedApp.putField("pack_name", apkInfo == null ? null : apkInfo.get("packageName"));
			ConnectParams.getInstance(this).reportDownloadedApp(downedApp);
		}
	}
}
