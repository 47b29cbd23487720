/*
 * Performs one GET on the endpoint and parameter string joined as given, reads the whole body into
 * memory and decodes it as UTF-8. Any exception, including the one getInputStream throws on an
 * HTTP error status, is logged and turned into null, which callers read as a failed request.
 */
package com.sydedor.AdPublisher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP辅助类：向服务器发送GET请求
 */
public class HttpHelper {

	/**
	 * 请求 url + params，返回服务器的应答内容；失败时返回null
	 */
	public String sendRequest(String url, String params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url + params).openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			DebugLog.error("HttpHelper", "请求失败：" + url + " " + e);
			return null;
		} finally {
			if (connection != null) {
				// Runs on success and failure alike, releasing the connection.
				connection.disconnect();
			}
		}
	}
}
