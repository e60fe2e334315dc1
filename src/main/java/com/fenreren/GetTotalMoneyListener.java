package com.fenreren;

/**
 * 查询积分的监听，结果在主线程回调
 */
public interface GetTotalMoneyListener {

	/**
	 * 成功时执行
	 */
	public void getTotalMoneySuccessed(String currencyName, long totalMoney);
	/**
	 * 失败时执行
	 */
	public void getTotalMoneyFailed(String failedDescription);
}
