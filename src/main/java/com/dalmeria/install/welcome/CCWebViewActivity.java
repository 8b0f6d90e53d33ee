/*
 * Shows one web page full screen. start() puts the URL in an Intent extra named "url". onCreate()
 * builds a FrameLayout that holds a WebView, installs a client that refuses links that do not
 * begin with http, and loads the URL from that extra.
 */
package com.dalmeria.install.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * 使用WebView的Activity
 */

public class CCWebViewActivity extends Activity {


    /**
     * The URL travels under the key "url", the same key onCreate reads back with getStringExtra.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context,CCWebViewActivity.class);
        intent.putExtra("url",url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);
        setContentView(rootLayout);
        WebView webView = new WebView(this);
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL beginning with http, https included, falls through to default handling.
                // Every other scheme returns true, so the WebView neither loads it nor hands it
                // elsewhere.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    return true;  //非http协议的URL不加载
                }
            }    } );
        // Loading starts before the WebView is attached to the root layout; the page appears once
        // addView runs.
        webView.loadUrl(getIntent().getStringExtra("url"));
        rootLayout.addView(webView);
      }
}
