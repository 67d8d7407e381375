/*
 * Shares a link to QQ through the shared Tencent instance. The title, summary, target url, image
 * url and a fixed app name go into a Bundle under the keys shareToQQ reads, and the listener only
 * logs errors. MyApplication must already have created the Tencent instance.
 */
package com.ixrotix.www.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ixrotix.www.application.MyApplication;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * qq分享
 */
public class QQShare {

    public static void onClickShare(String title, String summary, String targetUrl, String imageUrl, Activity activity) {

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imageUrl);
        params.putString("appName", "返回示例资讯");
        MyApplication.getmTencent().shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
            }

            @Override
            public void onError(UiError uiError) {
                Log.d("qqShare onError", String.valueOf(uiError));
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
