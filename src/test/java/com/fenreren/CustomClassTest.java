/*
 * Tests that a host can replace the offer activity and the help service with its own subclasses,
 * named by class name. A valid name changes Dianle.offerActivityClass or helpServiceClass, and
 * showOffers then starts the subclass. A blank or unknown name throws IllegalArgumentException and
 * leaves both defaults in place.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CustomClassTest extends ServerTestBase {

	/**
	 * getName gives the binary name with "$" for these nested classes, which is the form passed to
	 * the setters.
	 */
	public static class HostOfferActivity extends DianleOfferActivity {
	}

	public static class HostHelpService extends DianleOfferHelpService {
	}

	@Test
	public void customClassesAreUsedForOffersAndDownloads() throws Exception {
		Dianle.setCustomActivity(HostOfferActivity.class.getName());
		Dianle.setCustomService(HostHelpService.class.getName());
		Dianle.showOffers();
		assertEquals(HostOfferActivity.class.getName(), OfferWallTest.nextStartedActivity().getComponent().getClassName());
		assertEquals(HostOfferActivity.class, Dianle.offerActivityClass);
		assertEquals(HostHelpService.class, Dianle.helpServiceClass);
	}

	@Test
	public void blankOrUnknownNameThrowsAndKeepsTheClass() {
		assertThrows(IllegalArgumentException.class, () -> Dianle.setCustomActivity(""));
		assertThrows(IllegalArgumentException.class, () -> Dianle.setCustomService("com.example.Missing"));
		// Both fields still hold the defaults, so a rejected name changes neither.
		assertEquals(DianleOfferActivity.class, Dianle.offerActivityClass);
		assertEquals(DianleOfferHelpService.class, Dianle.helpServiceClass);
	}
}
