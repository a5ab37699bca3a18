/*
 * Wraps the caller's listener. It stores a successful token on the VkAuthorizer before passing it
 * on, so callApi already works inside onSuccess, and cancel and error pass through unchanged. The
 * wrapped listener must be non-null.
 */
package com.bridetro.vkontakte;

class ForwardingListener implements AuthListener {
    final VkAuthorizer authorizer;
    final AuthListener listener;

    ForwardingListener(VkAuthorizer authorizer, AuthListener listener) {
        this.authorizer = authorizer;
        this.listener = listener;
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    public void onSuccess(AccessToken token) {
        this.authorizer.token = token;
        listener.onSuccess(token);
    }

    @Override
    public void onCancel() {
        listener.onCancel();
    }
}
