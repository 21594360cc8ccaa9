/*
 * Sends a form request and returns the response body as text. Keys and values are URL-encoded in
 * UTF-8 into a query string, which is appended to the URL for GET or written as the request body
 * for POST. Any status other than 200, or any exception, gives null, and the connection is
 * disconnected whenever one was opened.
 */
package com.dorvanor.tang.set;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {

	private static final int TIMEOUT = 15000;

	/** mode 0: GET 查询串, 1: POST 表单; 返回响应内容, 失败返回 null */
	public String getJson(String url, String[] keys, String[] values, int mode) {
		HttpURLConnection conn = null;
		try {
			StringBuilder params = new StringBuilder();
			// keys may be null, which sends no parameters; values must be at least as long as
			// keys. Keys {"a","b"} with values {"1","x y"} give "a=1&b=x+y".
			for (int i = 0; keys != null && i < keys.length; i++) {
				if (i > 0) {
					params.append('&');
				}
				params.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
			}
			String target = url;
			// A URL that already contains '?' gets '&' instead. Any mode other than 0 and 1 sends
			// a GET without the parameters.
			if (mode == 0 && params.length() > 0) {
				target = url + (url.indexOf('?') < 0 ? "?" : "&") + params;
			}
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			if (mode == 1) {
				byte[] body = params.toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length mode sends the exact byte count as Content-Length and streams the
				// body without buffering it.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			} else {
				conn.setRequestMethod("GET");
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			byte[] data = Misc.getData(in, "UTF-8");
			in.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
