/*
 * Loads the URL from the "url" extra into the layout's WebView. Each title the page reports is
 * copied to the screen through BaseActivity.setTitleText.
 */
package com.quavito.app.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.media.loader.BaseActivity;
import cn.qshareapp.android.R;

/**
 * Shows the web page named by the "url" extra (the terms of service, the privacy policy), with
 * the page's title in the title bar.
 */
public class WebViewActivity extends BaseActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Called again for each new page, so the bar follows navigation.
                setTitleText(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

}
