/*
 * Stand-in for the office backend's report_location RPC, a server that can't be had here: a small
 * working replacement on 127.0.0.1, JDK only.
 *
 *   java stubs/ReportLocationServer.java PORT APIKEY TOKEN...
 *
 * POST {url}/rest/v1/rpc/report_location with the headers `apikey: APIKEY` and
 * `Authorization: Bearer APIKEY` and a JSON body {_token,_lat,_lng,_acc,_crumb}. Another key answers
 * 401. A _token among the active TOKENs answers `true` and the point is printed; any other `false`.
 * PORT 0 takes a free port; the first line printed names it.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportLocationServer {

    public static void main(String[] args) throws IOException {
        String key = args[1];
        List<String> tokens = Arrays.asList(args).subList(2, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/rest/v1/rpc/report_location", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"message\":\"POST only\"}");
            } else if (!key.equals(exchange.getRequestHeaders().getFirst("apikey"))
                    || !("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"message\":\"Invalid API key\"}");
            } else if (tokens.contains(field(body, "_token"))) {
                System.out.println("point _lat=" + field(body, "_lat") + " _lng=" + field(body, "_lng")
                    + " _acc=" + field(body, "_acc") + " _crumb=" + field(body, "_crumb"));
                answer(exchange, 200, "true");
            } else {
                System.out.println("refused token " + field(body, "_token"));
                answer(exchange, 200, "false");
            }
        });
        server.start();
        System.out.println("report_location listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A field of the flat JSON body as text (a string without its quotes), or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\\s]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }
}
