/*
 * A tap on the ad image opens the offer wall through Dianle.showOffers; the constructor keeps
 * neither argument.
 */
package com.fenreren;

import android.view.View;

/**
 * 点击广告图片，打开积分墙
 */
final class AdClickListener implements View.OnClickListener {

	AdClickListener(AdView adView, DianleData data) {
	}

	public void onClick(View view) {
		Dianle.showOffers();
	}
}
