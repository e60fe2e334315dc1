/*
 * Downloads a file over HTTP into the external-storage download folder, resuming from the size of
 * any partial file, and reports progress through a status-bar notification that ends by offering
 * to open the file as an Android package. The constructor prepares the notification and target
 * folder. download() then blocks the caller while it opens a ranged connection via
 * openConnection(), and a Timer shows an estimated percentage until real byte counts take over.
 * Calling reset() while download() runs clears downloading, which stops the read loop and the
 * timer and removes the notification. On success the package name is stored against the
 * notification id in a static map shared by all tasks.
 */
package com.fenreren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载类
 */
final class DownloadTask {

	/**
	 * notification管理器
	 */
	private NotificationManager notificationManager;
	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 保存文件的地址
	 */
	String saveDir;
	/**
	 * 下载的链接
	 */
	private String downloadUrl;
	/**
	 * notification
	 */
	private Notification notification;
	/**
	 * notificationid
	 */
	private int notificationId;
	/**
	 * 状态栏的id
	 */
	private static int nextNotificationId = 1;
	
	/**
	 * Time data was last received; it is refreshed before the read loop and on every chunk.
	 */
	long lastActiveTime = System.currentTimeMillis();

	/**
	 * Maps a downloaded package name to the notification id of the task that fetched it.
	 */
	private static HashMap<String, Integer> packageIdMap = new HashMap<String, Integer>();
	private String currentPageUrl;
	/**
	 * Incremented for every PendingIntent so that intents with different extras do not reuse one
	 * pending entry.
	 */
	private static int requestCode = 10000;
	
	private boolean downloading = false;
	/**
	 * Timer-estimated percentage; it is reset to 0 once real progress is shown or the download
	 * ends.
	 */
	private double progress;
	
	void reset() {
		downloading = false;
		progress = 0;
	}

	/**
	 * Any exception from init is swallowed, so fields set after the failing step stay null.
	 */
	DownloadTask(Context context, String url, String title) {
		try {
			init(context, url, title);
		} catch (Exception e) {
		}
	}

	/**
	 * 初始化下载任务
	 * 
	 * @param context
	 * @param url
	 * @param title
	 */
	private void init(Context context, String url, String title) {
		this.context = context;
		File externalStorage = Environment.getExternalStorageDirectory();
		// Resolves to the external storage path plus "/download", e.g. "/mnt/sdcard" gives
		// "/mnt/sdcard/download".
		this.saveDir = (externalStorage.getParent() + "/" + externalStorage.getName() + "/download");
		this.downloadUrl = url;
		this.notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		this.notification = new Notification(android.R.drawable.stat_sys_download_done, title + ",准备下载!",
				System.currentTimeMillis());
		// Gives each task its own notification slot, starting at 1.
		this.notificationId = (nextNotificationId++);
		this.notification.setLatestEventInfo(context, title, "正在等待下载", null);
	}

	/**
	 * 更新状态栏
	 * 
	 * @param text
	 * @param appname
	 */
	void updateNotification(String text,String appname) {
		// Reads the framework's internal "text" view id by reflection; if the lookup fails the id
		// is 0.
		this.notification.contentView.setTextViewText(getResourceId(context, "com.android.internal.R$id", "text"),
				text);
		Intent intent = new Intent(context, Dianle.offerActivityClass);
		intent.putExtra("userStop", true);
		intent.putExtra("title", appname);
		intent.putExtra("text", text);
		intent.putExtra("mId", notificationId);
		this.notification.contentIntent = PendingIntent.getActivity(context, requestCode++, intent, 0);
		this.notificationManager.notify(this.notificationId, this.notification);
	}
	
	HttpURLConnection openConnection(long startPos) throws IOException {
		URL url = new URL(downloadUrl);									// 下载链接
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");								// 请求方法
		conn.setConnectTimeout(5000);
		// Requesting identity encoding makes the content length equal the bytes written, which the
		// resume and percentage arithmetic rely on.
		conn.setRequestProperty(
				"Accept-Encoding", "identity");
		// An open-ended range fetches only the bytes after those already on disk.
		conn.setRequestProperty("Range", "bytes=" + startPos + "-");// 设置获取的是http包的实际内容的起始部分，range也可以设多个值例如 "bytes=x-y,m-n" 表里有多个取值范围，不过一般没有这种需求
		return conn;
	}

	/**
	 * 下载处理
	 * 
	 * @param fileName
	 */
	boolean download(String fileName,String appname, Double adSize) {
		Timer timer = new Timer();
		try {
			downloading = true;
			File file = new File(this.saveDir, fileName);
			long startPos = 0;
			if (file.exists()) {
				// A file that is already complete needs no network work, so the call succeeds at
				// once.
				if (SecurityUtil.isDownloadComplete(this.context, fileName)) {
					timer.cancel();
					return true;
				}
				
				// A partial file is resumed: its length becomes the range start and the first byte
				// count.
				startPos = file.length();
			}
			
			timer.schedule(new TimerTask() {
				int tickCount = 1;
				@Override
				public void run() {
					// Estimated curve, not real bytes: tick 1 gives 0%, tick 70 gives
					// floor(50.3)=50%, and tick 461 first reaches 99%, which cancels the task.
					progress = Math.floor((1 - Math.exp(-0.01*tickCount))*100);
					updateNotification("已经下载"+String.valueOf(Math.floor((1 - Math.exp(-0.01*tickCount))*100)).split("[.]")[0]+"%",appname);
					
					if (Math.floor((1 - Math.exp(-0.01*tickCount))*100) >=99) {
						this.cancel();
					}
					tickCount++;
					// Even after cancelling at 99% the rest of run still executes once; a stopped
					// download also removes the notification here.
					if (!downloading) {		// 下载已停止
						this.cancel();
						progress = 0;
						notificationManager.cancel(notificationId);
						return;
					} else {
						return;
					}
				}
			}, 1000, 1000);
			
			int totalLength = 0;
			int rspLength = 0;
			InputStream inStream = null;
			try {
				HttpURLConnection conn = openConnection(startPos);
				rspLength = conn.getContentLength();
				// totalLength counts the whole file, e.g. 1000 bytes on disk plus a 3000-byte
				// response gives 4000.
				totalLength = (int) startPos + conn.getContentLength();
				inStream = conn.getInputStream();
			} catch (IOException ex) {
				Log.e("network", "try again to connect");
				HttpURLConnection conn = openConnection(startPos);
				totalLength = (int) startPos + conn.getContentLength();
				inStream = conn.getInputStream();
			}
			
			if (rspLength == -1) {
				Log.e("network", "try again to connect");
				inStream.close();
				HttpURLConnection conn = openConnection(startPos);
				totalLength = (int) startPos + conn.getContentLength();
				inStream = conn.getInputStream();
			}
			
			// Connecting may take a while, so a stop requested meanwhile is checked before any
			// file is opened.
			if (!downloading) {
				progress = 0;
				timer.cancel();
				notificationManager.cancel(notificationId);
				return false;
			}
			
			int downloadLength = (int) startPos;
			// With 1000 of 4000 bytes already on disk this starts at 25.
			int oldProgress = (int) (downloadLength * 100f / totalLength);
			// Append mode keeps the partial bytes that the Range request skipped.
			FileOutputStream fileOutputStream = new FileOutputStream(file, true);
			byte[] buffer = new byte[4096];
			int readLength = 0;
			
			lastActiveTime = System.currentTimeMillis();
			
			long lastTime = System.currentTimeMillis();				// 更新上一次下载的时间
			try {
				// The loop ends on end of stream or as soon as downloading is cleared.
				while ((downloading && ((readLength = inStream.read(buffer)) > 0))) {
					lastActiveTime = System.currentTimeMillis();	// 更新上一次下载的时间
					fileOutputStream.write(buffer, 0, readLength);
					downloadLength += readLength;
					int newProgress = (int) (downloadLength * 100f / totalLength);
					long now = lastActiveTime;
					// Real progress is pushed at most every 500 ms; the first update also cancels
					// the estimating timer.
					if (now - lastTime > 500) {
						lastTime = now;
						// After the first real update progress is 0, so any positive percentage
						// counts as new.
						if (newProgress > progress) {
							oldProgress = newProgress;
							progress = 0;					// 下载进度每次间隔500毫秒才更新
							timer.cancel();
							updateNotification(String.format("已经下载%d%%", oldProgress),appname);
						}
					}
				}
				
				if (!downloading) {
					progress = 0;
					timer.cancel();
					notificationManager.cancel(notificationId);
					return false;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				throw e1;
			} finally {
				// Runs on success, stop and error alike, so streams are closed and the timer and
				// flags are reset in every case.
				inStream.close();
				fileOutputStream.close();
				downloading = false;
				progress = 0;
				timer.cancel();
			}
			
			Thread.sleep(200L);
			// Only a fully read stream reaches here and turns the notification into an install
			// prompt.
			showInstallNotification(this.notification, file);
			recordPackageId(file);
			return true;
		} catch (Exception e1) {
			progress = 0;
			timer.cancel();
			
			// Each branch adds the failure kind to the notification text; the more specific
			// FileNotFoundException is tested before IOException.
			String str = "下载中断";
			if ((e1 instanceof MalformedURLException))
				str = str + ":URL错误";
			else if ((e1 instanceof FileNotFoundException))
				str = str + ":文件错误";
			else if ((e1 instanceof IOException))
				str = str + ":打开连接错误";
			else if ((e1 instanceof InterruptedException))
				str = str + ":中断错误";
			else if ((e1 instanceof ProtocolException))
				str = str + ":协议错误";
			
			notification.contentView.setTextViewText(getResourceId(context, "com.android.internal.R$id",
					"text"), str);
			Intent intent = new Intent(context, DianleOfferActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("currentPageUrl", getCurrentPageUrl());
			intent.putExtras(bundle);
			notification.contentIntent = PendingIntent.getActivity(context, requestCode++, intent, 0);
			notificationManager.notify(notificationId, notification);
		}
		
		return false;
	}

	static int getResourceId(Context context, String className, String field) {
		try {
			// The field is static, so the argument passed to get is ignored; any failure, such as
			// a missing class or field, returns 0.
			Class resourceClass = Class.forName(className);
			Field resourceField = resourceClass.getField(field);
			return Integer.parseInt(resourceField.get(resourceField.getName())
					.toString());
		} catch (Exception e) {
		}
		return 0;
	}

	private void recordPackageId(File file) {
		// The file is parsed as a package archive; if it cannot be parsed nothing is recorded.
		HashMap<String, String> map = getApkInfo(context, file.getAbsolutePath());
		if (map == null) return;
		String packageName = map.get("packageName");
		getPackageIdMap().put(packageName, notificationId);
	}

	private void showInstallNotification(Notification notification, File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// Tapping opens the archive with the system handler for package files.
		this.notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		this.notification.contentView.setTextViewText(getResourceId(context, "com.android.internal.R$id",
				"text"), "点击安装");

		
		// Auto-cancel dismisses the notification once the install prompt is tapped.
		this.notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.icon = android.R.drawable.stat_sys_download_done;
		notificationManager.notify(notificationId, this.notification);
	}

	static HashMap<String, String> getApkInfo(Context context, String path) {
		HashMap<String, String> apkInfo = new HashMap<String, String>();
		PackageManager packageManager = context.getPackageManager();
		// Reads package data from the archive file without installing it; null info means the file
		// is not a readable package.
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
				path, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			apkInfo.put("packageName", packageInfo.applicationInfo.packageName);
			apkInfo.put("versionName", packageInfo.versionName);
			apkInfo.put("versionCode", packageInfo.versionCode + "");
			return apkInfo;
		}
		return null;
	}
	
	/**
	 * The getter is synchronized, but callers that put into the returned map do so outside that
	 * lock.
	 */
	public static synchronized HashMap<String, Integer> getPackageIdMap() {
		return packageIdMap;
	}

	public void setCurrentPageUrl(String currentPageUrl) {
		this.currentPageUrl = currentPageUrl;
	}

	public String getCurrentPageUrl() {
		return currentPageUrl;
	}
}
