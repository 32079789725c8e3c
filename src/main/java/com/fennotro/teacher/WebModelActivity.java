package com.fennotro.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennotro.R;
import com.fennotro.module.FennotroRequest;

import org.json.JSONObject;

/**
 * Shows a template's page (extra url). Files uploaded for it reach the page through setData and
 * are kept in FennotroRequest.mTemplet_json; confirming returns RESULT_OK with that JSON as
 * extra "templet".
 */
public class WebModelActivity extends Activity {
    private static WebModelActivity sInstance;
    private WebView mWebView;

    /** The template screen that is open, or null. */
    public static WebModelActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_model);
        mWebView = (WebView) findViewById(R.id.web_model);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
        findViewById(R.id.web_model_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("templet", FennotroRequest.mTemplet_json.toString()));
                finish();
            }
        });
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /** Hands the url of the file uploaded as fileName to the page's setData(fileName, url). */
    public void setData(String fileName, String url) {
        try {
            FennotroRequest.mTemplet_json.put(fileName, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mWebView.loadUrl("javascript:setData(" + JSONObject.quote(fileName) + "," + JSONObject.quote(url) + ")");
    }
}
