package com.bridetro.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import net.wellevo.lib.MonetizationInitializer;

/**
 * Stand-in for the billing client's own server (net.wellevo.lib), served by {@link ContentServer} under
 * /api1/. While a content server runs, the client is switched to its test server
 * ({@link MonetizationInitializer#setTestMode}), which it calls over plain http through the JVM's http proxy,
 * i.e. this machine; stopping the content server switches it back. Nothing of the billing is rebuilt:
 * <ul>
 * <li>GET /api1/super_tariff/get_super_tariffs?promotion=P → &lt;root&gt;/billing/P/super_tariffs.json</li>
 * <li>GET /api1/transaction_list/get_transactions?...&amp;promotion=P → &lt;root&gt;/billing/P/transactions.json</li>
 * <li>GET /api1/billing/get_payment_status?event_id=ID → {"result":"not_confirmed"}, or {"result":"confirmed"}
 * only for an id a test's own call to {@link #confirmForTest} named since the server started.</li>
 * <li>Anything else, or a promotion with no file, answers 404.</li>
 * </ul>
 */
public class BillingServer implements HttpHandler {

  private static final Set<String> confirmed = new HashSet<String>();

  private final File root;

  BillingServer(File root) {
    this.root = root;
    synchronized (confirmed) {
      confirmed.clear();
    }
    MonetizationInitializer.setTestMode(true);
  }

  static void stop() {
    MonetizationInitializer.setTestMode(false);
  }

  /** For tests only: the payment check of this order (its event id) answers confirmed from now on. */
  public static void confirmForTest(String eventId) {
    synchronized (confirmed) {
      confirmed.add(eventId);
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      URI uri = exchange.getRequestURI();
      String path = uri.getPath();
      byte[] body = null;
      if (path.equals("/api1/super_tariff/get_super_tariffs")) {
        body = read(query(uri, "promotion"), "super_tariffs.json");
      } else if (path.equals("/api1/transaction_list/get_transactions")) {
        body = read(query(uri, "promotion"), "transactions.json");
      } else if (path.equals("/api1/billing/get_payment_status")) {
        boolean paid;
        synchronized (confirmed) {
          paid = confirmed.contains(query(uri, "event_id"));
        }
        body = ("{\"result\":\"" + (paid ? "confirmed" : "not_confirmed") + "\"}").getBytes(StandardCharsets.UTF_8);
      }
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      OutputStream os = exchange.getResponseBody();
      os.write(body);
      os.close();
    } finally {
      exchange.close();
    }
  }

  private byte[] read(String promotion, String name) throws IOException {
    File file = new File(root, "billing/" + promotion + "/" + name);
    return promotion != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
  }

  private static String query(URI uri, String name) {
    String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
    for (String pair : query.split("&")) {
      if (pair.startsWith(name + "=")) {
        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }
}
