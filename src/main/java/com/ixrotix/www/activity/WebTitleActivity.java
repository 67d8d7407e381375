/*
 * Shows one of two account pages in a WebView under a title bar with a back button. onCreate reads
 * the openid and title extras and picks the url from the title. initViews then sets the title
 * text, sets up the WebView the same way WebActivity does, and loads the url through
 * MyApplication.mapUrl. No JavaScript bridge is registered here.
 */
package com.ixrotix.www.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrotix.www.R;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.util.JzfbWebClient;

public class WebTitleActivity extends AppCompatActivity {
    private static final String TAG = WebTitleActivity.class.getSimpleName();

    // View 控件
    private WebView webView;
    private ImageView ivBack;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private WebSettings webSettings;

    // 带接受数据
    private String openid, title, url;
    // 缓存路径名
    private String APP_CACHE_DIRNAME = "/web_cache";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_title);

        Intent intent = getIntent();
        if (intent != null) {
            openid = intent.getStringExtra("openid");
            // 标题即栏目
            title = intent.getStringExtra("title");
            Log.d(TAG, "openid is: " + openid);
            // The title chooses the page, with openid appended as a query parameter. For example,
            // "我的评论" with openid "abc" gives .../home/MyComments?openid=abc. Any other title
            // leaves url null, and null is then passed to mapUrl.
            if (title.equals("我的评论"))
                url = "https://www.publisher.example/home/MyComments?openid=" + openid;
            else if(title.equals("我的投稿"))
                url = "https://www.publisher.example/home/MyRepairMessage?openid=" + openid;
        }

        initViews();
    }

    /**
     * 初始化view控件属性
     */
    private void initViews() {
        // 本页返回键
        ivBack = (ImageView) findViewById(R.id.iv_activity_web_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow simply closes this activity.
                finish();
            }
        });
        // 本页标题
        tvTitle = (TextView) findViewById(R.id.tv_activity_web_title);
        webView = (WebView) findViewById(R.id.wv_activity_web_content);
        // The column title passed in the intent doubles as the visible bar text.
        tvTitle.setText(title);
        // 进度条开始
        progressBar = (ProgressBar) findViewById(R.id.pb_activity_web_progress);
        // The bar starts visible; JzfbWebClient receives it below and is the only thing here that
        // can change it later.
        progressBar.setVisibility(View.VISIBLE);
        // webView
        webView = (WebView) findViewById(R.id.wv_activity_web_content);
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        Log.d(TAG, "cacheDirPath: " + cacheDirPath);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//启用JS脚本访问
        // 启用缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 本地dom storage
        webSettings.setDomStorageEnabled(true);
        // 数据库存储API
        webSettings.setDatabaseEnabled(true);
        // 启用window.open
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //webView适配屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 支持多窗口
        webSettings.supportMultipleWindows();
        webSettings.setSupportMultipleWindows(true);

        //load image。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //载入图片
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        webSettings.setNeedInitialFocus(true);
        // The page is loaded only after the client and settings are in place, so the progress bar
        // follows the very first load.
        webView.setWebViewClient(new JzfbWebClient(progressBar));
        // 加载接受的url

        webView.loadUrl(MyApplication.mapUrl(url));

    }
}
