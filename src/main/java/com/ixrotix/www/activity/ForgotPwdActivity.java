/*
 * Resets a password in three signed Volley POSTs. The verify-code button reads the mobile number,
 * starts a 30-second button lockout and requests an SMS code; the reply's TaskToken is kept in
 * taskToken. The confirm button validates account, code and new password with InputChecker.
 * sendFixPwdRequest then exchanges sendmobile, taskToken and the code for a second TaskToken,
 * which confirmPwdRequest sends with the new password. A successful final reply replaces the
 * stored UserLoginInfo rows with the returned one and closes the screen. sendmobile and taskToken
 * are set only by the verify-code step, so that step has to come first.
 */
package com.ixrotix.www.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ixrotix.www.R;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.communication.StringHeaderRequest;
import com.ixrotix.www.communication.StringHeaderResponseItem;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.InputChecker;
import com.ixrotix.www.util.VolleyUtil;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class ForgotPwdActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ForgotPwdActivity.class.getSimpleName();
    private static final String SENDMOBILE = "sendmobile";
    private static final String DEVICEID = "deviceid";
    private static final String TIMESPAN = "timespan";
    private static final String SENDTYPE = "sendtype";
    private static final String TASKTOKEN = "TaskToken";
    private static final String TOKEN = "token";
    private static final String VERIFYCODE = "vierycode";
    private static final String NEWPASSWORD = "newpassword";
    private static final String CONFIRMPWD = "confirmpwd";

    /**
     * sendmobile is captured from the account field when a code is requested, and all three
     * requests reuse it.
     */
    private String sendmobile,deviceid,timespan;
    /**
     * sendtype is fixed at "0" and sent only with the code request. taskToken is filled from that
     * request's reply and consumed by sendFixPwdRequest.
     */
    private String sendtype = "0",taskToken,verifyCode;
    /**
     * Filled in performConfirm. account only goes to InputChecker, while pwd is read later by
     * confirmPwdRequest's maps when Volley builds that request.
     */
    private String account,pwd;

    private ImageView iv_activity_forgot_pwd_back;
    private Button btn_activity_forgot_pwd_vcode;
    private Button btn_activity_forgot_pwd_confirm;
    private EditText et_activity_forgot_pwd_account;
    private EditText et_activity_forgot_pwd_vcode;
    private EditText et_activity_forgot_pwd_newpwd;


    /**
     * Created on the UI thread with the activity, so the countdown runnable runs there and may
     * touch views.
     */
    Handler forgetPwdHandler = new Handler();
    /**
     * Decremented before it is displayed. After the click, the first tick (one second later) shows
     * 29, and the countdown reaches 0 about 30 seconds after the click, when it resets to 30.
     */
    private int t = 30;//30秒后才能点击

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        initViews();
    }

    private void initViews() {
        iv_activity_forgot_pwd_back = (ImageView) findViewById(R.id.iv_activity_forgot_pwd_back);
        et_activity_forgot_pwd_account = (EditText) findViewById(R.id.et_activity_forgot_pwd_account);
        et_activity_forgot_pwd_vcode = (EditText) findViewById(R.id.et_activity_forgot_pwd_vcode);
        et_activity_forgot_pwd_newpwd = (EditText) findViewById(R.id.et_activity_forgot_pwd_newpwd);
        btn_activity_forgot_pwd_vcode = (Button) findViewById(R.id.btn_activity_forgot_pwd_vcode);
        btn_activity_forgot_pwd_confirm = (Button) findViewById(R.id.btn_activity_forgot_pwd_confirm);

        iv_activity_forgot_pwd_back.setOnClickListener(this);
        btn_activity_forgot_pwd_vcode.setOnClickListener(this);
        btn_activity_forgot_pwd_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_activity_forgot_pwd_back:
                finish();
                break;
            case R.id.btn_activity_forgot_pwd_vcode:
                // Taken from the same field that performConfirm later reads as account. The
                // requests always use this captured value.
                sendmobile = et_activity_forgot_pwd_account.getText().toString();
                // The lockout starts before the request is sent and runs whatever the request's
                // outcome.
                verifyBtnStatus();
                getVerifyCode();

                break;
            case R.id.btn_activity_forgot_pwd_confirm:
                performConfirm();
                break;
            default:
                break;
        }
    }

    private void performConfirm() {
        account = et_activity_forgot_pwd_account.getText().toString();
        pwd = et_activity_forgot_pwd_newpwd.getText().toString();
        verifyCode = et_activity_forgot_pwd_vcode.getText().toString();

        // The reset chain starts only when InputChecker accepts all three values. Otherwise this
        // method does nothing further.
        boolean b = InputChecker.checkNewPwd(account,verifyCode,pwd);
        if (b){
            Log.d(TAG, "符合验证规则");
            sendFixPwdRequest();
        }
    }

    /*
    * 发送忘记密码请求
    * */
    private void sendFixPwdRequest() {
        Log.d(TAG, "sendFixPwdRequest() executed");

        // Re-read here so the header and parameter maps use the field's current text.
        verifyCode = et_activity_forgot_pwd_vcode.getText().toString();
        String url = "https://www.app-host.example//app/UserAuthorProvider/CreatRepairToken";
        StringHeaderRequest fixPwdRequest = new StringHeaderRequest(Request.Method.POST,
                url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                Map<String,String> header = stringHeaderResponseItem.GetHeaders();
                String body = stringHeaderResponseItem.GetBody();
                Log.d(TAG, "用户找回密码header: "+header);
                Log.d(TAG, "用户找回密码body: "+body);

                // An errmsg header marks failure: its text is shown and the second request is
                // never sent.
                if (header.containsKey("errmsg")){
                    Toast.makeText(ForgotPwdActivity.this,header.get("errmsg"),Toast.LENGTH_SHORT).show();
                }
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // optString yields "" when TaskToken is absent, so confirmPwdRequest still
                        // runs, with an empty token.
                        String finalToken = jsonObject.optString("TaskToken");
                        confirmPwdRequest(finalToken);
                    } catch (JSONException e) {
                        // A body that is not JSON only logs a stack trace. The user gets no
                        // message and the chain stops.
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ForgotPwdActivity.this,"网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sorted by the TreeMap as deviceid, sendmobile, timespan, token, vierycode before
                // signing. token here is the one from the code request.
                Map<String,String> map = new TreeMap<>();
                map.put(SENDMOBILE,sendmobile);
                map.put(DEVICEID,DeviceUtil.getMac());
                map.put(TIMESPAN,DeviceUtil.getTime());
                map.put(TOKEN,taskToken);
                map.put(VERIFYCODE,verifyCode);

                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map = new TreeMap<>();
                map.put(SENDMOBILE,sendmobile);
                map.put(DEVICEID,DeviceUtil.getMac());
                map.put(TIMESPAN,DeviceUtil.getTime());
                map.put(TOKEN,taskToken);
                map.put(VERIFYCODE,verifyCode);
                return map;
            }
        };
        fixPwdRequest.setTag("fixPwdRequest");
        MyApplication.getQueue().add(fixPwdRequest);
    }

    /**
     * finalToken is final so the anonymous request subclass can read it when building its header
     * and parameter maps.
     */
    private void confirmPwdRequest(final String finalToken){
        Log.d(TAG, "confirmPwdRequest() exexcuted");
        String url = "https://www.app-host.example//app/UserAuthorProvider/RepairPassword";

        StringHeaderRequest fixRequest = new StringHeaderRequest(
                Request.Method.POST,
                url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                Map<String,String> header = stringHeaderResponseItem.GetHeaders();
                String body = stringHeaderResponseItem.GetBody();
                Log.d(TAG, "用户找回密码header: "+header);
                Log.d(TAG, "用户找回密码body: "+body);

                if (header.containsKey("errmsg")){
                    Toast.makeText(ForgotPwdActivity.this,header.get("errmsg"),Toast.LENGTH_SHORT).show();
                }
                else {
                    Gson gson = new Gson();
                    // Gson maps the body onto UserLoginInfo and yields null for an empty body, in
                    // which case nothing is stored or shown.
                    UserLoginInfo u = gson.fromJson(body,UserLoginInfo.class);
                    if (u != null){
                        //更新UserloginInfo中的数据
                        DataSupport.deleteAll(UserLoginInfo.class);
                        boolean b = u.save();
                        if (b){
                            Toast.makeText(ForgotPwdActivity.this,"修改成功!",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ForgotPwdActivity.this,"网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Signed in sorted order: confirmpwd, deviceid, newpassword, sendmobile, timespan,
                // token. The same pwd fills both password keys.
                Map<String,String> map = new TreeMap<>();
                map.put(SENDMOBILE,sendmobile);
                map.put(DEVICEID,DeviceUtil.getMac());
                map.put(TIMESPAN,DeviceUtil.getTime());
                map.put(TOKEN,finalToken);
                map.put(NEWPASSWORD,pwd);
                map.put(CONFIRMPWD,pwd);

                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map = new TreeMap<>();
                map.put(SENDMOBILE,sendmobile);
                map.put(DEVICEID,DeviceUtil.getMac());
                map.put(TIMESPAN,DeviceUtil.getTime());
                map.put(TOKEN,finalToken);
                map.put(NEWPASSWORD,pwd);
                map.put(CONFIRMPWD,pwd);
                return map;
            }
        };

        fixRequest.setTag("fixRequest");
        MyApplication.getQueue().add(fixRequest);

    }

    private void getVerifyCode() {
        Log.d(TAG, "getVerifyCode() executed");
        String url = "https://www.app-host.example//app/UserAuthorProvider/SendOneMobile";
        StringHeaderRequest getVerifyCodeRequest = new StringHeaderRequest(
                Request.Method.POST, url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                Map<String,String> header = stringHeaderResponseItem.GetHeaders();
                String body = stringHeaderResponseItem.GetBody();
                Log.d(TAG, "得到验证码header: "+header );
                Log.d(TAG, "得到验证码body: "+body );
                if (header.containsKey("errmsg")){
                    Toast.makeText(ForgotPwdActivity.this,header.get("errmsg"),Toast.LENGTH_SHORT).show();
                }
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // Kept for sendFixPwdRequest. It becomes "" when the key is missing, and
                        // stays null if the body fails to parse.
                        taskToken = jsonObject.optString(TASKTOKEN);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ForgotPwdActivity.this,"网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The TreeMap orders these as deviceid, sendmobile, sendtype, timespan for
                // VolleyUtil.signHeader.
                Map<String,String> map = new TreeMap<>();
                map.put(SENDMOBILE,sendmobile);
                map.put(DEVICEID,DeviceUtil.getMac());
                map.put(TIMESPAN,DeviceUtil.getTime());
                map.put(SENDTYPE,sendtype);

                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map = new TreeMap<>();
                map.put(SENDMOBILE,sendmobile);
                map.put(DEVICEID,DeviceUtil.getMac());
                map.put(TIMESPAN,DeviceUtil.getTime());
                map.put(SENDTYPE,sendtype);
                return map;
            }
        };

        getVerifyCodeRequest.setTag("getVerifyCodeRequest");
        MyApplication.getQueue().add(getVerifyCodeRequest);
    }

    /*
    * 实现30s不能点击发送验证码按钮
    * */
    Runnable runnable = new Runnable() {
        // setBackground(Drawable) needs API level 16, which this annotation declares.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void run() {
            t--;
            // The disabled look is reapplied on every tick. Only the label text changes between
            // ticks.
            btn_activity_forgot_pwd_vcode.setClickable(false);
            btn_activity_forgot_pwd_vcode.setText("请等待"+t+"秒");
            btn_activity_forgot_pwd_vcode.setTextColor(getResources().getColor(R.color.grey_500));
            btn_activity_forgot_pwd_vcode.setBackground(getResources().getDrawable(R.drawable.shape_btn_verify_disabled));
            if (t>0){
                // Reposts itself once a second while time remains, giving one tick per second.
                forgetPwdHandler.postDelayed(this, 1000);
            }else {
                btn_activity_forgot_pwd_vcode.setClickable(true);//重新获得点击
                btn_activity_forgot_pwd_vcode.setText("发送验证码");
                btn_activity_forgot_pwd_vcode.setTextColor(getResources().getColor(R.color.jzfbTheme));
                btn_activity_forgot_pwd_vcode.setBackground(getResources().getDrawable(R.drawable.shape_btn_verify));
                // Reset so the next click starts a fresh 30-second countdown.
                t = 30;
            }
        }
    };
    private void verifyBtnStatus() {
        // Disabled at once because the runnable's first tick only comes a second later.
        btn_activity_forgot_pwd_vcode.setClickable(false);
        forgetPwdHandler.postDelayed(runnable, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the countdown stops touching this activity's views after it is
        // destroyed.
        forgetPwdHandler.removeCallbacks(runnable);
    }
}
