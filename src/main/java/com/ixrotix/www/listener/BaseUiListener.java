/*
 * Handles the result of a QQ login. On success, onComplete takes the openid and access token from
 * the reply, hands them to the shared Tencent instance and starts an asynchronous profile fetch
 * that replaces the stored UserQQInfoDetail row. It then sends a signed POST to the server right
 * away. The server reply either shows its errmsg header as a toast or replaces the stored
 * UserLoginInfo row with the parsed body. Errors and cancellation show a toast.
 */
package com.ixrotix.www.listener;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.communication.StringHeaderRequest;
import com.ixrotix.www.communication.StringHeaderResponseItem;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.entity.UserQQInfoDetail;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.VolleyUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * QQ登录的回调: 保存QQ用户信息, 并用openid登录server(thtype 0)
 */
public class BaseUiListener implements IUiListener {

    private static final String TAG = BaseUiListener.class.getSimpleName();
    private final Activity activity;
    /**
     * Written in onComplete before sendQQLoginRequest runs; read later, when Volley asks the
     * request for its headers and params.
     */
    private String openid;

    public BaseUiListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object o) {
        // The QQ SDK delivers the login reply as a JSONObject; optString gives an empty string for
        // a missing key rather than null.
        JSONObject answer = (JSONObject) o;
        Log.d(TAG, "QQ登录返回: " + answer);
        openid = answer.optString("openid");
        Tencent tencent = MyApplication.getmTencent();
        // Openid and token are set on the Tencent instance before getQQToken() is read for the
        // UserInfo call below.
        tencent.setOpenId(openid);
        tencent.setAccessToken(answer.optString("access_token"), answer.optString("expires_in"));
        new UserInfo(activity, tencent.getQQToken()).getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object profile) {
                UserQQInfoDetail userQQInfoDetail = new Gson().fromJson(profile.toString(), UserQQInfoDetail.class);
                // Deleting before saving leaves only the newly fetched profile row from this path.
                DataSupport.deleteAll(UserQQInfoDetail.class);
                userQQInfoDetail.save();
            }

            @Override
            public void onError(UiError uiError) {
                Log.d(TAG, "QQ用户信息获取失败: " + uiError);
            }

            @Override
            public void onCancel() {
            }
        });
        // Runs immediately, without waiting for the profile fetch, so the two calls can finish in
        // either order.
        sendQQLoginRequest();
    }

    @Override
    public void onError(UiError uiError) {
        Toast.makeText(activity, "QQ登录失败: " + uiError.errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(activity, "取消QQ登录", Toast.LENGTH_SHORT).show();
    }

    private void sendQQLoginRequest() {
        String url = "https://www.app-backend.example//app/UserAuthorProvider/QQLogin";
        StringHeaderRequest qqLoginRequest = new StringHeaderRequest(Request.Method.POST, url,
                new Response.Listener<StringHeaderResponseItem>() {
                    @Override
                    public void onResponse(StringHeaderResponseItem response) {
                        Map<String, String> headers = response.GetHeaders();
                        // The map from toItem is case-insensitive, so errmsg matches in any case.
                        // When it is present, the body is not parsed and nothing is stored.
                        if (headers.containsKey("errmsg")) {
                            Toast.makeText(activity, headers.get("errmsg"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        UserLoginInfo userLoginInfo = new Gson().fromJson(response.GetBody(), UserLoginInfo.class);
                        // Gson returns null for an empty body; the stored login is then left as it
                        // was.
                        if (userLoginInfo != null) {
                            DataSupport.deleteAll(UserLoginInfo.class);
                            userLoginInfo.save();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG, "QQ登录server失败: " + volleyError);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the signature goes out as a header: signHeader returns a new map holding
                // just magpiesign, computed over these four fields sorted by key (deviceid,
                // openid, thtype, timespan).
                Map<String, String> headers = new TreeMap<>();
                headers.put("openid", openid);
                headers.put("deviceid", DeviceUtil.getMac());
                headers.put("timespan", DeviceUtil.getTime());
                headers.put("thtype", "0");
                return VolleyUtil.signHeader(headers);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The form body carries the same four fields that the signature covers.
                Map<String, String> map = new HashMap<>();
                map.put("openid", openid);
                map.put("deviceid", DeviceUtil.getMac());
                map.put("timespan", DeviceUtil.getTime());
                map.put("thtype", "0");
                return map;
            }
        };
        // The tag lets a caller cancel this request through the queue's cancelAll.
        qqLoginRequest.setTag("qqLoginRequest");
        MyApplication.getQueue().add(qqLoginRequest);
    }
}
