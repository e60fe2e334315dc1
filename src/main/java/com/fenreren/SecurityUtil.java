/*
 * Groups the SDK's persistence and string helpers. Every read and write goes to one private
 * SharedPreferences file: readValue and getPreference return "" for a missing key, and saveValue
 * and savePreference both commit through setStringPreference. The class also hashes text to
 * lowercase hex MD5, Base64-encodes UTF-8 text and turns string maps into JSON and back. Per file
 * name, it remembers whether a download finished.
 */
package com.fenreren;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 本地存储、摘要与签名工具类
 */
final class SecurityUtil {

	private static final String PREFERENCES_NAME = "fenreren_preferences";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	static String getStringPreference(Context context, String key, String def) {
		return getPreferences(context).getString(key, def);
	}

	static void setStringPreference(Context context, String key, String value) {
		// commit writes synchronously, so the caller waits until the value has been written.
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * 读取保存的值，不存在时返回""
	 */
	static String readValue(Context context, String key) {
		return getStringPreference(context, key, "");
	}

	static void saveValue(Context context, String key, String value) {
		setStringPreference(context, key, value);
	}

	static String getPreference(Context context, String key) {
		return readValue(context, key);
	}

	static void savePreference(Context context, String key, String value) {
		setStringPreference(context, key, value);
	}

	/**
	 * 小写十六进制的MD5摘要
	 */
	static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0..255 stops negative bytes from sign-extending; for example, byte -1
				// prints as "ff", so the result is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Java requires every platform to support UTF-8 and MD5, so this branch catches only
			// unexpected failures.
			return "";
		}
	}

	/**
	 * 对参数签名，返回"&t=<毫秒>&auth=<摘要>"供调用方追加，与ApiClient.signUrl相同
	 */
	static String sign(String params) {
		return ApiClient.signUrl(params);
	}

	static String encode(String text) {
		try {
			return EncodingUtil.encode(text.getBytes("UTF-8"));
		} catch (Exception e) {
			return "";
		}
	}

	static String mapToString(HashMap<String, String> map) {
		return new JSONObject(map).toString();
	}

	static HashMap<String, String> stringToMap(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(text);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns non-string values into text, for example 5 into "5"; text that
				// cannot be parsed yields an empty map.
				map.put(key, json.getString(key));
			}
		} catch (Exception e) {
		}
		return map;
	}

	/**
	 * 文件是否已下载完成
	 */
	static boolean isDownloadComplete(Context context, String fileName) {
		// Only the exact text "true" counts; a missing key reads "" and gives false.
		return readValue(context, "download_complete_" + fileName).equals("true");
	}

	static void setDownloadComplete(Context context, String fileName) {
		saveValue(context, "download_complete_" + fileName, "true");
	}
}
