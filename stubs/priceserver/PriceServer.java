// Replacement on this machine for the price servers, as there is no network here (see README.md).
package priceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement, on this machine, for the price and exchange-rate servers that
 * BackgroundFetchHeadlessTask names, since there is no network here. It answers from a data file:
 * {"coins": [{id, name, symbol, current_price, market_cap, price_change_percentage_24h}],
 * "rates": {"EUR": 0.9, ...}}, read again for every request. Once started, the https URLs of
 * api.coingecko.com and open.er-api.com lead to it; other https hosts can't be reached.
 */
public class PriceServer {
    private static final List<String> HOSTS = List.of("api.coingecko.com", "open.er-api.com");
    private static HttpServer server;
    private static volatile Path dataFile;

    public static synchronized void start(Path data) throws IOException {
        dataFile = data;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v3/coins/markets", exchange -> answer(exchange, () -> markets(query(exchange))));
        server.createContext("/api/v3/simple/price", exchange -> answer(exchange, () -> simplePrice(query(exchange))));
        server.createContext("/v6/latest/USD", exchange -> answer(exchange, PriceServer::latestRates));
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOSTS.contains(url.getHost())) {
                    throw new IOException("No network here: " + url.getHost());
                }
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
            }
        });
    }

    private static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    /** The coins by market cap, highest first, cut to the page asked for. */
    private static String markets(Map<String, String> query) throws Exception {
        JSONArray coins = data().getJSONArray("coins");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < coins.length(); i++) {
            sorted.add(coins.getJSONObject(i));
        }
        sorted.sort((a, b) -> Double.compare(b.optDouble("market_cap", 0), a.optDouble("market_cap", 0)));
        // per_page and page default to 100 and 1 as on CoinGecko, but vs_currency and order are
        // ignored: prices are the file's as given, always highest market cap first.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "100"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int from = Math.min(sorted.size(), (page - 1) * perPage);
        return new JSONArray(sorted.subList(from, Math.min(sorted.size(), from + perPage))).toString();
    }

    /** The USD price of each id asked for that the data knows. */
    private static String simplePrice(Map<String, String> query) throws Exception {
        JSONArray coins = data().getJSONArray("coins");
        // vs_currencies is ignored and only usd is answered, where CoinGecko gives one key per
        // currency asked for.
        List<String> ids = List.of(query.getOrDefault("ids", "").split(","));
        JSONObject prices = new JSONObject();
        for (int i = 0; i < coins.length(); i++) {
            JSONObject coin = coins.getJSONObject(i);
            if (ids.contains(coin.getString("id"))) {
                prices.put(coin.getString("id"), new JSONObject().put("usd", coin.getDouble("current_price")));
            }
        }
        return prices.toString();
    }

    private static String latestRates() throws Exception {
        JSONObject rates = data().getJSONObject("rates");
        // Only these three fields are sent; the real service adds others, such as update times.
        return new JSONObject().put("result", "success").put("base_code", "USD").put("rates", rates).toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    private interface Body {
        String get() throws Exception;
    }

    private static void answer(HttpExchange exchange, Body body) throws IOException {
        int status = 200;
        String text;
        try {
            text = body.get();
        } catch (Exception e) {
            status = 500;
            text = String.valueOf(e);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
