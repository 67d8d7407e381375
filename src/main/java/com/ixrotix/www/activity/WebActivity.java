/*
 * Shows an article page in a WebView and lets the page's script call back into the app through a
 * bridge object registered as "YwapiObject". onCreate reads the url, articleid and isFromFav
 * extras and the last stored UserLoginInfo, then initViews configures the WebView and loads the
 * url. Bridge calls from the page can return the openid, close the activity, open the login or
 * comments screen, show a share chooser, or start a favourite request. That request posts headers
 * and parameters through the shared Volley queue. Its outcome goes through webActivityHandler into
 * favState and isFav, and on success it is also passed back to the page through showFavResult.
 */
package com.ixrotix.www.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixrotix.www.R;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.communication.StringHeaderRequest;
import com.ixrotix.www.communication.StringHeaderResponseItem;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.JzfbWebClient;
import com.ixrotix.www.util.QQShare;
import com.ixrotix.www.util.VolleyUtil;
import com.ixrotix.www.util.WXShare;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WebActivity extends AppCompatActivity {
    // 待接受的成员变量
    private String articleid, receivedSharedUri, receivedTitle, receivedDescription, receivedSharedImage, openid, token, url;

    // View控件
    private ProgressBar pb_activity_web_progress;
    private WebView wv_activity_web_content;
    private WebSettings webSettings;
    private static final String TAG = WebActivity.class.getSimpleName();

    // server请求参数键名
    private static final String DEVICEID = "deviceid", TIMESPAN = "timespan", TOKEN = "token", ARTICLEID = "articleid";

    // 缓存路径名
    private String APP_CACHE_DIRNAME = "/web_cache";

    // 收藏状态 & 标识是否从收藏列表进入
    private int isFav, isFromFav;

    // 收藏状态消息的what
    private static final int GETISFAV = 1234;

    // 本activity
    private WebActivity webActivity;

    // 收藏状态
    private int favState = 999;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // 本activity
        webActivity = this;

        // 待接受数据
        Intent intent = getIntent();

        // 来自收藏列表?收藏变量赋值不同
        isFromFav = intent.getIntExtra("isFromFav", 0);
        // url is loaded as-is in initViews, while articleid is the value sent with favourite and
        // comment requests.
        url = intent.getStringExtra("url");
        articleid = intent.getStringExtra("articleid");


        // 读取openid & token
        UserLoginInfo u = DataSupport.findLast(UserLoginInfo.class);
        // With no login record, openid and token become empty strings rather than null.
        // sendFav2Server's TextUtils.isEmpty check then treats the user as logged out, and
        // sendOpenid2Web returns an empty string.
        if (u != null) {
            Log.d(TAG, String.valueOf(u));
            openid = u.getOpenid();
            token = u.getToken();
            Log.d(TAG, "url: " + url);
            Log.d(TAG, "openid: " + openid);
        } else {
            openid = "";
            token = "";
        }

        // 初始化控件属性
        initViews();
    }

    /**
     * Must run after setContentView because it looks views up by id. The bridge is added before
     * loadUrl so the loaded page can reach YwapiObject.
     */
    private void initViews() {
        // 进度条
        pb_activity_web_progress = (ProgressBar) findViewById(R.id.pb_activity_web_progress);
        pb_activity_web_progress.setVisibility(View.VISIBLE);

        // webView
        wv_activity_web_content = (WebView) findViewById(R.id.wv_activity_web_content);
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        Log.d(TAG, "cacheDirPath: " + cacheDirPath);
        // The page setup below is the same as in WebTitleActivity, so a change here likely belongs
        // there too.
        webSettings = wv_activity_web_content.getSettings();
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


        // 设置自定义客户端
        wv_activity_web_content.setWebViewClient(new JzfbWebClient(pb_activity_web_progress));
        // 设置自定义JS接口
        wv_activity_web_content.addJavascriptInterface(new JavaScriptInterface(this), "YwapiObject");
        // 加载url
        wv_activity_web_content.loadUrl(url);

    }

    /**
     * JS 调用java方法的桥梁
     * java调用JS方法
     * webView.loadUrl("javascript:methodOrVariable");
     * 在JSINterface中声明非自定义方法的话method都需要写上@JavaScriptInterface
     */
    class JavaScriptInterface {
        Context mContext;

        public JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * 返回openid至web|Fun1
         */
        @JavascriptInterface
        public String sendOpenid2Web() {
            Log.d("Web调用了", "sendOpenid2Web");
            Log.d("sendOpenid2Web", openid);
            // Returns the openid set in onCreate; it is an empty string when no login record was
            // found.
            return openid;
        }

        /**
         * 销毁本webActivity|Fun2
         */
        @JavascriptInterface
        public void wvdestroy() {
            Log.d("Web调用了", "wvdestroy");
            // Closing the activity leads to onDestroy, which blanks, clears and destroys the
            // WebView.
            finish();
        }

        /**
         * 测试弹框用|Fun3
         */
        @JavascriptInterface
        public void toast(String toast) {
            // Shows whatever text the page passes in, for a long duration.
            Toast.makeText(WebActivity.this, toast, Toast.LENGTH_LONG).show();
        }

        /**
         * 未登录，跳转到登录页|Fun4
         */
        @JavascriptInterface
        public void notifyLogin() {
            Log.d("Web调用了", "notifyLogin");
            AlertDialog.Builder dialog = new AlertDialog.Builder(WebActivity.this);
            dialog.setTitle("请登录");
            dialog.setCancelable(false);
            // LoginActivity opens on top of this activity, which stays in the back stack.
            Intent intent = new Intent(WebActivity.this, LoginActivity.class);
            startActivity(intent);
        }

        /**
         * 收藏文章2server|Fun5
         */
        @JavascriptInterface
        public void sendFav2Server(int articleId) {
            // 只有不是从收藏列表进入的时候才进行收藏请求
            if (isFromFav == 0) {
                Log.d("Web调用了", "sendFav2Server");

                // The articleId argument is only logged; the request itself sends the articleid
                // extra read in onCreate.
                String receivedArticleId = String.valueOf(articleId);
                Log.d(TAG, "收藏请求--articleId " + receivedArticleId);
                // When openid is empty, nothing is sent and nothing is reported back to the page.
                if (!TextUtils.isEmpty(openid)) {
                    Log.d(TAG, "收藏请求--已登录--有openid执行了");
                    favOneArticleRequest();
                } else {
                    Log.d(TAG, "收藏请求--未登录--无openid执行了");
                }
            }
        }

        /**
         * 未登录收藏时调用通知登录方法|Fun6
         */
        @JavascriptInterface
        public void sendFav2ServerWhileLogout() {
            // Same behaviour as a direct notifyLogin call from the page.
            notifyLogin();
        }


        /**
         * 跳转到评论页|Fun7
         */
        @JavascriptInterface
        public void toCommentsActivity(String uri) {
            Log.d(TAG, "success!");
            Intent intent = new Intent(WebActivity.this, CommentsActivity.class);

            // With a null uri nothing happens. Otherwise the comments screen gets the uri plus
            // this activity's articleid and token.
            if (uri != null) {
                intent.putExtra("uri", uri);
                intent.putExtra("articleid", articleid);
                intent.putExtra("token", token);
                startActivity(intent);
            }
        }


        /**
         * 分享|Fun8
         */
        @JavascriptInterface
        public void shareFunction(String sharedUri, String title, String sharedImage) {
            // The arguments are kept in fields because the chooser's click listener runs later.
            // Each call overwrites the previous values, and the description is always null.
            receivedSharedUri = sharedUri;
            receivedTitle = title;
            receivedSharedImage = sharedImage;
            receivedDescription = null;

            Log.d(TAG, "sharedFunction executed" + "params: " + sharedUri + "\n"
                    + title + "\n" + sharedImage + "\n" + receivedDescription);
            // These labels serve both as dialog items and as the switch case labels below, so
            // renaming one means changing the matching case.
            final String[] list = new String[]{"微信分享", "分享到朋友圈", "QQ分享"};

            // 最终选择微信 || 朋友圈 || qq分享
            // 0->微信 1->朋友圈
            AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
            builder.setTitle("分享");
            builder.setItems(list, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int witch) {

                    // The tapped index selects the label. For example, tapping the second item
                    // gives list[1], "分享到朋友圈", so WXShare is built with a last argument of 1.
                    switch (list[witch]) {
                        case "微信分享":
                            Log.d(TAG, "clicked 微信分享");
                            Log.d(TAG, "share: " + "\n" +
                                    "uri: " + receivedSharedUri + "\n" +
                                    "title: " + receivedTitle + "\n" +
                                    "descrip: " + receivedDescription + "\n" +
                                    "img: " + receivedSharedImage + "\n");

                            // The WXShare instance is not stored; only its construction is used.
                            new WXShare(receivedSharedUri, receivedTitle, receivedDescription, receivedSharedImage, 0);

                            break;
                        case "分享到朋友圈":
                            Log.d(TAG, "clicked 分享朋友圈");
                            Log.d(TAG, "share: " + "\n" +
                                    "uri: " + receivedSharedUri + "\n" +
                                    "title: " + receivedTitle + "\n" +
                                    "descrip: " + receivedDescription + "\n" +
                                    "img: " + receivedSharedImage + "\n");

                            new WXShare(receivedSharedUri, receivedTitle, receivedDescription, receivedSharedImage, 1);

                            break;
                        case "QQ分享":
                            Log.d(TAG, "clicked qq分享");

                            Log.d(TAG, "share: " + "\n" +
                                    "uri: " + receivedSharedUri + "\n" +
                                    "title: " + receivedTitle + "\n" +
                                    "descrip: " + receivedDescription + "\n" +
                                    "img: " + receivedSharedImage + "\n");
                            // QQShare takes its arguments in a different order from WXShare:
                            // title, description, uri, image, then the activity.
                            QQShare.onClickShare(receivedTitle, receivedDescription, receivedSharedUri,
                                    receivedSharedImage, WebActivity.this);
                            break;
                    }
                }
            });
            builder.show();


        }
    }


    /**
     * 释放资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An empty document replaces the article before clearCache(true) removes cached files,
        // including those on disk, and the WebView is destroyed.
        wv_activity_web_content.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        wv_activity_web_content.clearCache(true);
        wv_activity_web_content.destroy();
    }

    /**
     * 发送收藏请求
     */
    private void favOneArticleRequest() {
        // This local url hides the url field, which still holds the article address.
        String url = "https://www.publisher.example//app/ArticleProvider/FavOneArticle";
        StringHeaderRequest favArticleRequest = new StringHeaderRequest(Request.Method.POST, url,
                new Response.Listener<StringHeaderResponseItem>() {
                    @Override
                    public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                        // StringHeaderResponseItem carries the response headers and body
                        // separately, so an error can arrive in a header on an otherwise
                        // successful response.
                        Map<String, String> header = stringHeaderResponseItem.GetHeaders();
                        String body = stringHeaderResponseItem.GetBody();

                        Log.d(TAG, "收藏请求--" + "header: " + header);
                        Log.d(TAG, "收藏请求--" + "body: " + body);

                        // 收藏失败，存在错误信息的响应头
                        if (header.containsKey("errmsg")) {
                            // An errmsg header is shown as a toast and records -1 through the
                            // handler. The page is not told in this branch.
                            Toast.makeText(WebActivity.this, header.get("errmsg"), Toast.LENGTH_SHORT).show();
                            isFav = -1;
                            Message m = new Message();
                            m.what = GETISFAV;
                            m.obj = isFav;
                            webActivityHandler.sendMessage(m);

                        } else {

                            try {
                                JSONObject jo = new JSONObject(body);
                                // IsFav is read as a string and parsed. For example, {"IsFav":1}
                                // gives "1", then isFav 1, then showFavResult(1). A missing key
                                // gives "", which parseInt rejects with a NumberFormatException
                                // caught below.
                                isFav = Integer.parseInt(jo.optString("IsFav"));

                                Log.d(TAG, "server返回的isFav: " + isFav);

                                Message m = new Message();
                                m.what = GETISFAV;
                                m.obj = isFav;
                                webActivityHandler.sendMessage(m);

                                // 只有不是从收藏列表进入此activity时才调用web方法
                                if (isFromFav == 0)
                                    wv_activity_web_content.loadUrl("javascript:showFavResult(" + isFav + ")");
                            } catch (JSONException | NumberFormatException e) {
                                // On a parse failure only a toast appears; isFav and favState keep
                                // their earlier values and no message is sent.
                                e.printStackTrace();
                                Toast.makeText(WebActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or HTTP error records -1 through the handler, with no toast and no
                // call into the page.
                Log.d(TAG, "收藏请求--" + "error: " + volleyError.toString());
                isFav = -1;
                Message m = new Message();
                m.what = GETISFAV;
                m.obj = isFav;
                webActivityHandler.sendMessage(m);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A TreeMap keeps the keys in sorted order (articleid, deviceid, timespan, token)
                // when they are handed to VolleyUtil.signHeader. The map it returns is what is
                // sent as headers.
                Map<String, String> headers = new TreeMap<>();
                headers.put(ARTICLEID, articleid);
                headers.put(DEVICEID, DeviceUtil.getMac());
                headers.put(TIMESPAN, DeviceUtil.getTime());
                headers.put(TOKEN, token);


                return VolleyUtil.signHeader(headers);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The same four values are also sent as POST form parameters; DeviceUtil is
                // queried again here rather than reusing the header values.
                Map<String, String> params = new HashMap<>();
                params.put(ARTICLEID, articleid);
                params.put(DEVICEID, DeviceUtil.getMac());
                params.put(TIMESPAN, DeviceUtil.getTime());
                params.put(TOKEN, token);
                return params;
            }
        };

        // The tag allows the request to be cancelled on the queue by name.
        favArticleRequest.setTag("favArticleRequest");
        // Volley delivers responses on the main thread by default, which is why the listeners
        // above can show toasts and call loadUrl directly.
        MyApplication.getQueue().add(favArticleRequest);
    }

    /**
     * A Handler built without a Looper binds to the thread that creates this activity, the main
     * thread, so favState and isFav are updated there. favState stays 999 until the first result
     * arrives.
     */
    private Handler webActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GETISFAV: {
                    // m.obj was autoboxed to Integer, so this cast unboxes it. For example, a
                    // failed request posts -1, which sets both favState and isFav to -1.
                    favState = (int) msg.obj;
                    isFav = favState;
                    break;
                }
                default:
                    break;
            }
        }
    };
}
