/*
 * Shows the URL stored under "notice" in "MyPrefs" in a WebView with pull-to-refresh, error text,
 * a progress bar and a loading cover. Its Callback keeps pages in the portal's classes path inside
 * the WebView, except viewnotice.php, which opens in SupportActivity. Other links open in an
 * external app, and taps while offline show an alert instead. The loadError flag is shared by the
 * error callback, the refresh listener and onPageFinished, so after an error the page stays hidden
 * until a successful refresh.
 */
package com.evvomex.GgtEducare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class NoticeFragment extends Fragment {
    WebView webView;
    SwipeRefreshLayout swipeRefreshLayout;
    String url;
    TextView err;
    ProgressBar progressBar;
    View cover;
    /**
     * 1 after a load error and 0 otherwise; onPageFinished shows the WebView only while it is 0.
     */
    int loadError=0;
    /**
     * Returns true only when an active network exists and is connected; no active network counts
     * as offline.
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
        sp=getActivity().getApplicationContext().getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
        // A missing "notice" entry gives an empty string, which is loaded as the URL unchanged.
        url=sp.getString("notice","");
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
        // The client is set before loadUrl so the first load already reports errors and completion
        // to Callback.
        webView.setWebViewClient(new Callback());
        webView.loadUrl(url);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets loadError before reloading so the refreshed page can become visible;
                // offline it stops the spinner and alerts instead.
                if (isNetworkAvailable()) {
                    loadError = 0;
                    webView.reload();
                    swipeRefreshLayout.setRefreshing(true);
                    err.setVisibility(View.GONE);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    ShowNetworkAlert();
                }
            }
        });
                return v;
    }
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
    public class Callback extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.GONE);
            err.setVisibility(View.VISIBLE);
            loadError=1;

        }
        @Override
        public void onPageStarted(WebView view, String urlStart, Bitmap favicon){
            // Only clears the error text; it neither clears preferences nor redirects on page
            // start.
            err.setVisibility(View.GONE);


        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Offline taps are cancelled with true after showing the alert.
            if(!isNetworkAvailable()){
                ShowNetworkAlert();
                return true;
            }
            if(!(url.startsWith("https://portal.example/classes/"))){
                //Load in external browser
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }else{
                // Example: ".../classes/viewnotice.php?id=3" opens SupportActivity with that URL,
                // while ".../classes/list.php" reaches return false and loads here.
                if((url.contains("/viewnotice.php"))){
                    Intent intent = new Intent( getActivity(), SupportActivity.class);
                    intent.putExtra("url",url);
                    startActivity(intent);
                    return true;
                }

            }


            // False lets the WebView itself load portal classes pages other than viewnotice.php.
            return false;

        }
        @Override
        public void onPageFinished(WebView view,String url){
            // Runs after errors too, so the spinner and cover are always cleared even when the
            // page stays hidden.
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if(loadError==0)
                webView.setVisibility(View.VISIBLE);
            cover.setVisibility(View.GONE);
        }
    }
}
