/*
 * Gives every SDK test a fresh server and a freshly set-up Dianle. The Before method starts the
 * server, clears the cached ApiClient and ConnectParams instances and initializes from a
 * Robolectric activity. The helpers then search the server's request log. Recorder collects one
 * listener result, while await pumps the main looper so that callbacks posted to it can run.
 */
package com.fenreren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import offerserver.OfferServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the offer-server stand-in on a free port, points AppConfig at it and sets the SDK up
 * from a host activity, as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	/**
	 * Replaced before every test; a test may stop it early to make SDK requests fail.
	 */
	OfferServer server;
	Activity host;

	@Before
	public void startServerAndSetUp() throws Exception {
		// Port 0 lets the OS pick a free port. The apk folder comes from the apks.dir system
		// property.
		server = new OfferServer(0, new File(System.getProperty("apks.dir")),
				Collections.singletonMap("greeting", "hello"));
		server.start();
		// The port can differ from test to test, so AppConfig is pointed at it again every time,
		// ahead of initDianleContext.
		AppConfig.setServer(server.getAddress());
		resetSingletons();
		Dianle.helpServiceClass = DianleOfferHelpService.class;
		Dianle.offerActivityClass = DianleOfferActivity.class;
		// setup() takes the activity through create, start and resume, as a launched one would be.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		Dianle.initDianleContext(host, "app1", "chan1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The singletons keep their first context for the life of the process. */
	static void resetSingletons() throws Exception {
		// Sets the static field named instance to null by reflection, so it depends on both
		// classes keeping that exact field name.
		for (Class<?> type : new Class<?>[] { ApiClient.class, ConnectParams.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * Balances on the server are filed under this id, so tests pass it to server.balance.
	 */
	String deviceId() {
		return ApiClient.getInstance(host).deviceId;
	}

	/**
	 * Matching on path plus "?" keeps a longer path with the same prefix from counting. Every
	 * logged request has the "?", since a request with no query is logged as "path?null".
	 */
	int requestCount(String path) {
		int count = 0;
		// The log is a synchronizedList that server threads add to, so it must be iterated under
		// its own lock.
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.startsWith(path + "?")) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Returns the last matching request, or null when there is none.
	 */
	String lastRequest(String path) {
		String last = null;
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.startsWith(path + "?")) {
					last = request;
				}
			}
		}
		return last;
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling the main looper runs whatever the SDK has posted to it. The sleep gives
			// worker threads time to finish their requests before the condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Records the one result a listener gets, and whether it came on the main thread. */
	static class Recorder implements GetTotalMoneyListener, SpendMoneyListener, GiveMoneyListener,
			SetTotalMoneyListener, GetOnlineParamsListener {
		/**
		 * Both fields are volatile because record may run on a thread other than the test thread
		 * that polls them.
		 */
		volatile String result;
		volatile boolean onMainThread;

		private void record(String value) {
			// Fails the test if any listener method fires a second time on the same Recorder.
			assertTrue("second result " + value + " after " + result, result == null);
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			result = value;
		}

		String await() throws InterruptedException {
			ServerTestBase.await(() -> result != null);
			return result;
		}

		public void getTotalMoneySuccessed(String currencyName, long totalMoney) { record(currencyName + ":" + totalMoney); }
		public void getTotalMoneyFailed(String failedDescription) { record("failed:" + failedDescription); }
		public void spendMoneySuccess(long totalMoney) { record("" + totalMoney); }
		public void spendMoneyFailed(String failedDescription) { record("failed:" + failedDescription); }
		public void giveMoneySuccess(long totalMoney) { record("" + totalMoney); }
		public void giveMoneyFailed(String failedDescription) { record("failed:" + failedDescription); }
		public void setTotalMoneySuccessed(String currencyName, long totalMoney) { record(currencyName + ":" + totalMoney); }
		public void setTotalMoneyFailed(String failedDescription) { record("failed:" + failedDescription); }
		public void onParamsReturn(String value) { record(value); }
	}
}
