package com.bridetro.stubs.server;

import com.facebook.android.Facebook;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stand-in for the Facebook Graph host's posts (me/feed, me/videos), answered by {@link ContentServer}
 * for the paths under /me/. It reads the multipart/form-data fields the Facebook stand-in sends and
 * accepts a post only when its access_token is the token the Facebook stand-in grants
 * ({@link Facebook#grantedToken()}): then it answers {"id": ...}, an id computed from the request,
 * and keeps the post; otherwise it answers 400 with an OAuthException error.
 */
public class GraphHost {

  private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

  /** A post the host accepted: its path ("/me/feed") and form fields (values as ISO-8859-1 text). */
  public static final class Post {
    public final String path;
    public final Map<String, String> fields;

    Post(String path, Map<String, String> fields) {
      this.path = path;
      this.fields = fields;
    }
  }

  private final List<Post> posts = new CopyOnWriteArrayList<Post>();

  /** The posts accepted so far, in order. */
  public List<Post> getPosts() {
    return posts;
  }

  void answer(HttpExchange exchange, String path) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    Map<String, String> fields = fields(exchange.getRequestHeaders().getFirst("Content-Type"),
        new String(body, StandardCharsets.ISO_8859_1));
    String token = Facebook.grantedToken();
    String reply;
    int code;
    if (token != null && token.equals(fields.get("access_token"))) {
      CRC32 crc = new CRC32();
      crc.update(body);
      posts.add(new Post(path, fields));
      code = 200;
      reply = "{\"id\":\"" + crc.getValue() + "\"}";
    } else {
      code = 400;
      reply = "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** The fields of a multipart/form-data body: each part's name and its content. */
  private static Map<String, String> fields(String contentType, String body) {
    Map<String, String> fields = new HashMap<String, String>();
    int at = contentType == null ? -1 : contentType.indexOf("boundary=");
    if (at < 0) {
      return fields;
    }
    for (String part : body.split("--" + Pattern.quote(contentType.substring(at + "boundary=".length())))) {
      int end = part.indexOf("\r\n\r\n");
      Matcher name = NAME.matcher(part);
      if (end >= 0 && name.find() && name.start() < end && part.endsWith("\r\n")) {
        fields.put(name.group(1), part.substring(end + 4, part.length() - 2));
      }
    }
    return fields;
  }
}
