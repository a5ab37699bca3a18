package com.bridetro.vkontakte;

/**
 * Listener to handle authorization result
 *
 */
public interface AuthListener {

    /**
     * The entry point executed when authorization processed successful.
     *
     * @param token the received access token
     */
    void onSuccess(AccessToken token);

    /**
     * The entry point executed when authorization canceled
     */
    void onCancel();

    /**
     * The entry point executed when authorization error occurs
     *
     * @param errorCode value of error code @see WebViewClient
     */
    void onError(int errorCode);
}
