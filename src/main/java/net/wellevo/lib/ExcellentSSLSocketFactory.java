package net.wellevo.lib;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the HTTP client of the monetization server calls. It keeps the default certificate checks and
 * follows the JVM settings (https.proxyHost / https.proxyPort, http.proxyHost / http.proxyPort).
 */
public class ExcellentSSLSocketFactory {

    public static HttpClient getNewHttpClient() {
        return HttpClients.createSystem();
    }
}
