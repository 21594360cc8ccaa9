/*
 * Opens a GET connection to a URL and returns the response stream, waiting at most 15 seconds to
 * connect and 15 seconds between reads; the caller must close the stream.
 */
package com.dorvanor.tang.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtilsaa {

	/** GET 打开图片等的数据流 */
	public static InputStream getStreamFromURL(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		return conn.getInputStream();
	}
}
