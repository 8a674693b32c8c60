// Stand-in for the push backend (api.php's push-poll and push-ack), which can't be had here.
// Compiled for the tests only; it listens on 127.0.0.1 on a free port.
package pushhub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushHubServer implements AutoCloseable {
  private final Map<String, List<JSONObject>> pending = new HashMap<>();
  private final HttpServer server;

  public PushHubServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api.php", this::handle);
    server.start();
  }

  /** The base URL that PushManager appends the action to. */
  public String api() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php?action="; }

  public synchronized void queue(String installationId, String deliveryId, String title, String body, String target, String targetId) {
    JSONObject item = new JSONObject();
    try {
      item.put("deliveryId", deliveryId).put("title", title).put("body", body).put("target", target).put("targetId", targetId);
    } catch (Exception error) { throw new IllegalArgumentException(error); }
    pending.computeIfAbsent(installationId, id -> new ArrayList<>()).add(item);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    String action = query.startsWith("action=") ? query.substring("action=".length()) : "";
    int code = 200;
    String reply = "{\"ok\":true}";
    if (!action.equals("push-poll") && !action.equals("push-ack")) {
      code = 404;
      reply = "{\"error\":\"unknown action\"}";
    } else try {
      JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      synchronized (this) {
        List<JSONObject> items = pending.computeIfAbsent(request.optString("installationId"), id -> new ArrayList<>());
        if (action.equals("push-poll")) {
          reply = new JSONObject().put("items", new JSONArray(items)).toString();
        } else {
          JSONArray ids = request.optJSONArray("deliveryIds");
          List<String> acked = new ArrayList<>();
          for (int index = 0; ids != null && index < ids.length(); index++) acked.add(ids.optString(index));
          items.removeIf(item -> item.has("deliveryId") && acked.contains(item.optString("deliveryId")));
        }
      }
    } catch (Exception error) {
      code = 400;
      reply = "{\"error\":\"bad request\"}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  @Override public void close() { server.stop(0); }
}
