/*
 * Connects the Dianle offer wall to the MogoOfferAdapter contract. The constructor initializes the
 * SDK while the static isInit flag is false, showOffer opens the wall, and getPoints starts an
 * asynchronous balance query whose result goes to MogoOffer.pointChange. clear resets the flag so
 * the next adapter initializes again.
 */
package com.adsmogo.offers.adapters;

import android.app.Activity;
import android.content.Context;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;
import com.fenreren.Dianle;
import com.fenreren.GetTotalMoneyListener;

import net.cavas.show.util.L;

/**
 * 点乐积分墙
 *
 */

public class DianleOfferAdapter extends MogoOfferAdapter {

	public DianleOfferAdapter(Context context, Offer offer) {
		super(context, offer);
		// The flag is static, so only the first adapter built after class load or after clear()
		// calls initDianleContext; later instances reuse that setup.
		if(!isInit){
			try {
				String appID = offer.key;
				//初始化点乐积分墙
				Dianle.initDianleContext((Activity)context, appID);
				isInit = true;
				L.i(MogoOffersUtil.ADSMOGO, "初始化点乐积分墙成功");
			} catch (Exception e) {
				L.e(MogoOffersUtil.ADSMOGO, "初始化点乐积分墙失败："+e.getMessage());
			}
		}
	}

	@Override
	@Deprecated
	public void handle(Context context) {
		
	}

	@Override
	public long getPoints(Context context , int type) {
		try {
			Dianle.getTotalMoney(new GetTotalMoneyListener() {
				
				@Override
				public void getTotalMoneySuccessed(String name, long totalMoney) {
					try {
						//totalMoney 即当前用户积分数（总数）
						int points = (int) totalMoney;
						// The balance arrives on this listener rather than as the return value and
						// is passed to MogoOffer.pointChange with this adapter and its offer type.
						MogoOffer.pointChange(DianleOfferAdapter.this.context, DianleOfferAdapter.this,
								DianleOfferAdapter.this.offer.type, points);
					} catch (Exception e) {
						L.e(MogoOffersUtil.ADSMOGO, "获取点乐积分墙分数失败,"+e.getMessage());
					}
				}
				
				@Override
				public void getTotalMoneyFailed(String error) {
					L.e(MogoOffersUtil.ADSMOGO, "获取点乐积分墙分数失败,"+error);
				}
			});
			L.i(MogoOffersUtil.ADSMOGO, "获取点乐积分墙分数");
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "获取点乐积分墙分数失败,"+e.getMessage());
		}
		// Always 0, because the real total is only known later in the callback above.
		return 0;
	}

	@Deprecated
	@Override
	public void spendPoints(Context context, int points) {
		
	}

	@Deprecated
	@Override
	public void addPoints(Context context, int points) {

	}

	@Override
	public void showOffer(Context context) {
		try {
			Dianle.showOffers();
			L.i(MogoOffersUtil.ADSMOGO, "展示点乐积分墙");
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "展示点乐积分墙失败，"+e.getMessage());
		}
	}

	private static boolean isInit = false;
	
	@Override
	public void clear() {
		L.i(MogoOffersUtil.ADSMOGO, "释放点乐积分墙");
		// Clearing the static flag makes the next DianleOfferAdapter call initDianleContext again.
		isInit = false;
	}
}
