// Stand-in for the WeChat SDK's WXAPIFactory: WeChat is not installed, so sent requests are kept in
// sentRequests for whoever plays WeChat's part, and answers arrive as Intent extras.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    private static final String TAG = "WXAPI";

    public static final List<BaseReq> sentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());

    /**
     * The context and checkSignature are ignored, and unlike the SDK, nothing checks whether
     * WeChat is installed.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new SimpleWXAPI(appId);
    }

    private static class SimpleWXAPI implements IWXAPI {

        private String appId;

        SimpleWXAPI(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            Log.d(TAG, "registerApp " + appId);
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            sentRequests.add(req);
            Log.d(TAG, "request of type " + req.getType() + " handed on (app " + appId + ")");
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            // Only sign-in answers reach the handler; the SDK's handleIntent also delivers share
            // answers, which give false here.
            if (extras == null || extras.getInt(BaseResp.KEY_COMMAND_TYPE, 0) != SendAuth.TYPE) {
                return false;
            }
            handler.onResp(new SendAuth.Resp(extras));
            return true;
        }
    }
}
