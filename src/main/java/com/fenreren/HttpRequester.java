/*
 * Performs blocking HTTP GETs and form POSTs with HttpURLConnection and returns the body as UTF-8
 * text. It returns null for any status other than 200 and for any exception. Every entry point
 * goes through send, and the address is always url + params joined as given, so callers must build
 * and encode the query themselves. On Android these calls have to run off the main thread, because
 * they block for up to the connect and read timeouts.
 */
package com.fenreren;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP请求工具类，任何失败都返回null
 */
final class HttpRequester {

	String request(String url, String params) {
		// Both timeouts are 10 seconds.
		return requestWithTimeout(url, params, 10000, 10000);
	}

	String requestWithTimeout(String url, String params, int connectTimeout, int readTimeout) {
		return send(url + params, null, connectTimeout, readTimeout);
	}

	/**
	 * 以表单方式POST body到url+params
	 */
	String post(String url, String params, String body) {
		return send(url + params, body, 10000, 10000);
	}

	private String send(String address, String body, int connectTimeout, int readTimeout) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			// A body turns the request into a POST; without one it stays the default GET.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status but 200, even another 2xx such as 204, returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int length;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((length = in.read(bytes)) > 0) {
				buffer.write(bytes, 0, length);
			}
			in.close();
			return buffer.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, so the connection is released even when null is returned.
				conn.disconnect();
			}
		}
	}

	/**
	 * ApiClient中的附加参数，每项为"&k=v"，没有时返回""
	 */
	static String getExtraParams(Context context) {
		// Each entry of ApiClient's extraParams becomes one pair, in the map's iteration order;
		// for example, {channel_id=7} gives "&channel_id=7". Keys and values are not encoded.
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> entry : ApiClient.getInstance(context).extraParams.entrySet()) {
			params.append("&").append(entry.getKey()).append("=").append(entry.getValue());
		}
		return params.toString();
	}
}
