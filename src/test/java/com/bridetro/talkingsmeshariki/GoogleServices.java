package com.bridetro.talkingsmeshariki;

import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.http.LowLevelHttpTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the google-api-client's requests through its own low-level transport hook: ClientLogin
 * signs in, and the YouTube upload answers with an entry whose player URL is WATCH_URL.
 */
final class GoogleServices extends LowLevelHttpTransport {
    static final String WATCH_URL = "https://www.youtube.com/watch?v=test";
    final List<String> urls = new CopyOnWriteArrayList<String>();
    final List<String> bodies = new CopyOnWriteArrayList<String>();

    GoogleServices install() {
        HttpTransport.setLowLevelHttpTransport(this);
        return this;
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
                urls.add(url);
                bodies.add(body.toString("ISO-8859-1"));
                if (url.contains("ClientLogin")) {
                    return new Response("text/plain", "SID=s\nLSID=l\nAuth=token\n");
                }
                return new Response("application/atom+xml", "<entry xmlns='http://www.w3.org/2005/Atom' "
                        + "xmlns:media='http://search.yahoo.com/mrss/'><media:group>"
                        + "<media:player url='" + WATCH_URL + "'/></media:group></entry>");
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

    private static final class Response extends LowLevelHttpResponse {
        private final String type;
        private final byte[] body;

        Response(String type, String body) {
            this.type = type;
            this.body = body.getBytes();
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
            return "HTTP/1.1 200 OK";
        }

        @Override
        public int getStatusCode() {
            return 200;
        }

        @Override
        public String getReasonPhrase() {
            return "OK";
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
