// STAND-IN, not the real thing: a plain replacement for the game's online scores server
// (http://www.scores.example/backend/), which cannot be had here. It keeps the scores submitted
// while it runs and lists them back; nothing else of the real server is here.
// Run with no build: java stubs/ScoresServer.java PORT, and start the game with
// -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT so that the game's HTTP reaches it.
//   scoresubmission.asp?game=&name=&score=&series=&email=&country=  stores a score
//   topscores.asp?game=&series=  that game's and series' scores, highest first, a line each: name TAB score
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoresServer {

    private static final List<Map<String, String>> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/scoresubmission.asp", ScoresServer::submit);
        server.createContext("/backend/topscores.asp", ScoresServer::list);
        server.start();
        System.out.println("scores stand-in on port " + args[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void submit(HttpExchange exchange) throws IOException {
        Map<String, String> score = query(exchange);
        try {
            Integer.parseInt(score.get("score"));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "bad score\n");
            return;
        }
        synchronized (scores) {
            scores.add(score);
        }
        answer(exchange, 200, "OK\n");
    }

    private static void list(HttpExchange exchange) throws IOException {
        Map<String, String> asked = query(exchange);
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (scores) {
            for (Map<String, String> score : scores)
                if (asked.get("game").equals(score.get("game")) && asked.get("series").equals(score.get("series")))
                    found.add(score);
        }
        found.sort((a, b) -> Integer.parseInt(b.get("score")) - Integer.parseInt(a.get("score")));
        StringBuilder reply = new StringBuilder();
        for (Map<String, String> score : found)
            reply.append(score.get("name").replaceAll("[\t\r\n]", " ")).append('\t').append(score.get("score")).append('\n');
        answer(exchange, 200, reply.toString());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
