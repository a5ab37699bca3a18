/*
 * Drives the login WebView for AuthDialog and shows its progress dialog while pages load. When
 * navigation reaches the redirect URI, it closes the dialog and reports success or cancel to the
 * listener. A load error closes the dialog and reports the error code.
 */
package com.bridetro.vkontakte;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AuthPageClient extends WebViewClient {
    final AuthDialog dialog;

    AuthPageClient(AuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // startsWith also matches the redirect URI followed by a query or fragment, which is where
        // the token arrives. dialog.dismiss installs the blocking client and destroys the WebView
        // before the listener runs.
        if (url.startsWith(VkAuthorizer.REDIRECT_URI)) {
            dialog.dismiss();
            dialog.dismissProgress();
            if (containsToken(url)) {
                AccessToken accessToken = VkAuthorizer.parseToken(url);
                if (dialog.listener != null) {
                    dialog.listener.onSuccess(accessToken);
                }
            }  else {
                if (dialog.listener != null) {
                    dialog.listener.onCancel();
                }
            }
        } else if (!dialog.progressDialog.isShowing())
                dialog.progressDialog.show();
    }

    private boolean containsToken(String url) {
        // Any occurrence of access_token in the URL counts as success; otherwise onCancel fires.
        return url.contains("access_token");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        dialog.dismissProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        dialog.dismiss();
        dialog.dismissProgress();
        if (dialog.listener != null)
            dialog.listener.onError(errorCode);
    }
}
