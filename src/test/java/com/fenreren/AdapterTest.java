/*
 * Tests the adapter that connects the offer aggregator to this SDK. Before each test, the
 * adapter's private static isInit flag is reset by reflection, since it would otherwise carry over
 * from earlier tests in the same process. The tests check several things: the first adapter saves
 * its key as the app id; getPoints answers 0 at once and logs the balance later; later adapters
 * change nothing until clear is called; and a non-Activity context logs a failure so that the next
 * adapter tries again.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adsmogo.offers.adapters.DianleOfferAdapter;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AdapterTest extends ServerTestBase {

	@Before
	public void noAdapterSetUpYet() throws Exception {
		Field isInit = DianleOfferAdapter.class.getDeclaredField("isInit");
		isInit.setAccessible(true);
		// The field is static, so null stands in for the instance.
		isInit.set(null, false);
	}

	static Offer offer(String key) {
		Offer offer = new Offer();
		offer.key = key;
		offer.type = 3;
		return offer;
	}

	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MogoOffersUtil.ADSMOGO)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void adapterSetsUpHandsOnPointsAndShowsTheOfferWall() throws Exception {
		DianleOfferAdapter adapter = new DianleOfferAdapter(host, offer("app2"));
		assertEquals("app2", AppConfig.getAppId(host));

		Recorder given = new Recorder();
		Dianle.giveMoney(4, given);
		given.await();
		// getPoints returns 0 at once; the balance of 4 given just before appears only later in
		// the log.
		assertEquals(0, adapter.getPoints(host, 3));
		await(() -> logged("pointChange DianleOfferAdapter type=3 points=4"));

		adapter.showOffer(host);
		assertEquals(DianleOfferActivity.class.getName(),
				OfferWallTest.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterAdaptersSetUpAgainOnlyAfterClear() {
		DianleOfferAdapter first = new DianleOfferAdapter(host, offer("app2"));
		new DianleOfferAdapter(host, offer("app3"));
		assertEquals("app2", AppConfig.getAppId(host));
		first.clear();
		new DianleOfferAdapter(host, offer("app4"));
		assertEquals("app4", AppConfig.getAppId(host));
	}

	@Test
	public void nonActivityContextIsLoggedAndTheNextAdapterTriesAgain() {
		new DianleOfferAdapter(RuntimeEnvironment.getApplication(), offer("app5"));
		assertTrue(logged("失败："));
		// The stored id is still app1, so the failed set-up saved nothing.
		assertEquals("app1", AppConfig.getAppId(host));
		new DianleOfferAdapter(host, offer("app6"));
		assertEquals("app6", AppConfig.getAppId(host));
	}
}
