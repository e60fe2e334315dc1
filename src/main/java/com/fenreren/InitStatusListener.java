/*
 * Callback with one method for a successful init and one for failure, which receives a
 * description.
 */
package com.fenreren;

public interface InitStatusListener {

	/**
	 * 成功时执行
	 */
	public void initStatusSuccessed();
	/**
	 * 失败时执行
	 */
	public void initStatusFailed(String errorDescription);
}
