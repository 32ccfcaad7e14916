/*
 * Sends form-encoded POSTs and hands each outcome to a FuncellResponseCallback. getInstance lazily
 * builds one shared instance and does not keep its context argument. post encodes the fields,
 * opens the connection and reads a 2xx body through read. It then posts one of the two callback
 * methods to the main-looper handler.
 */
package com.lanberix.funcell.common.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form POSTs to the pay server. Each request runs on its own thread; its answer comes back on the
 * main thread.
 */
public class HttpUtils {
	private static HttpUtils sInstance = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface FuncellResponseCallback {
		void onResponse(String response);

		void onErrorResponse(String errMsg);
	}

	/**
	 * synchronized so that two threads calling it for the first time at once still create only one
	 * instance.
	 */
	public static synchronized HttpUtils getInstance(Context context) {
		if(sInstance==null){
			sInstance = new HttpUtils();
		}
		return sInstance;
	}

	/**
	 * Posts params as UTF-8 form fields; a field whose value is null is left out. The body of a 2xx
	 * answer goes to onResponse, any other status or I/O error to onErrorResponse.
	 */
	public void post(final String tag, final String url, final Map<String, String> params,
			final FuncellResponseCallback cb) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String body = null;
				String error = null;
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> field : params.entrySet()) {
						if(field.getValue()!=null){
							// The "&" goes only before the second and later fields. For example,
							// {a=1, b=null, c="x y"} gives "a=1&c=x+y" because the null field is
							// skipped and URLEncoder turns the space into "+". Field order follows
							// the map's iteration order.
							form.append(form.length() == 0 ? "" : "&")
									.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
									.append(URLEncoder.encode(field.getValue(), "UTF-8"));
						}
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					int status = conn.getResponseCode();
					// Integer division accepts every status from 200 to 299. A 404 becomes the
					// error text "HTTP 404".
					if (status / 100 == 2) {
						body = read(conn.getInputStream());
					} else {
						error = "HTTP " + status;
					}
					conn.disconnect();
				} catch (IOException e) {
					error = e.toString();
				}
				Log.i("HttpUtils", tag + " " + url + " -> " + (error == null ? body : error));
				// The values are copied into final locals so the main-thread Runnable can capture
				// them.
				final String response = body;
				final String errMsg = error;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// An error takes precedence. A 2xx answer with an empty body reaches
						// onResponse as "".
						if(errMsg!=null){
							cb.onErrorResponse(errMsg);
						}else{
							cb.onResponse(response);
						}
					}
				});
			}
		}, "HttpUtils-" + tag).start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns -1. The bytes are decoded as UTF-8 only at the end, so a
		// multibyte character split across two buffers still decodes correctly.
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
