/*
 * Tests the help service's download path from start to finish against the server. External storage
 * is marked mounted so files land in download/ there. Each test starts the service with a URL,
 * waits on server requests or notifications, then checks the saved bytes, the notification text
 * and intent, and the /connect report. The cases are a full download with install notification and
 * report, a repeat start, resuming from half a file, a link the server cannot serve, and a
 * connection that drops mid-body.
 */
package com.fenreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadTest extends ServerTestBase {

	File saved;
	byte[] apk;

	@Before
	public void mountStorage() throws Exception {
		// The download saves under external storage, so it is marked mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saved = new File(Environment.getExternalStorageDirectory(), "download/1.apk");
		// Reference copy of the APK, read from the directory named by the apks.dir property.
		apk = Files.readAllBytes(new File(System.getProperty("apks.dir"), "1.apk").toPath());
	}

	void startDownload(String url) {
		Intent intent = new Intent(host, DianleOfferHelpService.class).putExtra("url", url)
				.putExtra("title", "tiny").putExtra("currentPageUrl", server.getAddress() + "usercenter?");
		Robolectric.buildService(DianleOfferHelpService.class, intent).create().startCommand(0, 1);
	}

	Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Returns the notification posted last, or null when none has been posted.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	String notificationText(Notification notification) {
		FrameLayout parent = new FrameLayout(host);
		// Inflates the notification's RemoteViews into a throwaway parent and reads the platform's
		// internal text view, whose id DownloadTask.getResourceId looks up by name.
		return ((TextView) notification.contentView.apply(host, parent)
				.findViewById(DownloadTask.getResourceId(host, "com.android.internal.R$id", "text"))).getText().toString();
	}

	@Test
	public void downloadSavesTheApkOffersInstallAndReportsIt() throws Exception {
		// The space in this user id shows up form-encoded as "bar+user" in the report.
		Dianle.setCurrentUserID("bar user");
		startDownload(AppConfig.downloadUrl + "ad_id=1");
		// Waits for the report, the last step of a successful download, before checking the file.
		await(() -> requestCount("/connect") == 1);
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		Notification notification = lastNotification();
		assertEquals("点击安装", notificationText(notification));
		Intent install = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		String report = lastRequest("/connect");
		assertTrue(report, report.contains("&package_name=com.example.tinyapp&") && report.contains("&ad_id=1&")
				&& report.contains("&snuid=bar+user&") && report.contains("&auth="));

		// For the same ad a second time, /download stays at 1 request while /connect rises to 2:
		// the finished file is not fetched again but is reported again.
		startDownload(AppConfig.downloadUrl + "ad_id=1");
		await(() -> requestCount("/connect") == 2);
		assertEquals(1, requestCount("/download"));
	}

	@Test
	public void partialFileResumes() throws Exception {
		saved.getParentFile().mkdirs();
		try (FileOutputStream partial = new FileOutputStream(saved)) {
			// Leaves the first half of the APK on disk; the file must still end up equal to the
			// full APK.
			partial.write(Arrays.copyOf(apk, apk.length / 2));
		}
		startDownload(AppConfig.downloadUrl + "ad_id=1");
		await(() -> requestCount("/connect") == 1);
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void brokenLinkEndsInTheInterruptedNotification() throws Exception {
		// The server has no APK for this ad id, so the service has to end in the notification
		// whose text starts with 下载中断 and report nothing.
		startDownload(AppConfig.downloadUrl + "ad_id=99");
		await(() -> lastNotification() != null && notificationText(lastNotification()).startsWith("下载中断"));
		Intent reopen = shadowOf(lastNotification().contentIntent).getSavedIntent();
		// Tapping that notification reopens the page where the download began.
		assertEquals(server.getAddress() + "usercenter?", reopen.getStringExtra("currentPageUrl"));
		assertEquals(0, requestCount("/connect"));
	}

	@Test
	public void droppedConnectionEndsInTheInterruptedNotification() throws Exception {
		// A local server for one connection at a time: it announces the full length, sends only
		// half, waits, then closes with linger 0, which resets the socket.
		ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!dropping.isClosed()) {
				try (Socket socket = dropping.accept()) {
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\n\r\n").getBytes());
					out.write(apk, 0, apk.length / 2);
					out.flush();
					Thread.sleep(300);
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}
		}).start();
		startDownload("http://127.0.0.1:" + dropping.getLocalPort() + "/download?ad_id=1");
		// Waits for either outcome, so a download wrongly shown as complete fails the assertion
		// below instead of timing out.
		await(() -> lastNotification() != null && (notificationText(lastNotification()).startsWith("下载中断")
				|| notificationText(lastNotification()).equals("点击安装")));
		assertTrue(notificationText(lastNotification()).startsWith("下载中断"));
		// Closing the server socket also ends the accept loop.
		dropping.close();
	}
}
