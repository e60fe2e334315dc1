/*
 * Describes the active network as text and passes string preferences through SecurityUtil. The
 * network methods return an empty string when the ACCESS_NETWORK_STATE permission is missing or no
 * network is active.
 */
package com.fenreren;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;

/**
 * 网络操作相关工具类
 * 
 */
final class NetworkUtils {
	/**
	 * 获取当前网络类型 <br>
	 * 需添加权限 <uses-permission
	 * android:name="android.permission.ACCESS_NETWORK_STATE" />
	 * 
	 * @return 网络类型名称（如 WIFI），获取失败时返回空字符串
	 */
	static String getActiveNetworkType(Context context) {
		// Checking the permission first avoids the exception the connectivity query would throw
		// without it.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con == null) {
			return "";
		}

		NetworkInfo info = con.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		return info.getTypeName();
	}

	public static String getNetworkInfo(Context context) {
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    // With no network or on Wi-Fi only the type name is returned, e.g. "WIFI".
	    if (networkInfo == null)
	      return getActiveNetworkType(context);
	    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
	      return getActiveNetworkType(context);
	    // Mobile networks add extra info, subtype name and number, e.g. "MOBILE,internet,LTE,13".
	    String str = getActiveNetworkType(context) + ","
	          + networkInfo.getExtraInfo() + ","
	          + networkInfo.getSubtypeName() + "," + networkInfo.getSubtype();
	    // Encoding turns the commas into %2C so the string can be placed in a URL query.
	    return URLEncoder.encode(str);
	}
	
	static String getStringPreference(Context context, String key, String def) {
		String value = SecurityUtil.getStringPreference(context, key, def);
		// When the stored value equals the default, the default is written back so it is stored
		// for later reads; a null result writes nothing.
		if (value != null && value.equals(def)) {
			SecurityUtil.setStringPreference(context, key, def);
		}
		return value;
	}

	static void setStringPreference(Context context, String key, String value) {
		SecurityUtil.setStringPreference(context, key, value);
	}

}
