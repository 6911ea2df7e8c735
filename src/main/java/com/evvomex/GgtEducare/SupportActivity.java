/*
 * Loads the launching intent's "url" extra into a full-screen WebView with JavaScript on. Only an
 * "FA" extra equal to "true" adds the bridge whose login call hands control back to MainActivity.
 */
package com.evvomex.GgtEducare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the portal page in the "url" extra. Started with FA "true" it is the login page, whose
 * "Android" bridge stores the attendance and notice URLs and opens MainActivity.
 */
public class SupportActivity extends Activity {
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks inside this WebView instead of passing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // The constant comes first, so a missing "FA" extra gives false and no bridge.
        if("true".equals(getIntent().getStringExtra("FA"))){
            webView.addJavascriptInterface(new javascriptInterface(this),"Android");
        }
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
    public class javascriptInterface{
        Context mContext;
        javascriptInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void login(String attendanceUrl, String noticeUrl){
            // commit writes synchronously, so MainActivity's check sees a non-empty "nameKey" and
            // does not send the user back to login.
            mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                    .putString("nameKey",attendanceUrl).putString("notice",noticeUrl).commit();
            Intent intent = new Intent(mContext, MainActivity.class);
            // CLEAR_TOP reuses a MainActivity already in the task instead of stacking a second
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
