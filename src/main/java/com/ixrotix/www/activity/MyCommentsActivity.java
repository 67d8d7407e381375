/*
 * Shows a comments web page in a WebView for the openid passed in the starting intent. onCreate
 * reads that extra, then initViews builds the page URL, runs it through MyApplication.mapUrl and
 * loads it with a JzfbWebClient.
 */
package com.ixrotix.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ixrotix.www.R;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.util.JzfbWebClient;

public class MyCommentsActivity extends AppCompatActivity {
    private static final String TAG = MyCommentsActivity.class.getSimpleName();
    private WebView webView;
    private String openid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycomments);
        Intent intent=getIntent();
        if (intent!=null){
            // If the extra is missing, openid stays null, and string concatenation then puts the
            // text null into the query.
            openid=intent.getStringExtra("openid");
        }
        initViews();
    }

    private void initViews(){
        //初始化WebView
        webView=(WebView)findViewById(R.id.wv_activity_mycom_web);
        webView.setWebViewClient(new JzfbWebClient(new ProgressBar(this)));
        webView.getSettings();
        webView.loadUrl(MyApplication.mapUrl("https://www.publisher.example/home/MyComments?openid=" + openid));
    }
}
