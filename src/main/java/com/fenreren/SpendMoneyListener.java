package com.fenreren;

/**
 * 消耗积分的监听，结果在主线程回调
 */
public interface SpendMoneyListener {

	/**
	 * 成功时执行，参数为消耗后的积分总数
	 */
	public void spendMoneySuccess(long totalMoney);
	/**
	 * 失败时执行
	 */
	public void spendMoneyFailed(String failedDescription);
}
