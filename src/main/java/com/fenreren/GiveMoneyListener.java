package com.fenreren;

/**
 * 赠送积分的监听，结果在主线程回调
 */
public interface GiveMoneyListener {

	/**
	 * 成功时执行，参数为赠送后的积分总数
	 */
	public void giveMoneySuccess(long totalMoney);
	/**
	 * 失败时执行
	 */
	public void giveMoneyFailed(String failedDescription);
}
