/*
 * Checks Dianle.getOnlineParams against the server set up in ServerTestBase, whose table holds
 * only greeting=hello. The listener form must deliver on the main thread. A value once fetched
 * must still come back after the server stops. A key the table lacks yields the caller's default,
 * and a blank key is refused with IllegalArgumentException.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OnlineParamsTest extends ServerTestBase {

	@Test
	public void serverValueIsReturnedAndCached() throws Exception {
		Recorder recorder = new Recorder();
		Dianle.getOnlineParams("greeting", recorder, "default");
		assertEquals("hello", recorder.await());
		assertTrue(recorder.onMainThread);

		// With the server stopped, both lookups below can only return "hello" from what the first
		// fetch left behind.
		server.stop();
		assertEquals("hello", Dianle.getOnlineParams("greeting", "default"));
		Recorder down = new Recorder();
		Dianle.getOnlineParams("greeting", down, "default");
		assertEquals("hello", down.await());
	}

	@Test
	public void unknownKeyGivesTheDefault() throws Exception {
		// Neither "missing" nor "unknown" is in the server's table, so each call must return the
		// default it was passed.
		assertEquals("default", Dianle.getOnlineParams("missing", "default"));
		Recorder recorder = new Recorder();
		Dianle.getOnlineParams("unknown", recorder, "other");
		assertEquals("other", recorder.await());
	}

	@Test
	public void blankKeyThrowsAlsoAfterABalanceQuery() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> Dianle.getOnlineParams(" ", "default"));
		// A balance query is completed in between, so the blank-key check must also hold once
		// another SDK request has finished.
		Recorder balance = new Recorder();
		Dianle.getTotalMoney(balance);
		balance.await();
		assertThrows(IllegalArgumentException.class, () -> Dianle.getOnlineParams("", "default"));
		assertThrows(IllegalArgumentException.class, () -> Dianle.getOnlineParams("", new Recorder(), "default"));
	}
}
