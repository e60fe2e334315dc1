// Stand-in for the ad aggregator's points hub: pointChange logs what an adapter hands it.
package com.adsmogo.offers;

import android.content.Context;

import com.adsmogo.offers.adapters.MogoOfferAdapter;
import com.adsmogo.offers.util.MogoOffersUtil;

import net.cavas.show.util.L;

public class MogoOffer {

	public static void pointChange(Context context, MogoOfferAdapter adapter, int type, int points) {
		L.i(MogoOffersUtil.ADSMOGO, "pointChange " + adapter.getClass().getSimpleName()
				+ " type=" + type + " points=" + points);
	}
}
