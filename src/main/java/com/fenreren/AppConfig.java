/*
 * Holds the SDK's endpoints and request settings as static fields. The static initializer fills
 * the endpoints once through setServer. The app id and channel id are stored in SharedPreferences
 * through SecurityUtil, and callers append query parameters straight after each endpoint's
 * trailing "?".
 */
package com.fenreren;

import android.content.Context;

/**
 * 应用配置：app id、渠道号、签名盐值和服务器地址
 */
final class AppConfig {

	// 渠道号的请求参数名
	static final String extraParamKey = "channel_id";
	// 清单文件meta-data中的渠道号键名，先查主键名，再查备用键名
	static final String channelMetaKey = "FENRENREN_CHANNEL";
	static final String altChannelMetaKey = "CHANNEL";

	// 签名盐值，ApiClient初始化时会在saltPrefix后追加内容
	static String saltPrefix = "fenreren";
	static final String saltKey = "offer";
	static final String saltSuffix = "wall";

	/**
	 * These fields are assigned only by setServer, which the static block calls on first use of
	 * the class.
	 */
	static String userCenterUrl;
	static String totalMoneyUrl;
	static String spendMoneyUrl;
	static String giveMoneyUrl;
	static String onlineParamsUrl;
	static String metaDataUrl;
	static String downedAdIdsUrl;
	static String connectUrl;
	static String downloadUrl;

	static {
		// 默认指向本机的服务端替身，可用系统属性fenreren.server改写
		setServer(System.getProperty("fenreren.server", "http://127.0.0.1:8780/"));
	}

	/**
	 * 设置服务器地址（以"/"结尾），各接口地址都以"?"结尾，调用方直接追加参数
	 */
	static void setServer(String server) {
		userCenterUrl = server + "usercenter?";
		totalMoneyUrl = server + "money/total?";
		spendMoneyUrl = server + "money/spend?";
		giveMoneyUrl = server + "money/give?";
		onlineParamsUrl = server + "params?";
		metaDataUrl = server + "metadata?";
		downedAdIdsUrl = server + "downedads?";
		connectUrl = server + "connect?";
		downloadUrl = server + "download?";
	}

	static void setAppId(Context context, String appId) {
		// Stored under "app_id"; getAppId returns "" until something is saved, because readValue
		// defaults to "".
		SecurityUtil.saveValue(context, "app_id", appId);
	}

	static String getAppId(Context context) {
		return SecurityUtil.readValue(context, "app_id");
	}

	static void setChannelId(Context context, String channelId) {
		SecurityUtil.saveValue(context, "channel_id", channelId);
	}

	/**
	 * 返回保存的渠道号，随请求以extraParamKey发送
	 */
	static String getExtraParamValue(Context context) {
		return SecurityUtil.readValue(context, "channel_id");
	}
}
