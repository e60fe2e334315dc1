package com.fenreren;

/**
 * 查询广告账户的监听
 */
public interface GetADAcountListener {

	/**
	 * 成功时执行
	 */
	public void getADAcountSuccessed(String currencyName, long amount);
	/**
	 * 失败时执行
	 */
	public void getADAcountFailed(String failedDescription);
}
