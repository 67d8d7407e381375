/*
 * Sets up process-wide singletons once in onCreate: the LitePal database, a Volley queue, the QQ
 * Tencent instance, the WeChat API and the input method manager. It hands them out through static
 * fields and getters, which stay null until onCreate has run. The queue's HurlStack passes every
 * request url through mapUrl, so setting the system property server redirects all Volley traffic.
 * clearLoginInfo deletes every stored row of the four login tables.
 */
package com.ixrotix.www.application;

import android.app.Application;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.entity.UserQQInfoDetail;
import com.ixrotix.www.entity.UserWXInfoDetail;
import com.ixrotix.www.entity.UserWXLoginInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.net.URI;

import org.litepal.LitePal;
import org.litepal.crud.DataSupport;

/**
 * 全局Application: 请求队列, 本地数据库, 微信与QQ的实例
 */
public class MyApplication extends Application {

    private static Context context;
    private static RequestQueue queue;
    private static Tencent mTencent;
    public static IWXAPI iwxapi;
    public static InputMethodManager imm;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Must run before any DataSupport read or write, such as clearLoginInfo or the login
        // callbacks.
        LitePal.initialize(context);
        queue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // The rewriter is called for each request, and mapUrl reads the property at that
                // moment, so a value set after onCreate still takes effect.
                return mapUrl(originalUrl);
            }
        }));
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        iwxapi.registerApp("YOUR_WX_APP_ID");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * When the system property "server" holds a base address (http://127.0.0.1:PORT), a request
     * goes to that base with its own path and query; unset, the url stays as written.
     */
    public static String mapUrl(String url) {
        String server = System.getProperty("server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return server + uri.getRawPath() + query;
    }

    public static Context getContext() {
        return context;
    }

    public static RequestQueue getQueue() {
        return queue;
    }

    public static Tencent getmTencent() {
        return mTencent;
    }

    /** 退出登录: 清除本地保存的登录信息以及QQ和微信的用户信息 */
    public static void clearLoginInfo() {
        DataSupport.deleteAll(UserLoginInfo.class);
        DataSupport.deleteAll(UserQQInfoDetail.class);
        DataSupport.deleteAll(UserWXLoginInfo.class);
        DataSupport.deleteAll(UserWXInfoDetail.class);
    }
}
