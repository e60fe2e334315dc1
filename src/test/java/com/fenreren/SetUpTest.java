/*
 * Checks what Dianle.initDianleContext sets up. The app and channel ids must go out with requests,
 * and channel meta-data in the manifest must override the argument. A refused call must leave the
 * earlier setup alone, and the meta-data post to the server must happen only once.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;

public class SetUpTest extends ServerTestBase {

	@Test
	public void appIdAndChannelAreSentWithRequests() throws Exception {
		Dianle.getTotalMoney(new Recorder());
		// The listener's result is not needed here, only the request showing up in the server log.
		await(() -> requestCount("/money/total") == 1);
		String request = lastRequest("/money/total");
		assertTrue(request, request.contains("app_id=app1&"));
		assertTrue(request, request.contains("&channel_id=chan1&"));
	}

	@Test
	public void manifestChannelOverridesTheArgument() throws Exception {
		Bundle metaData = new Bundle();
		// A blank value under the primary key is passed over, so the alternate key's "alt1" wins
		// over "chan1". Once the primary key holds "meta1", that value wins instead.
		metaData.putString(AppConfig.channelMetaKey, " ");
		metaData.putString(AppConfig.altChannelMetaKey, "alt1");
		// Robolectric's package-manager shadow lets the test add meta-data after setup, and init
		// is run again so that it is read.
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
				.applicationInfo.metaData = metaData;
		Dianle.initDianleContext(host, "app1", "chan1");
		assertEquals("alt1", AppConfig.getExtraParamValue(host));

		metaData.putString(AppConfig.channelMetaKey, "meta1");
		// The two-argument form passes no channel, yet the manifest value still applies.
		Dianle.initDianleContext(host, "app1");
		assertEquals("meta1", AppConfig.getExtraParamValue(host));
	}

	@Test
	public void blankAppIdOrNullContextThrowsAndKeepsSetUp() {
		// Both calls throw without changing anything, so the app id, channel and context from
		// ServerTestBase's setup remain.
		assertThrows(IllegalArgumentException.class, () -> Dianle.initDianleContext(host, " ", "chan2"));
		assertThrows(IllegalArgumentException.class, () -> Dianle.initDianleContext((Activity) null, "app2"));
		assertEquals("app1", AppConfig.getAppId(host));
		assertEquals("chan1", AppConfig.getExtraParamValue(host));
		assertEquals(host, Dianle.appContext);
	}

	@Test
	public void metaDataIsPostedUntilTheServerAcceptsIt() throws Exception {
		// Waits until the SDK has stored ism as "true" after the first meta-data post.
		await(() -> SecurityUtil.readValue(host, "ism").equals("true"));
		assertEquals(1, requestCount("/metadata"));
		// The logged body follows the newline, so this checks that the body starts with a c=
		// field.
		assertTrue(lastRequest("/metadata").contains("\nc="));

		// Setting up again and making another request must not post the meta-data a second time.
		// The sleep leaves time for a late post to reach the log.
		Dianle.initDianleContext(host, "app1", "chan1");
		Dianle.getTotalMoney(new Recorder());
		await(() -> requestCount("/money/total") == 1);
		Thread.sleep(200);
		assertEquals(1, requestCount("/metadata"));
	}
}
