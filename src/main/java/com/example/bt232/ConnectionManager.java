/*
 * Sends one form-encoded HTTP POST per call and returns the whole reply body as UTF-8 text. Each
 * call uses a fresh connection, which is disconnected whether the call returns or throws.
 */
package com.example.bt232;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionManager {

	/**
	 * POST a form body to the url and return the reply's text
	 */
	public String sendPost(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// For an HTTP error status getInputStream throws IOException, so only a successful
			// reply is read.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytes;
			while ((bytes = in.read(buffer)) != -1)
				reply.write(buffer, 0, bytes);
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
