/*
 * Drives Dianle's give, spend, total and set-total calls against the server, which keeps one
 * balance per device_id. Each test checks the listener result and, where it matters, the server's
 * balance and the logged request strings.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PointsTest extends ServerTestBase {

	/**
	 * Gives number points and waits for the one result, which Recorder renders as the new total or
	 * as "failed:" and a reason.
	 */
	private String give(int number) throws Exception {
		Recorder recorder = new Recorder();
		Dianle.giveMoney(number, recorder);
		return recorder.await();
	}

	@Test
	public void balanceComesBackOnTheMainThread() throws Exception {
		give(5);
		Recorder recorder = new Recorder();
		Dianle.getTotalMoney(recorder);
		// The server names its currency 金币, and Recorder joins name and total with ":", so a
		// balance of 5 reads "金币:5".
		assertEquals("金币:5", recorder.await());
		assertTrue(recorder.onMainThread);
		// The server answers with display set to 1, and a successful balance query must leave the
		// preference is_show_money_key holding "true".
		assertEquals("true", SecurityUtil.getPreference(host, "is_show_money_key"));
	}

	@Test
	public void balanceFailsWithTheServerDown() throws Exception {
		server.stop();
		Recorder recorder = new Recorder();
		Dianle.getTotalMoney(recorder);
		assertTrue(recorder.await().startsWith("failed:"));
	}

	@Test
	public void giveRaisesTheServerBalanceWithTheUserId() throws Exception {
		Dianle.setCurrentUserID("user 1");
		assertEquals("7", give(7));
		assertEquals(7, server.balance(deviceId()));
		String request = lastRequest("/money/give");
		// The query is URL-encoded, so the space in "user 1" shows up as "+". The "&" on both
		// sides checks that snuid sits between other params.
		assertTrue(request, request.contains("&snuid=user+1&") && request.contains("&auth="));

		// A null id must not clear the earlier one: the next give still sends snuid=user+1.
		Dianle.setCurrentUserID(null);
		give(1);
		assertTrue(lastRequest("/money/give").contains("&snuid=user+1&"));
	}

	@Test
	public void spendLowersTheBalanceAndRefusesPastZero() throws Exception {
		give(10);
		Recorder spent = new Recorder();
		Dianle.spendMoney(4, spent);
		assertEquals("6", spent.await());
		assertTrue(spent.onMainThread);
		assertEquals(6, server.balance(deviceId()));
		assertTrue(lastRequest("/money/spend").contains("&auth="));

		// 7 is more than the balance of 6, so the server refuses the spend and the balance stays
		// at 6.
		Recorder refused = new Recorder();
		Dianle.spendMoney(7, refused);
		assertTrue(refused.await().startsWith("failed:"));
		assertEquals(6, server.balance(deviceId()));

		Recorder zero = new Recorder();
		Dianle.spendMoney(0, zero);
		// Zero is refused before any request and the failure is already delivered, so result is
		// read directly instead of through await.
		assertEquals("failed:the number can not <= 0", zero.result);
	}

	@Test
	public void setTotalGivesOrSpendsTheDifference() throws Exception {
		// From 30, setting 50 gives the difference of 20, and setting 20 spends 30. Setting 20
		// again changes nothing, so the log holds one spend and two gives: this 30 and that 20.
		give(30);
		Recorder up = new Recorder();
		Dianle.setTotalMoney(50, up);
		assertEquals("金币:50", up.await());

		Recorder down = new Recorder();
		Dianle.setTotalMoney(20, down);
		assertEquals("金币:20", down.await());
		assertEquals(20, server.balance(deviceId()));

		Recorder equal = new Recorder();
		Dianle.setTotalMoney(20, equal);
		assertEquals("金币:20", equal.await());
		assertEquals(1, requestCount("/money/spend"));
		assertEquals(2, requestCount("/money/give"));
	}
}
