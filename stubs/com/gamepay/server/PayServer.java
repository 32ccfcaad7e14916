/*
 * Stand-in for the pay server, which can't be had here: a small HTTP server on 127.0.0.1 at a free
 * port. start() points the JVM's http.proxyHost/http.proxyPort at it, so the hosts in the code stay
 * as written. It answers login, charge, refresh_token, unfinished and yyb from the request, with
 * access tokens and order ids of its own; orders stay unpaid until a test's own call marks them
 * paid, and a test can expire the tokens it issued.
 */
package com.gamepay.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayServer {
	/** Each request as "path {form fields}". */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final HttpServer server;
	private final Map<String, String> liveTokens = new HashMap<String, String>();
	private final Map<String, String> expiredTokens = new HashMap<String, String>();
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> orderOwners = new HashMap<String, String>();
	private final Set<String> paidOrders = new HashSet<String>();
	private final Set<String> providedOrders = new HashSet<String>();
	private int issued = 0;

	private PayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public static PayServer start() throws IOException {
		PayServer payServer = new PayServer();
		payServer.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(payServer.server.getAddress().getPort()));
		return payServer;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public synchronized void markPaid(String orderId) {
		paidOrders.add(orderId);
	}

	public synchronized void expireTokens() {
		expiredTokens.putAll(liveTokens);
		liveTokens.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		InputStream body = exchange.getRequestBody();
		for (String field : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		requests.add(path + " " + form);
		String answer;
		try {
			synchronized (this) {
				answer = answer(path.substring(path.lastIndexOf('/') + 1), form, exchange.getRequestHeaders().getFirst("Host"));
			}
		} catch (JSONException e) {
			answer = null;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	private String answer(String call, Map<String, String> form, String host) throws JSONException {
		JSONObject ok = new JSONObject().put("error_code", "");
		String token = form.get("access_token");
		String uid = liveTokens.get(token);
		if (call.equals("login")) {
			String user = form.get("uid");
			if (isEmpty(user) || isEmpty(form.get("token"))) {
				return error("login_refused");
			}
			return ok.put("access_token", issueToken(user)).put("client_id", "client-" + user)
					.put("pay_url", "http://" + host + "/pay/").put("pay_callback", "http://" + host + "/pay/notify")
					.put("ext_data", "").toString();
		}
		if (call.equals("refresh_token")) {
			String owner = uid != null ? uid : expiredTokens.get(token);
			if (owner == null || !("client-" + owner).equals(form.get("client_id"))) {
				return error("refresh_refused");
			}
			liveTokens.remove(token);
			expiredTokens.remove(token);
			return ok.put("access_token", issueToken(owner)).toString();
		}
		if (uid == null) {
			return error("token_invalid");
		}
		if (call.equals("charge")) {
			String orderId = "order-" + (++issued);
			orders.put(orderId, new JSONObject().put("orderid", orderId).put("category", form.get("category"))
					.put("item", form.get("item")).put("amount", form.get("amount"))
					.put("server_id", form.get("server_id")).put("character_id", form.get("character_id")));
			orderOwners.put(orderId, uid);
			return ok.put("f_orderid", orderId).toString();
		}
		if (call.equals("unfinished")) {
			String wanted = form.get("orderid");
			JSONArray unfinished = new JSONArray();
			for (String orderId : orders.keySet()) {
				if (uid.equals(orderOwners.get(orderId)) && paidOrders.contains(orderId)
						&& ("all".equals(wanted) || orderId.equals(wanted)) && providedOrders.add(orderId)) {
					unfinished.put(orders.get(orderId));
				}
			}
			return unfinished.toString();
		}
		if (call.equals("yyb")) {
			String orderId = form.get("orderid");
			return uid.equals(orderOwners.get(orderId)) && paidOrders.contains(orderId) ? ok.toString() : error("not_paid");
		}
		return null;
	}

	private String issueToken(String uid) {
		String token = "token-" + (++issued);
		liveTokens.put(token, uid);
		return token;
	}

	private static String error(String code) throws JSONException {
		return new JSONObject().put("error_code", code).toString();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
