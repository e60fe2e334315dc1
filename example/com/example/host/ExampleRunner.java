/*
 * Starts an OfferServer on port 8780 that serves APKs from target/apks. It then builds
 * ExampleActivity under Robolectric, clicks each button in order and prints the text shown.
 * Replies come back on background threads that post to the main looper, so every step goes through
 * waitFor, which idles the looper until a condition holds. The test then waits for the adapter's
 * pointChange log line and prints all adapter log lines. The server is stopped in finally, so a
 * failing step does not leave port 8780 bound.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.adsmogo.offers.util.MogoOffersUtil;

import java.io.File;
import java.util.HashMap;

import offerserver.OfferServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example under Robolectric against the offer-server stand-in on port 8780, presses each
 * button once and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void pressEachButton() throws Exception {
		OfferServer server = new OfferServer(8780, new File("target/apks"), new HashMap<String, String>());
		server.start();
		try {
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			ViewGroup screen = (ViewGroup) activity.result.getParent();
			// The banner ImageView is the third child of the view that setViewData returned, which
			// is child 0 of screen.
			ImageView banner = (ImageView) ((ViewGroup) screen.getChildAt(0)).getChildAt(2);
			waitFor(() -> banner.getDrawable() != null);
			System.out.println("banner: " + (banner.getDrawable() != null ? "shown" : "missing"));
			// Children 0 and 1 are the banner and the result TextView, so the buttons start at
			// index 2.
			for (int i = 2; i < screen.getChildCount(); i++) {
				Button button = (Button) screen.getChildAt(i);
				String before = activity.result.getText().toString();
				button.performClick();
				// Waits for the text to differ from before; if it never changes, waitFor gives up
				// after five seconds and the current text is printed anyway.
				waitFor(() -> !activity.result.getText().toString().equals(before));
				System.out.println(button.getText() + " -> " + activity.result.getText());
			}
			// getPoints reports the balance asynchronously, so the log is polled until a
			// pointChange line appears.
			waitFor(() -> ShadowLog.getLogsForTag(MogoOffersUtil.ADSMOGO).stream()
					.anyMatch(item -> item.msg.startsWith("pointChange")));
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MogoOffersUtil.ADSMOGO)) {
				System.out.println("adapter log: " + item.msg);
			}
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper until done holds, for five seconds at most. */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// The deadline is checked only between idles, and on timeout the method returns silently;
		// the 10 ms sleep gives background threads time to post their results.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
