package com.bridetro.vkontakte;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class AuthDialog extends Dialog {

    // The ProgressDialog prompts the users to wait while a page is loading.
    // It will be dismissed after the WebView is done loading.
    ProgressDialog progressDialog;

    AuthListener listener;

    // WebViewClient that blocks any further navigation.
    private final WebViewClient blockingClient = new BlockingWebViewClient(this);

    // WebView showing the authorization page.
    private WebView webView;

    // WebViewClient to manage authorization via webview.
    private WebViewClient pageClient = new AuthPageClient(this);

    static final float[] DIALOG_SIZE = new float[] {280, 440};

    // The authorization url
    private final String url;

    // The context of the Dialog
    private Context context;

    public AuthDialog(Context context, String url,
                      AuthListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.url =  url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog = new ProgressDialog(getContext());
        // We want to show users a progressDialog while pages are loading.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        webView = new WebView(context);
        configureWebView(webView);
        float density = getContext().getResources().getDisplayMetrics().density;
        addContentView(webView, new FrameLayout.LayoutParams(
                (int)(DIALOG_SIZE[0] * density + 0.5f),
                (int)(DIALOG_SIZE[1] * density + 0.5f)));
        webView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        dismissProgress();
        webView.setWebViewClient(blockingClient);
        webView.destroy();
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (IllegalArgumentException ignored) { }
        }
    }

    final void dismissProgress() {
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) { }
        }
    }

    /**
     * Setup the webview on current activity.
     *
     * @param webView the non-null instance of current webview
     */
    private void configureWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(pageClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
    }

    @Override
    public void onBackPressed() {
        dismiss();
        if (listener != null)
            listener.onCancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (webView != null) {
                webView.setWebViewClient(blockingClient);
                webView.destroy();
            }
        } catch (Exception e) {

        }
    }
}
