/*
 * Shows a portal page in a WebView inside a pull-to-refresh layout, loading the URL stored under
 * "nameKey" in the "MyPrefs" preferences. The Callback client steers navigation. Links outside the
 * portal's classes path open in an external app, and other classes pages except attendance.php
 * open in SupportActivity. Starting any page whose URL lacks "/attendance.php" clears the
 * preferences and opens SupportActivity. Page script reaches javascriptInterface as "Android" to
 * schedule a repeating notification-service alarm and to compare app versions. A load error hides
 * the WebView behind the error text through the shared loadError flag until a refresh resets it.
 */
package com.evvomex.GgtEducare;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;

public class AttendanceFragment extends Fragment {
    WebView webView;
    SwipeRefreshLayout swipeRefreshLayout;
    String url;
    TextView err;
    ProgressBar progressBar;
    /**
     * Set by notificationUrl each time the page asks for notifications; the latest PendingIntent
     * and AlarmManager are kept here.
     */
    PendingIntent pintent;
    AlarmManager alarm;
    Calendar cal;
    /**
     * loadError is 1 after a load error and 0 otherwise; onPageFinished only reveals the WebView
     * while it is 0, so a refresh resets it first.
     */
    int loadError=0,versionCode=0;

    /**
     * Covers the content until the first page finishes, then stays hidden.
     */
    View cover;
    /**
     * Returns true only when an active network exists and reports connected; a null active network
     * counts as offline.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager cm=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info= cm.getActiveNetworkInfo();
        return (info!=null && info.isConnected());
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp;
        // A missing "nameKey" entry yields an empty string, which is then passed to loadUrl as is.
        sp=getActivity().getApplicationContext().getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
        url=sp.getString("nameKey","");
        // Fixed at 1; checkVersion compares the page's version against it, and getVersion reports
        // it.
        versionCode=1;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_master, container, false);

        swipeRefreshLayout= (SwipeRefreshLayout)v.findViewById(R.id.sw);
        webView = (WebView)v.findViewById(R.id.webview);
        err=(TextView)v.findViewById(R.id.err);
        progressBar=(ProgressBar)v.findViewById(R.id.ld);
        cover=v.findViewById(R.id.sv);

        webView.getSettings().setJavaScriptEnabled(true);
        // The client is attached before loadUrl so the first load's start, error and finish
        // callbacks already go through Callback.
        webView.setWebViewClient(new Callback());
        webView.loadUrl(url);
        // Script on the page calls these methods through the global name "Android".
        webView.addJavascriptInterface(new javascriptInterface(  getActivity() ),"Android");
        CookieManager cookieManager = CookieManager. getInstance();

        // Before KitKat the sync manager must exist before onPageFinished calls
        // CookieSyncManager.getInstance().sync(), which runs on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            CookieSyncManager.createInstance(  getActivity().getApplicationContext());
        }
        cookieManager.setAcceptCookie(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh only reloads while online; offline it stops the spinner and shows the
                // alert instead.
                if(isNetworkAvailable()){
                    // Cleared first so onPageFinished may reveal the WebView again after an
                    // earlier error.
                    loadError=0;
                    webView.reload();
                    swipeRefreshLayout.setRefreshing(true);
                    err.setVisibility(View.GONE);
                }else{
                    swipeRefreshLayout.setRefreshing(false);
                    ShowNetworkAlert();
                }
            }
        });
        return v;
    }
    /**
     * Builds a cancelable dialog whose single OK button just dismisses it; shared by the refresh
     * listener and link handling.
     */
    public void ShowNetworkAlert() {
        AlertDialog.Builder builder= new AlertDialog.Builder(  getActivity());
        builder.setCancelable(true);
        builder.setTitle("No Internet Connection !");
        builder.setMessage("Please check your internet connection and try again.");
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog= builder.create();
        dialog.show();
    }
    public class javascriptInterface{
        Context mContext;
        javascriptInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void notificationUrl(String nurl){
            cal = Calendar.getInstance();
            // The first run is 10*60*1000 = 600000 ms from now, and the same interval is used for
            // repeats.
            cal.setTimeInMillis(System.currentTimeMillis()+10*60*1000);
            Intent intent = new Intent(getActivity(),
                    notificationService.class);
            intent.putExtra("nurl",nurl);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later call
            // replaces the "nurl" extra, and setRepeating replaces the earlier alarm for that
            // intent instead of adding a second one.
            pintent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // Start service every 600 Second
            alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),10*60 * 1000, pintent);

        }@JavascriptInterface
        public void checkVersion(int version){
            // Example: the page passes 2, so 1 < 2 and a non-cancelable dialog appears; passing 1
            // or lower does nothing.
            if(versionCode < version){
                AlertDialog.Builder builder= new AlertDialog.Builder(  getActivity());
                builder.setCancelable(false);
                builder.setTitle("Version Out of Date");
                builder.setMessage("You are using an old version of this application. Please Upgrade your app for best app experience.");
                builder.setNegativeButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appPackageName =   getActivity().getApplicationContext().getPackageName();
                        // Tries the store app's market scheme first and falls back to the web
                        // store page when no app handles it; finishAffinity then closes this
                        // task's activities either way.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        getActivity().finishAffinity();
                    }
                });
                AlertDialog dialog= builder.create();
                dialog.show();
            }
        }
        @JavascriptInterface
        public String getVersion(){
            // Always returns "1" as text, since versionCode is set to 1 in onCreate.
            return String.valueOf(versionCode);
        }
    }
    public class Callback extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the page and shows the error text; loadError=1 keeps onPageFinished from
            // showing the page again.
            webView.setVisibility(View.GONE);
            err.setVisibility(View.VISIBLE);
            loadError=1;

        }
        @Override
        public void onPageStarted(WebView view, String urlStart, Bitmap favicon){
            err.setVisibility(View.GONE);
            // Any page start whose URL lacks "/attendance.php", redirects included, wipes every
            // "MyPrefs" entry and opens SupportActivity on a fixed portal page; commit writes
            // synchronously before the activity starts.
            if(!(urlStart.contains("/attendance.php"))){

                getActivity().getApplicationContext().getSharedPreferences(
                        "MyPrefs", Context.MODE_PRIVATE).edit().clear().commit();
                Intent intent = new Intent( getActivity(), SupportActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url","https://portal.example/classes/prta.php");
                intent.putExtra("FA","true");

                startActivity(intent);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Offline, the alert is shown and control falls through to return true, so the WebView
            // does not load the link.
            if(!isNetworkAvailable()){
                ShowNetworkAlert();
            }else{
                // Example: a link to another site opens externally; ".../classes/x.php" opens
                // SupportActivity; ".../classes/attendance.php" returns false, so the WebView
                // loads it itself.
                if(!(url.startsWith("https://portal.example/classes/"))){
                    //Load in external browser
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }else{
                    if(!(url.contains("/attendance.php"))){
                        Intent intent = new Intent( getActivity(), SupportActivity.class);
                        intent.putExtra("url",url);

                        startActivity(intent);
                    }
                    else{
                        return false;
                    }
                }
            }
            // Reached when offline or after starting SupportActivity; true stops the WebView from
            // loading the URL.
            return true;

        }
        @Override
        public void onPageFinished(WebView view,String url){
            // Runs after success and after error alike, so the progress bar, refresh spinner and
            // cover are always cleared.
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // After an error the WebView stays hidden behind the error text until a refresh clears
            // loadError.
            if(loadError==0)
                view.setVisibility(View.VISIBLE);
            cover.setVisibility(View.GONE);
            // Flushes cookies accepted during the load to storage.
            CookieSyncManager.getInstance().sync();
        }
    }


}
