package com.bridetro.stubs.server;

import com.google.api.client.http.HttpContent;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.http.LowLevelHttpTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google services the old google-api-client reaches (ClientLogin at
 * www.google.com/accounts/ClientLogin and the YouTube upload at uploads.gdata.youtube.com),
 * answered in this process through the library's own HttpTransport.setLowLevelHttpTransport hook,
 * which {@link ContentServer} sets on start and clears on stop.
 * <ul>
 * <li>ClientLogin: signing in is refused (403, Error=BadAuthentication) unless a test has called
 * {@link #signInForTests} with that e-mail and password; then it answers an Auth token computed from
 * the e-mail.</li>
 * <li>Any other POST is the upload: it answers an Atom entry whose media:player URL is a watch URL
 * whose video id is computed from the uploaded request (entry and video), so each upload gets its
 * own.</li>
 * </ul>
 */
public class GoogleServices extends LowLevelHttpTransport {

  private static volatile String account;

  /** Lets the next sign-ins with this e-mail and password succeed; a null e-mail refuses them again. */
  public static void signInForTests(String email, String password) {
    account = email == null ? null : email + "\n" + password;
  }

  @Override
  public LowLevelHttpRequest buildPostRequest(final String url) {
    return new LowLevelHttpRequest() {
      private HttpContent content;

      @Override
      public void addHeader(String name, String value) {
      }

      @Override
      public void setContent(HttpContent content) {
        this.content = content;
      }

      @Override
      public LowLevelHttpResponse execute() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        content.writeTo(body);
        if (url.endsWith("/ClientLogin")) {
          Map<String, String> form = new HashMap<String, String>();
          for (String pair : body.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
          }
          String email = form.get("Email");
          if (account == null || !account.equals(email + "\n" + form.get("Passwd"))) {
            return new Response(403, "text/plain", "Error=BadAuthentication\n");
          }
          return new Response(200, "text/plain", "Auth=" + id(email.getBytes(StandardCharsets.UTF_8)) + "\n");
        }
        return new Response(201, "application/atom+xml", "<entry xmlns='http://www.w3.org/2005/Atom' "
            + "xmlns:media='http://search.yahoo.com/mrss/'><media:group>"
            + "<media:player url='https://www.youtube.com/watch?v=" + id(body.toByteArray()) + "'/>"
            + "</media:group></entry>");
      }
    };
  }

  @Override
  public LowLevelHttpRequest buildGetRequest(String url) throws IOException {
    throw new IOException("no GET here: " + url);
  }

  @Override
  public LowLevelHttpRequest buildDeleteRequest(String url) throws IOException {
    throw new IOException("no DELETE here: " + url);
  }

  @Override
  public LowLevelHttpRequest buildPutRequest(String url) throws IOException {
    throw new IOException("no PUT here: " + url);
  }

  /** An 11-character URL-safe id computed from the bytes. */
  private static String id(byte[] bytes) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
      return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, 8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static final class Response extends LowLevelHttpResponse {
    private final int code;
    private final String type;
    private final byte[] body;

    Response(int code, String type, String body) {
      this.code = code;
      this.type = type;
      this.body = body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public InputStream getContent() {
      return new ByteArrayInputStream(body);
    }

    @Override
    public String getContentEncoding() {
      return null;
    }

    @Override
    public long getContentLength() {
      return body.length;
    }

    @Override
    public String getContentType() {
      return type;
    }

    @Override
    public String getStatusLine() {
      return "HTTP/1.1 " + code + " " + getReasonPhrase();
    }

    @Override
    public int getStatusCode() {
      return code;
    }

    @Override
    public String getReasonPhrase() {
      return code == 200 ? "OK" : code == 201 ? "Created" : "Forbidden";
    }

    @Override
    public int getHeaderCount() {
      return 0;
    }

    @Override
    public String getHeaderName(int index) {
      return null;
    }

    @Override
    public String getHeaderValue(int index) {
      return null;
    }
  }
}
