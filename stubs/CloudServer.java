// Stand-in for the level cloud that CloudService talks to: not the real service, a small in-memory
// server on com.sun.net.httpserver for trying and testing the Cloud menu on this machine.
// Run it with: java stubs/CloudServer.java [port]   (port 8017 by default), then start the editor
// with -Dcloud.url=http://localhost:PORT. Nothing is kept after it stops.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CloudServer
{
    private static final Map<String, String> s_userIds = new HashMap<>();
    private static final Map<String, TreeMap<String, String>> s_levels = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8017;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", CloudServer::handle);
        server.start();
        System.out.println("Cloud stand-in listening on port " + port);
    }

    private static synchronized void handle(HttpExchange t) throws IOException
    {
        Map<String, String> query = parseQuery(t.getRequestURI().getRawQuery());
        String user = query.getOrDefault("user_id", "");
        String name = query.getOrDefault("level_name", "");
        TreeMap<String, String> levels = s_levels.computeIfAbsent(user, u -> new TreeMap<>());
        String reply = "";
        switch (t.getRequestURI().getPath())
        {
            case "/get-user":
                String code = query.getOrDefault("code", "");
                if (!code.isEmpty())
                {
                    reply = s_userIds.computeIfAbsent(code, c -> "user" + (s_userIds.size() + 1));
                }
                break;
            case "/save-level":
                levels.put(name, new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                break;
            case "/get-level":
                reply = levels.getOrDefault(name, "");
                break;
            case "/get-level-list":
                reply = String.join("\n", levels.keySet());
                break;
            case "/delete-level":
                levels.remove(name);
                break;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        t.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = t.getResponseBody())
        {
            os.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
