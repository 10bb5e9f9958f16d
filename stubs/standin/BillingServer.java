package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not the real service: a small in-memory billing server with its prepaid-card
 * gateway, answering what the SDK reads of them. A run configures channels, points, merchants
 * and limits; it keeps what the SDK sends. It answers unpaid (card orders, proxy orders) unless
 * a test's own call sets paid. The SDK reaches it through the JVM's proxy setting, so the
 * SDK's host names stay as they are.
 */
public class BillingServer {

	/** Channel answers by channel id; a channel not here answers 404, as a disabled one. */
	public final Map<String, JSONObject> channels = new ConcurrentHashMap<>();
	/** Charges and escrow points by channel id. */
	public final Map<String, JSONArray> charges = new ConcurrentHashMap<>();
	public final Map<String, JSONArray> escrows = new ConcurrentHashMap<>();
	/** The card gateway's merchants: MerId to MerKey. */
	public final Map<String, String> merchants = new ConcurrentHashMap<>();
	public volatile JSONArray blacklist = new JSONArray();
	public volatile JSONArray offlineLimits = new JSONArray();
	/** When the points last changed, for the 304 answers. */
	private final Map<String, Long> modified = new ConcurrentHashMap<>();

	/** Billings by id, as created; updates and point results as received. */
	public final Map<Integer, JSONObject> billings = new ConcurrentHashMap<>();
	public final List<JSONObject> updates = new CopyOnWriteArrayList<>();
	public final List<JSONObject> results = new CopyOnWriteArrayList<>();
	/** While set, every request is answered 503, as by a server that is down. */
	public volatile boolean down;
	/** Every request, as "METHOD /path?query". */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	private final Map<String, String> paidCards = new ConcurrentHashMap<>();
	private final Map<String, String> submittedCards = new ConcurrentHashMap<>();
	private final Map<String, Integer> proxyOrders = new ConcurrentHashMap<>();
	private final Random random = new Random();
	private HttpServer server;

	/**
	 * Starts on a free loopback port and points the JVM's HTTP proxy at it.
	 */
	public BillingServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public void setChannel(String cid, JSONObject channel) {
		channels.put(cid, channel);
	}

	public void setCharges(String cid, JSONArray points) {
		charges.put(cid, points);
		modified.put("payments/" + cid, System.currentTimeMillis());
	}

	public void setEscrows(String cid, JSONArray points) {
		escrows.put(cid, points);
		modified.put("escrow/" + cid, System.currentTimeMillis());
	}

	public JSONObject lastBilling() {
		return billings.get(billings.size());
	}

	/** Sets a card order paid, leaving this balance on the card. */
	public void setCardPaid(String orderid, String balance) {
		paidCards.put(orderid, balance);
	}

	/** Sets a mobile proxy order paid with this amount. */
	public void setProxyPaid(String randomCode, int amount) {
		proxyOrders.put(randomCode, amount);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = parseQuery(query);
		String method = exchange.getRequestMethod();
		requests.add(method + " " + path + (query == null ? "" : "?" + query));
		String body = read(exchange.getRequestBody());
		try {
			if (down) {
				send(exchange, 503, "");
			} else if (path.equals("/cardpro/req.jsp")) {
				send(exchange, 200, submitCard(params));
			} else {
				handleBilling(exchange, method, path, params, body);
			}
		} catch (JSONException | RuntimeException e) {
			send(exchange, 400, String.valueOf(e));
		}
	}

	private void handleBilling(HttpExchange exchange, String method, String path,
			Map<String, String> params, String body) throws IOException, JSONException {
		String p = path.startsWith("/payserver/") ? path.substring("/payserver/".length()) : path;
		String[] parts = p.split("/");
		if (p.equals("tpbilling") && method.equals("POST")) {
			JSONObject billing = new JSONObject(body);
			String randomCode = exchange.getRequestHeaders().getFirst("randomCode");
			if (randomCode != null && !randomCode.isEmpty()) {
				billing.put("randomCode", randomCode);
			}
			send(exchange, 201, createBilling(billing).toString());
		} else if (parts[0].equals("tpbilling") && parts.length == 2) {
			JSONObject billing = billings.get(Integer.valueOf(parts[1]));
			if (billing == null) {
				send(exchange, 404, "");
			} else if (method.equals("POST")) {
				JSONObject update = new JSONObject(body).put("id", billing.getInt("id"));
				updates.add(update);
				JSONObject answer = new JSONObject();
				if (update.optInt("cliState") == 6) {
					answer.put("orderid", billing.getString("orderid"));
				}
				send(exchange, 200, answer.toString());
			} else {
				send(exchange, 200, cardState(billing.getString("orderid")).toString());
			}
		} else if (p.equals("tpresult") && method.equals("POST")) {
			results.add(new JSONObject(body));
			send(exchange, 201, "");
		} else if (parts[0].equals("channel") && parts.length == 2) {
			sendFile(exchange, "channel/" + parts[1], channels.get(parts[1]), null);
		} else if (parts[0].equals("payments") && parts.length == 3) {
			sendFile(exchange, "payments/" + parts[1], charges.get(parts[1]), params.get("since"));
		} else if (parts[0].equals("escrow") && parts.length == 2) {
			sendFile(exchange, "escrow/" + parts[1], escrows.get(parts[1]), params.get("since"));
		} else if (p.equals("blacklist")) {
			sendFile(exchange, "blacklist", blacklist, params.get("since"));
		} else if (p.equals("userLimitPay/")) {
			sendFile(exchange, "userLimitPay", offlineLimits, params.get("since"));
		} else if (p.equals("billingSDK-plugins")) {
			send(exchange, 304, ""); // no newer SDK plugin
		} else if (p.equals("mobileProxy/randomCode")) {
			String code;
			do {
				code = String.valueOf(100000 + random.nextInt(900000));
			} while (proxyOrders.putIfAbsent(code, 0) != null);
			send(exchange, 200, code);
		} else if (parts[0].equals("mobileProxy") && parts.length == 3 && parts[2].equals("order")) {
			Integer amount = proxyOrders.get(parts[1]);
			if (amount == null) {
				send(exchange, 404, "");
			} else {
				send(exchange, 200, new JSONObject().put("cliState", amount > 0 ? 1 : 0)
						.put("paymentActAmt", amount).toString());
			}
		} else {
			send(exchange, 404, "");
		}
	}

	/**
	 * Creates the billing with its id and orderid, and offers the channel's escrows and the
	 * charges points that fit the amount, taken in order.
	 */
	private JSONObject createBilling(JSONObject billing) throws JSONException {
		int id;
		synchronized (billings) {
			id = billings.size() + 1;
			billing.put("id", id).put("orderid", "TP" + (100000 + id));
			billings.put(id, billing);
		}
		String cid = String.valueOf(billing.optInt("cid"));
		JSONArray picked = new JSONArray();
		JSONArray points = charges.containsKey(cid) ? charges.get(cid) : new JSONArray();
		int left = billing.optInt("paymentamt");
		for (int i = 0; i < points.length(); i++) {
			JSONObject point = points.getJSONObject(i);
			if (point.optInt("price") <= left) {
				picked.put(point);
				left -= point.optInt("price");
			}
		}
		return new JSONObject().put("id", id).put("orderid", billing.getString("orderid"))
				.put("charges", picked)
				.put("escrows", escrows.containsKey(cid) ? escrows.get(cid) : new JSONArray());
	}

	/**
	 * The card gateway: checks the submitted card order and answers its result code.
	 */
	private String submitCard(Map<String, String> params) {
		String order = params.get("p2_Order");
		boolean known = false;
		for (JSONObject billing : billings.values()) {
			known |= billing.optString("orderid").equals(order);
		}
		if (!known) {
			return "<html>非法订单</html>";
		}
		String key = merchants.get(params.get("p1_MerId"));
		int code;
		if (key == null || !key.equals(params.get("MerKey"))) {
			code = -1;
		} else if (submittedCards.containsKey(order)) {
			code = 11;
		} else if (!params.get("pd_FrpId").matches("SZX|UNICOM|TELECOM")) {
			code = 95;
		} else if (!params.get("pa7_cardAmt").matches("50|100")) {
			code = 8001;
		} else if (params.get("pa8_cardNo").isEmpty() || params.get("pa9_cardPwd").isEmpty()) {
			code = 8002;
		} else if (Float.parseFloat(params.get("p3_Amt")) > Integer.parseInt(params.get("pa7_cardAmt"))) {
			code = 66;
		} else {
			code = 1;
			submittedCards.put(order, params.get("pa7_cardAmt"));
		}
		return "<html>订单的提交状态[r1_Code：" + code + "]</html>";
	}

	/** 1 paid; 4 failed for a card submitted but not paid; 0 while no card came. */
	private JSONObject cardState(String orderid) throws JSONException {
		if (paidCards.containsKey(orderid)) {
			return new JSONObject().put("serState", "1").put("balanceamt", paidCards.get(orderid));
		}
		if (submittedCards.containsKey(orderid)) {
			return new JSONObject().put("serState", "4").put("failRemark", "充值卡未支付");
		}
		return new JSONObject().put("serState", "0");
	}

	/** 200 with the file, 304 when it has not changed since the caller's copy, 404 for none. */
	private void sendFile(HttpExchange exchange, String name, Object content, String since)
			throws IOException {
		Long changed = modified.get(name);
		if (content == null) {
			send(exchange, 404, "");
		} else if (since != null && changed != null && Long.parseLong(since) >= changed) {
			send(exchange, 304, "");
		} else {
			send(exchange, 200, content.toString());
		}
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		is.transferTo(os);
		return os.toString(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, code == 304 || bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
