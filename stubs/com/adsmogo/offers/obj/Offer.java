// Stand-in for the ad aggregator's offer settings: the key (the app id an adapter sets up with)
// and the offer type.
package com.adsmogo.offers.obj;

public class Offer {

	public String key;
	public int type;
}
