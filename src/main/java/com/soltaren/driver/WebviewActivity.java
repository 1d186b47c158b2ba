package com.soltaren.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "web_url" extra (terms, privacy policy, legal).
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        WebView wvWebview = (WebView) findViewById(R.id.wvWebview);
        // Links followed from the page open here rather than in a browser
        wvWebview.setWebViewClient(new WebViewClient());
        // The address comes only from the launching Intent, so a recreated activity loads the same
        // page again from the start.
        wvWebview.loadUrl(getIntent().getStringExtra("web_url"));
    }
}
