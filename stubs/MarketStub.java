/*
 * Stand-in for the three outside servers the program calls: the exchange's public trades feed,
 * the price feed and the stats server. It serves all three on 127.0.0.1 at the given port, computed
 * from stubs/trades.csv (price, volume, side, kind). Each trades request moves the market on by a
 * few rows of that file. Run from the project root: java stubs/MarketStub.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketStub {
    static final int STEP = 3;              //rows handed out per trades request
    static List<String> rows;
    static int handedOut = 0;               //trades are numbered 1..rows.size()

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs", "trades.csv"));
        rows = lines.subList(1, lines.size());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/0/public/Trades", MarketStub::trades);
        server.createContext("/data/price", MarketStub::price);
        server.createContext("/api/v1/deka/updatestats/", MarketStub::stats);
        server.start();
        System.out.println("MarketStub listening on http://127.0.0.1:" + args[0]);
    }

    static synchronized void trades(HttpExchange exchange) throws IOException {
        String since = form(exchange).getOrDefault("since", "0");
        handedOut = Math.min(handedOut + STEP, rows.size());
        long now = System.currentTimeMillis() / 1000L;
        String last = since;
        String result = "";
        for (int id = Integer.parseInt(since) + 1; id <= handedOut; id++) {
            String[] row = rows.get(id - 1).split(",");
            // Every row gets the time of the request, unlike the exchange, whose trades carry the
            // time each was made.
            result += (result.isEmpty() ? "" : ",") + "[" + row[0] + "," + row[1] + "," + now + ",\"" + row[2] + "\",\"" + row[3] + "\"]";
            last = String.valueOf(id);
        }
        answer(exchange, "{\"error\":[],\"result\":{\"XETHZEUR\":[" + result + "],\"last\":\"" + last + "\"}}");
    }

    static synchronized void price(HttpExchange exchange) throws IOException {
        // Any query is ignored and the answer is always the EUR price of the last row handed out,
        // or of the first row before any trades request, unlike the price service, which answers
        // for the symbols asked.
        answer(exchange, "{\"EUR\":" + rows.get(Math.max(handedOut, 1) - 1).split(",")[0] + "}");
    }

    static void stats(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(exchange);
        System.out.println("stats: " + fields);
        String json = "";
        for (Map.Entry<String, String> field : fields.entrySet()) {
            json += (json.isEmpty() ? "" : ",") + "\"" + field.getKey() + "\":\"" + field.getValue() + "\"";
        }
        answer(exchange, "{" + json + "}");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
