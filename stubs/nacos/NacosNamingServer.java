/*
 * Stand-in for the Nacos server: only its naming HTTP API, as nacos-client 1.4.x uses it
 * (register an instance, list a service's instances, answer the heartbeat), kept in memory.
 * It is not Nacos; tests start it in-process.
 */
package nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NacosNamingServer {

    // namespaceId + "/" + serviceName -> ip:port -> the instance as JSON
    private final Map<String, Map<String, String>> services = new ConcurrentHashMap<>();

    /** Starts a stand-in with no instances on 127.0.0.1:port (0 for a free port). */
    public static HttpServer start(int port) throws IOException {
        NacosNamingServer naming = new NacosNamingServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/ns/instance", naming::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String serviceName = query.get("serviceName");
        Map<String, String> instances = services.computeIfAbsent(
                query.getOrDefault("namespaceId", "public") + "/" + serviceName, k -> new ConcurrentHashMap<>());
        String body;
        int status = 200;
        if (path.endsWith("/beat")) {
            // Every beat gets this same fixed answer and changes nothing, so instances here never
            // expire; real Nacos tracks beats and marks silent instances unhealthy.
            body = "{\"clientBeatInterval\":5000}";
        } else if (path.endsWith("/list")) {
            body = "{\"name\":\"" + serviceName + "\",\"clusters\":\"\",\"cacheMillis\":10000,\"hosts\":["
                    + String.join(",", instances.values()) + "]}";
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String ip = query.get("ip");
            int port = Integer.parseInt(query.get("port"));
            instances.put(ip + ":" + port, "{\"ip\":\"" + ip + "\",\"port\":" + port
                    + ",\"weight\":" + Double.parseDouble(query.getOrDefault("weight", "1"))
                    + ",\"healthy\":" + Boolean.parseBoolean(query.getOrDefault("healthy", "true"))
                    + ",\"enabled\":" + Boolean.parseBoolean(query.getOrDefault("enable", "true"))
                    + ",\"metadata\":" + query.getOrDefault("metadata", "{}") + "}");
            body = "ok";
        } else {
            // A DELETE deregistration also lands here with 404, so instances stay until the server
            // stops, whereas Nacos would remove them.
            status = 404;
            body = "not served by the stand-in";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return query;
    }
}
