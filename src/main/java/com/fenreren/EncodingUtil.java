/*
 * Wraps android.util.Base64 so callers get padded text with no line breaks.
 */
package com.fenreren;

import android.util.Base64;

/**
 * 编码工具类
 */
final class EncodingUtil {

	/**
	 * Base64编码，不换行
	 */
	static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
