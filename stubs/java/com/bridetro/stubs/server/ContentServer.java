package com.bridetro.stubs.server;

import com.google.api.client.http.HttpTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the game's content servers (the tsa-content.&lt;flavor&gt;.example download host, the
 * content.example / media.example cartoon hosts and the gdata.youtube.com feed host): a small HTTP
 * server on 127.0.0.1 and a free port, reached through the JVM's http.proxyHost / http.proxyPort,
 * which {@link #start(File)} sets and {@link #stop()} clears. Requests then arrive with absolute URLs.
 *
 * Mapping (the host is ignored, and so is the query except "only" below):
 * <ul>
 * <li>GET /some/path → the file &lt;root&gt;/some/path (root = stubs/content by default).</li>
 * <li>GET /some/dir.zip, when no such file exists but the folder &lt;root&gt;/some/dir does → a zip
 * made on the fly of every file under that folder, entry names relative to it. With the query
 * "only=a/b" only the files under &lt;root&gt;/some/dir/a/b go in (names still relative to dir), so
 * a product package is a part of the placeholder content tree: /package.zip?only=animations/utensils/hat.</li>
 * <li>HEAD answers 200 with Content-Length; "Range: bytes=N-M" answers 206 with that part (M clamped
 * to the end), or 416 when N is past the end; If-Modified-Since on a file answers 304 when the file
 * is not newer; a missing file answers 404.</li>
 * <li>{@link #setFailing(boolean)}: while on, every request answers 500.</li>
 * <li>{@link #ignoreNextRange()}: the next Range request gets the whole file with 200.</li>
 * <li>/me/... (the Graph host's me/feed, me/videos) → {@link GraphHost}; and while the server runs, the
 * google-api-client's requests go to {@link GoogleServices}.</li>
 * </ul>
 */
public class ContentServer {

  private static final long ZIP_ENTRY_TIME = 1356998400000L;

  private final File root;

  private final HttpServer server;

  private final ExecutorService executor;

  private volatile boolean failing;

  private volatile boolean ignoreRange;

  private final List<String> requests = new ArrayList<String>();

  private final GraphHost graph = new GraphHost();

  private ContentServer(File root) throws IOException {
    this.root = root.getCanonicalFile();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          serve(exchange);
        } finally {
          exchange.close();
        }
      }
    });
    server.createContext("/api1/", new BillingServer(this.root));
  }

  /** Starts a server on the files under stubs/content (relative to the working directory). */
  public static ContentServer start() {
    return start(new File("stubs/content"));
  }

  /** Starts a server on the files under root and points the JVM's http proxy at it. */
  public static ContentServer start(File root) {
    try {
      ContentServer contentServer = new ContentServer(root);
      contentServer.server.start();
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", Integer.toString(contentServer.getPort()));
      HttpTransport.setLowLevelHttpTransport(new GoogleServices());
      return contentServer;
    } catch (IOException e) {
      throw new IllegalStateException("content server did not start", e);
    }
  }

  public void stop() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    HttpTransport.setLowLevelHttpTransport(null);
    BillingServer.stop();
    server.stop(0);
    executor.shutdownNow();
  }

  /** While failing, every request answers 500. */
  public void setFailing(boolean failing) {
    this.failing = failing;
  }

  /** The next Range request is answered as a plain GET: 200 with the whole body. */
  public void ignoreNextRange() {
    this.ignoreRange = true;
  }

  public GraphHost getGraph() {
    return graph;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The requests served so far, each as "METHOD absolute-or-relative-URI". */
  public List<String> getRequests() {
    synchronized (requests) {
      return new ArrayList<String>(requests);
    }
  }

  private void serve(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    URI uri = exchange.getRequestURI();
    synchronized (requests) {
      requests.add(method + " " + uri);
    }
    if (failing) {
      send(exchange, 500, null);
      return;
    }
    String path = uri.getPath() == null ? "" : uri.getPath();
    if (path.startsWith("/me/")) {
      graph.answer(exchange, path);
      return;
    }
    File file = new File(root, path).getCanonicalFile();
    if (!file.getPath().startsWith(root.getPath())) {
      send(exchange, 404, null);
      return;
    }
    byte[] body;
    if (file.isFile()) {
      String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
      long modified = file.lastModified() / 1000 * 1000;
      exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
      if (since != null && !since.isEmpty() && modified <= parseHttpDate(since)) {
        send(exchange, 304, null);
        return;
      }
      body = Files.readAllBytes(file.toPath());
    } else if (path.endsWith(".zip")
        && new File(file.getPath().substring(0, file.getPath().length() - 4)).isDirectory()) {
      File dir = new File(file.getPath().substring(0, file.getPath().length() - 4));
      body = zip(dir, queryValue(uri.getRawQuery(), "only"));
    } else {
      send(exchange, 404, null);
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", contentType(path));
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    if ("HEAD".equals(method)) {
      exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
      exchange.sendResponseHeaders(200, -1);
      return;
    }
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range != null && ignoreRange) {
      ignoreRange = false;
      range = null;
    }
    if (range != null && range.startsWith("bytes=")) {
      String[] bounds = range.substring("bytes=".length()).split("-", -1);
      int start = Integer.parseInt(bounds[0].trim());
      int end = bounds[1].trim().isEmpty() ? body.length - 1 : Integer.parseInt(bounds[1].trim());
      end = Math.min(end, body.length - 1);
      if (start >= body.length || start > end) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
        send(exchange, 416, null);
        return;
      }
      exchange.getResponseHeaders().set("Content-Range",
          "bytes " + start + "-" + end + "/" + body.length);
      send(exchange, 206, Arrays.copyOfRange(body, start, end + 1));
      return;
    }
    send(exchange, 200, body);
  }

  private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
    if (body == null || body.length == 0) {
      exchange.sendResponseHeaders(code, -1);
      return;
    }
    exchange.sendResponseHeaders(code, body.length);
    OutputStream os = exchange.getResponseBody();
    os.write(body);
    os.close();
  }

  private static byte[] zip(File dir, String only) throws IOException {
    File from = only == null ? dir : new File(dir, only);
    List<File> files = new ArrayList<File>();
    collect(from, files);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zos = new ZipOutputStream(bytes);
    String prefix = dir.getPath() + File.separator;
    for (File f : files) {
      ZipEntry entry = new ZipEntry(f.getPath().substring(prefix.length()).replace(File.separatorChar, '/'));
      entry.setTime(ZIP_ENTRY_TIME);
      zos.putNextEntry(entry);
      zos.write(Files.readAllBytes(f.toPath()));
      zos.closeEntry();
    }
    zos.close();
    return bytes.toByteArray();
  }

  private static void collect(File dir, List<File> files) {
    File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory()) {
        collect(child, files);
      } else {
        files.add(child);
      }
    }
  }

  private static String queryValue(String rawQuery, String name) {
    if (rawQuery == null) {
      return null;
    }
    for (String pair : rawQuery.split("&")) {
      if (pair.startsWith(name + "=")) {
        return java.net.URLDecoder.decode(pair.substring(name.length() + 1),
            java.nio.charset.StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  private static String contentType(String path) {
    if (path.endsWith(".xml")) {
      return "text/xml; charset=utf-8";
    } else if (path.endsWith(".json")) {
      return "application/json; charset=utf-8";
    } else if (path.endsWith(".png")) {
      return "image/png";
    } else if (path.endsWith(".jpg")) {
      return "image/jpeg";
    } else if (path.endsWith(".mp4")) {
      return "video/mp4";
    } else if (path.endsWith(".zip")) {
      return "application/zip";
    }
    return "application/octet-stream";
  }

  private static SimpleDateFormat httpDateFormat() {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }

  private static String httpDate(long time) {
    return httpDateFormat().format(new Date(time));
  }

  private static long parseHttpDate(String value) {
    try {
      return httpDateFormat().parse(value).getTime();
    } catch (java.text.ParseException e) {
      return -1;
    }
  }
}
