package com.fenreren;

/**
 * 服务器端配置项的监听，结果在主线程回调
 */
public interface GetOnlineParamsListener {

	/**
	 * 返回配置项的值
	 */
	public void onParamsReturn(String value);
}
