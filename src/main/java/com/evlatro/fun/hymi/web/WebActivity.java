/*
 * Shows a web page inside the base title bar layout. The body is inflated first so that the
 * WebView exists. Then the title and the address come from the title and url extras, with
 * JavaScript on and followed links kept inside this WebView.
 */
package com.evlatro.fun.hymi.web;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlatro.fun.hymi.R;
import com.evlatro.fun.hymi.base.MainActivity;

/**
 * 功能：网页，标题取 "title"，地址取 "url"
 **/
public class WebActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBodyView(R.layout.activity_web);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
