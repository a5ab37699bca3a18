/*
 * Fetches the body of a GET request as a string, or in unit test mode serves it from a static list
 * of URL stubs. Tests register stubs with addUnitTestStub and reset them with clearStubs;
 * readHttpContent consumes the first stub whose URL fragment appears in the requested URL. In
 * either mode failures surface as exceptions rather than an empty result.
 */
package net.wellevo.lib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.wellevo.lib.exception.PurchaseException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpAdapter {
    /**
     * Static and shared by all instances; entries are matched in insertion order and removed once
     * used.
     */
    private static List<UrlStubInfo> unitTestStubList = new ArrayList<UrlStubInfo>();

    /**
     * Appends without checking for duplicates, so one URL can be stubbed several times to answer
     * successive calls in order.
     */
    public static void addUnitTestStub(String url, String result) {

        Log.d("MONETIZATION", "addUnitTestStub: " + url + " with result: " + result);

        UrlStubInfo urlStubInfo = new UrlStubInfo();
        urlStubInfo.url = url;
        urlStubInfo.document = result;

        unitTestStubList.add(urlStubInfo);
    }

    public static void clearStubs() {
        unitTestStubList.clear();
    }

    /**
     * Returns the first stub whose url occurs inside url and removes it; returning straight after
     * the removal keeps the for-each loop from running on over the changed list.
     */
    private String getUnitTestStub(String url) {

        for (UrlStubInfo urlStubInfo : unitTestStubList) {

            if (url.indexOf(urlStubInfo.url) >= 0) {
                String result = urlStubInfo.document;
                unitTestStubList.remove(urlStubInfo);
                return result;
            }

        }

        return null;
    }
    /**
     * Reads the response body of a GET request; in unit test mode a registered stub is returned instead.
     *
     * @param url full request url
     * @return response body
     */
    public String readHttpContent(String url) {
        Log.d("MONETIZATION", "readHttpContent for url: " + url);
        String content = "";
        if(MonetizationConfiguration.unitTestMode) {
            String unitTestStub = getUnitTestStub(url);
            // A stub document of error502 simulates a failed server call; a URL with no stub left
            // counts as an unexpected request.
            if("error502".equals(unitTestStub)) {
                throw new PurchaseException("Http call received error 502 for url: " + url);
            } else if(unitTestStub == null) {
                throw new RuntimeException("Unexpected http call: " + url);
            }
            content = unitTestStub;
        } else {
            StringBuilder sb = new StringBuilder();
            HttpClient httpClient = ExcellentSSLSocketFactory.getNewHttpClient();
            HttpGet get = new HttpGet(url);

            // Making HTTP Request
            try {
                HttpResponse response = httpClient.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream httpStream = entity.getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpStream));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, so line breaks in the body are
                        // lost.
                        sb.append(line);
                    }
                } else {
                    Log.e("MONETIZATION", "Failed to get http content for " + url);
                    // Unlike readPostHttpContent, a non-200 status throws, with the code, e.g.
                    // 404, in the message.
                    throw new PurchaseException("Http call received error " + statusCode + " for url: " + url);
                }
            } catch (ClientProtocolException e) {
                Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
                throw new PurchaseException("Http call failed: " + e.toString());
            } catch (IOException e) {
                Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
                throw new PurchaseException("Http call failed: " + e.toString());
            }
            content = sb.toString();
        }

        return content;
    }


}
