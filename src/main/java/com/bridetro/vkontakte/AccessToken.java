/*
 * Holds what VkAuthorizer.parseToken reads from the login redirect URL: the user id, the access
 * token and the expires_in value. ApiClient reads the first two for each call.
 */
package com.bridetro.vkontakte;

import java.io.Serializable;

public class AccessToken implements Serializable {

    private String userId;
    private String token;
    private long expires;

    public AccessToken(String userId, String token, long expires) {
        this.userId = userId;
        this.token = token;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
