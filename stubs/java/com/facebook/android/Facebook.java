/*
 * Stand-in for the Facebook Android SDK's session and Graph request class (com.facebook.android.Facebook):
 * only the calls the app makes. Signing in is refused (DialogListener.onError) unless a test has
 * called signInForTests with a token first. request() adds the session's access_token, as the SDK
 * does, and posts to the Graph host over plain HTTP (through the JVM's proxy settings), form fields
 * as multipart/form-data and byte arrays as file parts, and returns the reply body.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

    private static final String GRAPH_BASE_URL = "http://graph.facebook.com/";
    private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

    private static volatile String grantedToken;

    private final String appId;
    private String accessToken;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * Lets the next sign-ins succeed with the given token; null refuses them again.
     */
    public static void signInForTests(String token) {
        grantedToken = token;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        String token = grantedToken;
        if (token == null) {
            listener.onError(new DialogError("Sign-in refused for app " + appId));
            return;
        }
        Bundle values = new Bundle();
        values.putString("access_token", token);
        listener.onComplete(values);
    }

    /** The token sign-ins are granted now (null while refused): the one the Graph host accepts. */
    public static String grantedToken() {
        return grantedToken;
    }

    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        if (accessToken != null) {
            params.putString("access_token", accessToken);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(GRAPH_BASE_URL + graphPath).openConnection();
        try {
            conn.setRequestMethod(httpMethod);
            if ("POST".equals(httpMethod)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                OutputStream os = conn.getOutputStream();
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    os.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
                    if (value instanceof byte[]) {
                        os.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"\r\n"
                                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                        os.write((byte[]) value);
                    } else {
                        os.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value).getBytes("UTF-8"));
                    }
                    os.write("\r\n".getBytes("UTF-8"));
                }
                os.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                os.close();
            }
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public String logout(Context context) throws IOException {
        accessToken = null;
        return "true";
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
