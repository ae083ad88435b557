/*
 * Sends verification requests over HTTP on one background thread. submitServerRequest builds the
 * URL from ServerConfig and the request's optional query. It reports the URL and body to the
 * unit-test listener when one is set, then queues the post. The worker wraps whatever JSON came
 * back in an InAppResponse and calls the request's listener on that worker thread. getInstance
 * creates the single instance lazily.
 */
package com.evtetec.di.iap.network;

import android.content.Context;

import com.evtetec.di.Logger;
import com.evtetec.di.iap.receiptverify.Constants;
import com.evtetec.di.iap.receiptverify.InAppResponse;
import com.evtetec.di.iap.receiptverify.UnitTestListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Posts verification requests to the server one at a time, off the main thread, and hands each
 * reply to the request's listener. One queue serves the whole process.
 */
public class NetworkRequestQueue {

	private static final String TAG = "NetworkRequestQueue";
	private static NetworkRequestQueue instance = null;

	/**
	 * One worker thread, so requests go out strictly in the order they were submitted, and a slow
	 * server delays each later request.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private UnitTestListener unitTestListener = null;

	/**
	 * Synchronized, so two concurrent first calls still create only one queue.
	 */
	public static synchronized NetworkRequestQueue getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkRequestQueue();
		}
		return instance;
	}

	public void setUnitTestListner(UnitTestListener listener) {
		this.unitTestListener = listener;
	}

	public void submitServerRequest(final ServerRequest request, final NetworkRequestFinishedListener listener, Environment environment) {
		// For example, host + "/verify/game-42" + "?fields=productId,timestamp,isTrial", as the
		// tests expect.
		final String url = ServerConfig.getVerifyUrl(environment) + request.getOptionalResponseQueries();
		Logger.d(TAG, "posting to " + url + ": " + request.printMe());
		// Runs on the caller's thread before the post is queued, so a test sees the URL and the
		// body as soon as submitServerRequest returns.
		if (unitTestListener != null) {
			unitTestListener.utPostNetworkUrl(url);
			unitTestListener.utPostJSONRequest(request.getPostJSONObject());
		}
		executor.execute(new Runnable() {
			public void run() {
				// The listener is called on the worker thread, not on the thread that submitted
				// the request.
				listener.onNetworkResponse(new InAppResponse(post(url, request)));
			}
		});
	}

	/**
	 * The server's JSON reply, or an empty object when there is none.
	 */
	private JSONObject post(String url, ServerRequest request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			// The header is added only when a trace id was given; without one, the server receives
			// no such header.
			if (request.getTraceIDHeader() != null) {
				connection.setRequestProperty(Constants.TRACE_ID_HEADER, request.getTraceIDHeader());
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getPostJSONObject().toString().getBytes(StandardCharsets.UTF_8));
			}
			// Status codes of 400 and above are read from the error stream, so a JSON error body
			// from the server still reaches the listener.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			try (InputStream reply = in) {
				return new JSONObject(new String(reply.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// Every failure ends here, whether it is a connection or I/O error or a reply that is
			// not a JSON object (an empty body included). The listener still gets a response,
			// built over an empty object.
			Logger.e(TAG, "no JSON reply from " + url + ": " + e);
			return new JSONObject();
		}
	}
}
