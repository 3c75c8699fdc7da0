/*
 * Hosts a web page for testing. BaseActivity takes the layout id, and its common title is turned
 * off. initView finds the WebView, and initData enables JavaScript and DOM storage before loading
 * the URL.
 */
package com.cyvetix.tourapp.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvetix.tourapp.R;
import com.cyvetix.tourapp.base.BaseActivity;

/**
 * Shows the page given in the intent's "url" extra, for testing pages inside the app.
 */
public class TestWebViewActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test_web_view;
    }

    @Override
    protected boolean userCommonTitle() {
        return false;
    }

    @Override
    protected void initView() {
        mWebView = findViewById(R.id.web_view);
    }

    @Override
    protected void initData() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
