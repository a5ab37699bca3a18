/*
 * Returning true from shouldOverrideUrlLoading keeps the WebView from loading any further URL.
 * AuthDialog installs this client before destroying its WebView.
 */
package com.bridetro.vkontakte;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class BlockingWebViewClient extends WebViewClient {
    final AuthDialog dialog;

    BlockingWebViewClient(AuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }

}
