package com.fenreren;

/**
 * 设置积分总数的监听
 */
public interface SetTotalMoneyListener {

	/**
	 * 成功时执行，参数为设置后的积分总数
	 */
	public void setTotalMoneySuccessed(String currencyName, long totalMoney);
	/**
	 * 失败时执行
	 */
	public void setTotalMoneyFailed(String failedDescription);
}
