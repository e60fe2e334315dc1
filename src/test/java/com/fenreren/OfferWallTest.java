/*
 * Tests how the offer wall opens and behaves. From an activity context, showOffers starts
 * DianleOfferActivity without FLAG_ACTIVITY_NEW_TASK; after set-up from a service, it adds the
 * flag. The activity loads the user center URL with app id, device id and user id. A download
 * inside the page goes to the help service along with the current page, and a currentPageUrl extra
 * loads that page instead. nextStartedActivity is also used by the other tests to read the last
 * activity started.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class OfferWallTest extends ServerTestBase {

	static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static ShadowWebView openOfferWall(Intent intent) throws Exception {
		WebView webView = Robolectric.buildActivity(DianleOfferActivity.class, intent).setup().get().webView;
		// openUserCenter loads the page later, so this waits until some URL has been loaded.
		await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		return shadowOf(webView);
	}

	@Test
	public void showOffersLoadsTheUserCenterAndHandsDownloadsToTheService() throws Exception {
		Dianle.setCurrentUserID("user1");
		Dianle.showOffers();
		Intent intent = nextStartedActivity();
		assertEquals(DianleOfferActivity.class.getName(), intent.getComponent().getClassName());
		// An activity context needs no new-task flag; compare setUpFromAServiceStartsANewTask.
		assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		ShadowWebView webView = openOfferWall(intent);
		String url = webView.getLastLoadedUrl();
		// device_id comes first, then app_id=app1, and publisher_user_id equals the device id and
		// is followed by snuid, the user id set above.
		assertTrue(url, url.startsWith(AppConfig.userCenterUrl + "device_id=")
				&& url.contains("&app_id=app1&") && url.contains("&publisher_user_id=" + deviceId() + "&snuid=user1"));

		String apk = AppConfig.downloadUrl + "ad_id=1";
		// The download listener is called directly with an APK URL and MIME type.
		webView.getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 0);
		Intent download = AdViewTest.nextStartedService();
		assertEquals(DianleOfferHelpService.class.getName(), download.getComponent().getClassName());
		assertEquals(apk, download.getStringExtra("url"));
		// The page passed on is the user center URL loaded above.
		assertEquals(url, download.getStringExtra("currentPageUrl"));
	}

	@Test
	public void userCenterLoadsOnTheMainThread() throws Exception {
		Thread[] loader = new Thread[1];
		// This override records which thread calls loadUrl and loads nothing.
		WebView webView = new WebView(host) {
			@Override
			public void loadUrl(String url) {
				loader[0] = Thread.currentThread();
			}
		};
		host.setContentView(webView);
		ApiClient.getInstance(host).openUserCenter(webView, host);
		await(() -> loader[0] != null);
		assertEquals(Looper.getMainLooper().getThread(), loader[0]);
	}

	@Test
	public void setUpFromAServiceStartsANewTask() {
		Service service = Robolectric.buildService(DianleOfferHelpService.class).create().get();
		// A service has no task of its own, so an activity started from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		Dianle.initDianleContext(service, "app1");
		Dianle.showOffers();
		assertTrue((nextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void currentPageUrlExtraLoadsThatPage() throws Exception {
		Intent intent = new Intent(host, DianleOfferActivity.class).putExtra("currentPageUrl", server.getAddress() + "page");
		assertEquals(server.getAddress() + "page", openOfferWall(intent).getLastLoadedUrl());
	}
}
