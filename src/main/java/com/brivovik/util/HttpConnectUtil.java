/*
 * Sends one form-encoded HTTP request and returns the trimmed UTF-8 response body. The last
 * connection is kept so that disconnect can close it, and the status code stays in mStatusCode for
 * callers to read after a failure.
 */
package com.brivovik.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpConnectUtil {

	private static final int TIMEOUT = 10000;

	/** 마지막 요청의 HTTP 응답 코드 (응답이 없으면 0) */
	public int mStatusCode = 0;

	private HttpURLConnection mConn = null;

	/**
	 * params를 form 형식으로 보내고 응답 본문을 반환한다.
	 * 
	 * @throws IOException 연결 실패 또는 HTTP 오류 응답 (mStatusCode에 코드가 남는다)
	 */
	public String request(URL url, String method, Map<String, Object> params) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			// Pairs are joined with & in map iteration order; a=1 and b="x y" give "a=1&b=x+y". A
			// null value is sent as an empty string.
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				Object value = entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
		}

		// Reset first, so a failure before any response leaves 0.
		mStatusCode = 0;
		mConn = (HttpURLConnection) url.openConnection();
		mConn.setConnectTimeout(TIMEOUT);
		mConn.setReadTimeout(TIMEOUT);
		mConn.setRequestMethod(method);

		// Only POST writes the encoded pairs; fixed-length mode sends Content-Length from the byte
		// count.
		if ("POST".equals(method)) {
			byte[] data = body.toString().getBytes("UTF-8");
			mConn.setDoOutput(true);
			mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			mConn.setFixedLengthStreamingMode(data.length);
			OutputStream os = mConn.getOutputStream();
			try {
				os.write(data);
			} finally {
				os.close();
			}
		}

		mStatusCode = mConn.getResponseCode();
		// 4xx and 5xx responses throw, and the code is kept for the caller.
		if (mStatusCode >= 400) {
			throw new IOException("HTTP " + mStatusCode);
		}

		InputStream is = mConn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8").trim();
		} finally {
			is.close();
		}
	}

	public void disconnect() {
		if (mConn != null) {
			mConn.disconnect();
			mConn = null;
		}
	}
}
