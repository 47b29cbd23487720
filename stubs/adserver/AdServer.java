/*
 * Stand-in for the ad server (http://ws1.sdkserver.example/), an ad service that is not rebuilt here.
 * A small HTTP server on the JDK's com.sun.net.httpserver at 127.0.0.1; the app reaches it through the
 * JVM's proxy settings (http.proxyHost / http.proxyPort), so the server name in the code stays as it is.
 * It keeps a balance per userID in memory, new accounts starting from the opening balance it is given,
 * answers connect, getAmount, spendAmount, addAmount and installReceive in the XML that the SDK reads,
 * and records every request it gets (the install reports among them).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	public static final String CURRENCY = "金币";

	private final HttpServer server;
	private final float openingBalance;
	private final Map<String, Float> balances = new HashMap<>();
	/** Every request received, as path?query, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public AdServer(float openingBalance) throws IOException {
		this.openingBalance = openingBalance;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points the JVM's HTTP proxy at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.getPath() + "?" + uri.getRawQuery());
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String user = query.get("userID");
		String xml;
		synchronized (balances) {
			float balance = balances.getOrDefault(user, openingBalance);
			switch (uri.getPath()) {
			case "/connect":
			case "/installReceive":
				xml = "<Success>true</Success>";
				break;
			case "/getAmount":
				xml = amount(balance);
				break;
			case "/addAmount":
				balance += Float.parseFloat(query.get("amount"));
				balances.put(user, balance);
				xml = amount(balance);
				break;
			case "/spendAmount":
				float spend = Float.parseFloat(query.get("amount"));
				if (spend > balance) {
					xml = "<Success>false</Success><ErrorMsg>余额不足</ErrorMsg>";
				} else {
					balances.put(user, balance - spend);
					xml = amount(balance - spend);
				}
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + xml + "</Response>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String amount(float balance) {
		return "<Success>true</Success><Amount>" + balance + "</Amount><CurrencyName>" + CURRENCY
				+ "</CurrencyName>";
	}
}
