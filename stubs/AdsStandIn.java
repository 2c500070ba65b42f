// Stand-in for the outside ads server and measurement server that the library talks to: not the
// real services, only enough of them for the library to run and be tested against. It serves the
// catalogue in stubs/catalogue.txt: it starts sessions for the SDK keys listed there, answers ad
// requests from the listed units, serves their videos from stubs/, and prints a line for each
// measurement event it is sent.
// Start it from the project's root: java stubs/AdsStandIn.java PORT (0 takes a free port).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdsStandIn {
    record Ad(boolean ctrl, String video, String click) {
    }

    record Unit(String type, List<Ad> ads) {
    }

    static final Path DIR = Path.of("stubs");
    static final Set<String> keys = new HashSet<>();
    static final Map<String, Unit> units = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Unit unit = null;
        for (String line : Files.readAllLines(DIR.resolve("catalogue.txt"))) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "key" -> keys.add(words[1]);
                case "unit" -> units.put(words[1], unit = new Unit(words[2], new ArrayList<>()));
                case "ad" -> unit.ads().add(new Ad(Boolean.parseBoolean(words[1]), words[2], words[3]));
                default -> { }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/session", exchange -> {
            boolean known = keys.contains(query(exchange).get("key"));
            answer(exchange, known ? 200 : 403, known ? "ok" : "refused", "text/plain");
        });
        server.createContext("/ad", AdsStandIn::ad);
        server.createContext("/video/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/video/".length());
            boolean listed = units.values().stream().flatMap(u -> u.ads().stream()).anyMatch(a -> a.video().equals(name));
            if (!listed) {
                answer(exchange, 404, "none", "text/plain");
                return;
            }
            byte[] video = Files.readAllBytes(DIR.resolve(name));
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(video);
            }
        });
        server.createContext("/event", exchange -> {
            Map<String, String> query = query(exchange);
            System.out.println("event " + query.get("event") + " unit=" + query.get("unit") + " key=" + query.get("key"));
            answer(exchange, 200, "ok", "text/plain");
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    /** Answers with the unit's first ad (its first with CTRL when ctrl=true), or "none". */
    static void ad(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Unit unit = units.get(query.get("unit"));
        boolean ctrl = Boolean.parseBoolean(query.get("ctrl"));
        Ad ad = unit == null || !unit.type().equals(query.get("type")) ? null
                : unit.ads().stream().filter(a -> a.ctrl() || !ctrl).findFirst().orElse(null);
        if (ad == null) {
            answer(exchange, 404, "none", "text/plain");
            return;
        }
        String video = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/video/" + ad.video();
        answer(exchange, 200, "{\"ctrl\":" + ad.ctrl() + ",\"video\":\"" + video + "\",\"click\":\"" + ad.click() + "\"}",
                "application/json");
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void answer(HttpExchange exchange, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
