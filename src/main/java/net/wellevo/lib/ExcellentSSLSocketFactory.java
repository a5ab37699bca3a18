/*
 * Builds an HttpClient whose connection manager registers plain sockets for http and this class
 * for https. For an https route, connectSocket opens and connects an ordinary TCP socket, and
 * createLayeredSocket then wraps it in TLS and finishes the handshake before handing it back. The
 * client never sees an unencrypted or unverified https socket.
 */
package net.wellevo.lib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * TLS sockets of the monetization server calls, on the platform's default SSL socket factory: the platform's
 * trusted certificates and its host name check. getNewHttpClient builds the client that uses it; the client
 * follows the JVM settings https.proxyHost / https.proxyPort (and http.*).
 */
public class ExcellentSSLSocketFactory implements LayeredConnectionSocketFactory {

    public static HttpClient getNewHttpClient() {
        // BasicHttpClientConnectionManager keeps a single connection, so each client built here
        // runs one request at a time.
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new ExcellentSSLSocketFactory())
                        .build());
        return HttpClientBuilder.create().useSystemProperties().setConnectionManager(connectionManager).build();
    }

    private final SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
            InetSocketAddress localAddress, HttpContext context) throws IOException {
        // Falls back to createSocket when the client passes no socket, and the result is the same
        // unconnected socket.
        Socket sock = socket != null ? socket : createSocket(context);
        // The bind has to come before connect for the local address to apply.
        if (localAddress != null) {
            sock.bind(localAddress);
        }
        sock.connect(remoteAddress, connectTimeout);
        // The host name from HttpHost, not the resolved address, is passed on, so the certificate
        // is checked against the name that was asked for.
        return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
        // autoClose true means closing the TLS socket also closes the TCP socket beneath it.
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, target, port, true);
        SSLParameters parameters = sslSocket.getSSLParameters();
        // With "HTTPS" set, the handshake fails when the certificate does not match target;
        // without it, SSLSocket checks no host name.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(parameters);
        // Handshaking here makes certificate and name failures surface as an IOException during
        // connect rather than on the first read.
        sslSocket.startHandshake();
        return sslSocket;
    }
}
