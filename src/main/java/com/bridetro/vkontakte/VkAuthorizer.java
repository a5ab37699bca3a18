/*
 * Entry point for VK. authorize opens an AuthDialog on the OAuth implicit-grant page and, through
 * ForwardingListener, keeps the returned token. callApi then sends signed requests with that token
 * through ApiClient, and throws NotAuthorizedException until a token is set by login or setToken.
 * logout drops the token together with the WebView cookies.
 */
package com.bridetro.vkontakte;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

public class VkAuthorizer {

    /**
     * AuthPageClient treats any page URL beginning with this value as the end of login.
     */
    static final String REDIRECT_URI= "http://api.vkontakte.ru/blank.html";
    private final String authUrl;

    AccessToken token;    // access token for work with VK

    private String clientId;
    
    public VkAuthorizer(String appId) {
        this.clientId = appId;
        // response_type=token makes the token come back in the redirect URL's fragment. The scope
        // is fixed to wall and display to touch.
        authUrl = String.format("https://api.vkontakte.ru/oauth/authorize?client_id=%s&display=touch&response_type=token&redirect_uri=%s&scope=%s",
                appId, REDIRECT_URI, "wall");
    }
    
    public void authorize(Activity activity, AuthListener listener) {
        AuthDialog authDialog = new AuthDialog(activity, authUrl, new ForwardingListener(this, listener));
        authDialog.show();
    }

    public void logout(Context context) {
        token = null;
        // Clearing every WebView cookie means the next authorize starts without the old web
        // session.
        CookieManager.getInstance().removeAllCookie();
    }

    public String callApi(String method, Bundle args) throws NotAuthorizedException {
        if (token == null) {
            throw new NotAuthorizedException(this);
        }
        return ApiClient.callApi(clientId, token, method, args);

    }

    public void setToken(AccessToken token) {
        this.token = token;
    }

    public static AccessToken parseToken(String url) {
        long expiresIn = 0;
        String accessToken = "";
        String userId = "";
        // Everything after the first '#' is parsed; without a '#', indexOf gives -1 and the whole
        // URL is parsed. Example: ...#access_token=abc&expires_in=86400&user_id=42 gives token
        // abc, expires 86400 and user 42. Keys match case-insensitively, and missing keys stay ""
        // or 0.
        String responseString = url.substring(url.indexOf("#") + 1);
        String[] params = TextUtils.split(responseString, "&");
        for (String param : params) {
            String[] keyValue = TextUtils.split(param, "=");
            String key = keyValue[0];
            String value = keyValue[1];
            if ("access_token".equalsIgnoreCase(key)) {
                accessToken = value;
            } else if ("expires_in".equalsIgnoreCase(key)) {
                expiresIn = Long.parseLong(value);
            } else if ("user_id".equalsIgnoreCase(key)){
                userId = value;
            }
        }
        return new AccessToken(userId, accessToken, expiresIn);
    }
}
