/*
 * Sends one signed GET request to a VK API method and returns the response body as text. callApi
 * merges the caller's arguments with the app id, signs them with md5Hex over the user id and the
 * sorted pairs, and builds an HTTPS query from access_token, the pairs and sig. It reads the reply
 * through readStream. A failed URI build or a failed request yields null instead of an exception.
 */
package com.bridetro.vkontakte;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApiClient {


    public static String callApi(String appId, AccessToken token, String method,  Bundle args) {
        // token must be non-null; VkAuthorizer.callApi checks this before calling here.
        String userId = token.getUserId();
        String accessToken = token.getToken();
        // A TreeMap keeps the keys sorted, so the signature string and the query both list
        // parameters alphabetically whatever order the Bundle gives. A caller key named api_id is
        // overwritten by the app id.
        TreeMap<String, String> parameters = new TreeMap<String, String>();
        for (String key : args.keySet()) {
            // Values are read with getString, so each argument is expected to be a String.
            parameters.put(key, args.getString(key));
        }
        parameters.put("api_id", appId);
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        // access_token goes first in the query and is left out of the signature string.
        pairs.add(new BasicNameValuePair("access_token", accessToken));
        StringBuffer hash = new StringBuffer();
        // Example: user id 42, argument count=5 and app id 7 give the string 42api_id=7count=5,
        // whose MD5 hex becomes sig.
        hash.append(userId);
        for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            hash.append(key + "=" + value);
            pairs.add(new BasicNameValuePair(key, value));
        }
        String sig = md5Hex(hash.toString());
        pairs.add(new BasicNameValuePair("sig", sig));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        URI uri;
        try {
            String query = URLEncodedUtils.format(pairs, "UTF-8");
            // Port -1 keeps the scheme's default port, and the path is method/ followed by the
            // method name. The query is already URL-encoded as UTF-8; a method name that makes the
            // URI invalid returns null.
            uri = URIUtils.createURI("https", "api.vkontakte.ru", -1, String.format("method/%s", method),
                    query, null);
        }catch (URISyntaxException e) {
            return null;
        }
        HttpGet request = new HttpGet(uri);
        String response = null;
        try {
            // Any exception while executing or reading leaves response null.
            HttpResponse httpResponse = httpClient.execute(request);
            InputStream is = httpResponse.getEntity().getContent();
            response = readStream(is);
        } catch (Exception ex) {

        }
        return response;
    }

    /**
     * Reads the whole stream line by line, so every line, including the last, ends with "\n", and
     * CR LF endings become "\n". An IOException mid-read returns the text read so far, and the
     * stream is closed either way. Bytes are decoded with the platform default charset.
     */
    private static String readStream(InputStream is) {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        return sb.toString();
    }

    /**
     * Returns the MD5 of the message's UTF-8 bytes as lowercase hex, or null if hashing throws.
     */
    private static String md5Hex(String message) {
        String digest = null;
        try {
           MessageDigest md = MessageDigest.getInstance( "MD5" );
           md.update( message.getBytes( "UTF8" ) );
           byte[] digestBytes = md.digest();

           // converting byte array to Hexadecimal String
           StringBuffer sb = new StringBuffer();
           for(int i=0, l=digestBytes.length; i<l; i++) {
               // & 0xff turns the signed byte into 0..255 so %02x prints exactly two digits; byte
               // -1 becomes "ff". The 16 digest bytes give 32 characters.
               sb.append(String.format("%02x", digestBytes[i]&0xff));
           }

           digest = sb.toString();

       } catch( Exception e ) {
       }
       return digest;
    }
}
