/*
 * Tests AdView against the server field. showBanner puts an AdView for ad 1 into a fresh activity
 * with margins 10, 20, 30 and 40 and idles the main looper; the tests then check layout, the
 * pressed look, tap handling and automatic download. Banner and button are found by fixed view
 * ids. Started services and activities come from Robolectric's shadow application, where each get
 * call takes the next one from a queue.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AdViewTest extends ServerTestBase {

	AdView adView;

	AdView showBanner(boolean isBannerdownload) {
		DianleData data = new DianleData();
		data.ad_id = "1";
		data.name = "tiny";
		data.banner = server.getAddress() + "banner?ad_id=1";
		data.isBannerdownload = isBannerdownload;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new AdView(activity);
		adView.setViewMargin(new int[] { 10, 20, 30, 40 });
		activity.setContentView(adView.setViewData(data, new BannerLoader()));
		// Runs the work posted during setContentView; the image arrives later from BannerLoader's
		// thread, so the tests still await it.
		shadowOf(Looper.getMainLooper()).idle();
		return adView;
	}

	ImageView banner() {
		return (ImageView) adView.findViewById(4685262);
	}

	View downloadButton() {
		return ((RelativeLayout) adView.findViewById(4685263)).getChildAt(0);
	}

	static Intent nextStartedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void bannerShowsWithMarginsAndADownloadButton() throws Exception {
		showBanner(false);
		await(() -> banner().getDrawable() != null);
		// The served banner is 320 px wide, so this width shows the downloaded image was decoded
		// and set.
		assertEquals(320, ((BitmapDrawable) banner().getDrawable()).getBitmap().getWidth());
		RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) banner().getLayoutParams();
		float density = host.getResources().getDisplayMetrics().density;
		// Each margin goes through the same dip-to-pixel rounding; for example, at density 1.0, 10
		// dip gives 10 px. The bottom margin carries 10 extra pixels on top of its converted 40
		// dip.
		assertEquals((int) (10 * density + 0.5f), margins.topMargin);
		assertEquals((int) (20 * density + 0.5f), margins.leftMargin);
		assertEquals((int) (30 * density + 0.5f), margins.rightMargin);
		assertEquals((int) (40 * density + 0.5f) + 10, margins.bottomMargin);
		TextView word = (TextView) ((RelativeLayout) adView.findViewById(4685263)).getChildAt(1);
		assertEquals("下载", word.getText().toString());
		// Idles again so layout has placed the button before its top is compared with the banner's
		// bottom.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adView.findViewById(4685263).getTop() >= banner().getBottom());
	}

	@Test
	public void pressedButtonLooksDifferent() {
		showBanner(false);
		Drawable background = downloadButton().getBackground();
		Bitmap normal = ((BitmapDrawable) background.getCurrent()).getBitmap();
		// Setting the pressed and enabled states makes the background choose its drawable for
		// those states; one differing pixel shows the pressed look is distinct.
		background.setState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled });
		Bitmap pressed = ((BitmapDrawable) background.getCurrent()).getBitmap();
		assertNotEquals(normal.getPixel(1, 1), pressed.getPixel(1, 1));
	}

	@Test
	public void bannerTapOpensTheOfferWallAndButtonTapDownloads() {
		showBanner(false);
		banner().performClick();
		assertEquals(DianleOfferActivity.class.getName(),
				OfferWallTest.nextStartedActivity().getComponent().getClassName());

		downloadButton().performClick();
		Intent download = nextStartedService();
		assertEquals(DianleOfferHelpService.class.getName(), download.getComponent().getClassName());
		// The URL has to be downloadUrl, then the ad id, then the common parameters starting with
		// device_id.
		assertTrue(download.getStringExtra("url").startsWith(AppConfig.downloadUrl + "ad_id=1&device_id="));
		assertEquals("tiny", download.getStringExtra("title"));
	}

	/** Draws the window as a frame does; Robolectric lays views out but draws none. */
	void drawWindow() {
		View window = adView.getRootView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void autoDownloadStartsOnceOnTheFirstDraw() {
		showBanner(true);
		// Nothing is started before a frame has been drawn.
		assertNull(nextStartedService());
		drawWindow();
		assertTrue(nextStartedService().getStringExtra("url").startsWith(AppConfig.downloadUrl + "ad_id=1&"));
		drawWindow();
		// A second draw starts no second download.
		assertNull(nextStartedService());
	}
}
