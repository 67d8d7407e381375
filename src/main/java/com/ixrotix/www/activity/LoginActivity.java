/*
 * Signs a user in, either with an account and password sent to the server or through the Tencent
 * QQ SDK or a WeChat SendAuth request, and reports success to the screen that started it by
 * setting a result and finishing. Password login runs performLogin, which validates the two
 * fields, then sendLoginRequest, which queues a Volley POST whose signed headers and form body
 * both read the loginN and pwd fields. On success the returned UserLoginInfo replaces any stored
 * row in the local LitePal table, and the QQ path checks that same table to decide it is done. The
 * WeChat path completes only when onResume finds the static wxLogin flag set to 1.
 */
package com.ixrotix.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.ixrotix.www.fragment.UserFragment;
import com.ixrotix.www.listener.BaseUiListener;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.InputChecker;
import com.ixrotix.www.util.VolleyUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.litepal.crud.DataSupport;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private ImageView iv_activity_login_back;
    private EditText et_activity_login_account;
    private EditText et_activity_login_pwd;
    private TextView tv_activity_login_forgot;
    private Button btn_activity_login_login;
    private ViewGroup layout_activity_login_wx;
    private ViewGroup layout_activity_login_qq;
    private TextView tv_activity_login_register;
    /**
     * Static, so it can be set without a reference to this activity; onResume treats 1 as a
     * finished WeChat login and resets it to 0.
     */
    public static int wxLogin=0;
    /**
     * Hold the last values typed by the user: performLogin fills them before the request is
     * queued, and the request's getHeaders and getParams read them later, when Volley builds the
     * request.
     */
    private String loginN;
    private String pwd;

    /**
     * The same listener is passed to login and to Tencent.onActivityResultData, so the SDK's reply
     * reaches one handler.
     */
    private BaseUiListener baseUiListener=new BaseUiListener(this);//腾讯的登录监听

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    private void initViews(){
        iv_activity_login_back=(ImageView)findViewById(R.id.iv_activity_login_back);
        et_activity_login_account=(EditText)findViewById(R.id.et_activity_login_account);
        et_activity_login_pwd=(EditText)findViewById(R.id.et_activity_login_password);
        tv_activity_login_forgot=(TextView)findViewById(R.id.tv_activity_login_forgot);
        btn_activity_login_login=(Button)findViewById(R.id.btn_activity_login_login);
        layout_activity_login_wx=(ViewGroup)findViewById(R.id.layout_activity_login_wx);
        layout_activity_login_qq=(ViewGroup)findViewById(R.id.layout_activity_login_qq);
        tv_activity_login_register=(TextView)findViewById(R.id.tv_activity_login_register);

        iv_activity_login_back.setOnClickListener(this);
        tv_activity_login_forgot.setOnClickListener(this);
        btn_activity_login_login.setOnClickListener(this);
        layout_activity_login_wx.setOnClickListener(this);
        layout_activity_login_qq.setOnClickListener(this);
        tv_activity_login_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_activity_login_back:
                finish();
                break;
            case R.id.tv_activity_login_forgot:
                Intent intent2Forgot= new Intent(this,ForgotPwdActivity.class);
                startActivity(intent2Forgot);
                break;
            case R.id.btn_activity_login_login:
                performLogin(); //完成登录
                break;
            case R.id.layout_activity_login_wx:
                Toast.makeText(this,"第三方app启动中",Toast.LENGTH_SHORT).show();
                // The request carries the snsapi_userinfo scope and a state string that comes back
                // with the auth response; nothing in this activity receives the reply directly,
                // and the flow ends only when onResume sees wxLogin equal to 1.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                MyApplication.iwxapi.sendReq(req);//转跳到微信登录界面，并执行认证请求
                break;
            case R.id.layout_activity_login_qq:
                qqLogin();
                break;
            case R.id.tv_activity_login_register:
                Intent intent2RegisterAcitivity=new Intent(this,RegisterActivity.class);
                // Request code 2 is what onActivityResult checks to tell a registration result
                // from a QQ login result.
                startActivityForResult(intent2RegisterAcitivity,2);
                break;
            default:
                break;
        }
    }

    private void performLogin() {
        //验证输入内容
        loginN=et_activity_login_account.getText().toString();
        pwd=et_activity_login_pwd.getText().toString();
        // If checkLogin returns false, no request is queued and both fields keep their text.
        boolean b=InputChecker.checkLogin(loginN,pwd);
        if (b){//如果验证完成 向服务器发请求
            Log.d(TAG, "符合验证规则");
            //发送请求
            sendLoginRequest();

        }
    }


    /**
     * qq登录界面
     */
    private void qqLogin(){
        // Both branches start the SDK login with scope all; the outcome comes back through
        // onActivityResult.
        if (!MyApplication.getmTencent().isSessionValid()) {//session无效 重新登录
            MyApplication.getmTencent().login(this,"all",baseUiListener);
        }else {
            MyApplication.getmTencent().login(this,"all",baseUiListener);
        }
    }

    //处理注册和QQ登录的返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful registration closes this screen with result code 1; any other result code
        // from registration leaves it open.
        if (requestCode==2){
            if (resultCode==RESULT_OK){
                //把内容返回UserFragment
                Intent i=new Intent(this,UserFragment.class);
                setResult(1,i);
                finish();
            }
        }else {
            // Every request code other than 2 is treated as a QQ login reply and handed to the
            // SDK, which calls baseUiListener.
            Tencent.onActivityResultData(requestCode,resultCode,data,baseUiListener);
            Handler handler=new Handler();
            // The stored-login check runs once, 2000 ms later, on the main thread; if no
            // UserLoginInfo row exists by then, the activity stays open and nothing retries.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<UserLoginInfo> list=DataSupport.findAll(UserLoginInfo.class);
                    if(list.size()>0){
                        //把内容返回UserFragment
                        Intent intent = new Intent(LoginActivity.this,UserFragment.class);
                        intent.putExtra("data_return", "1");
                        setResult(RESULT_OK, intent);
                        finish();
                        Log.d(TAG, "onActivityResult executed");
                    }
                }
            }, 2000);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 微信登录的结果处理
         * */
        if (wxLogin==1){
            // Reset before finishing because the flag is static; otherwise the next LoginActivity
            // would close as soon as it resumed.
            wxLogin=0;
            Intent intent = new Intent(LoginActivity.this,UserFragment.class);
            setResult(0, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void sendLoginRequest(){
        Log.d(TAG, "sendLoginRequest() executed");
        String url="https://www.newsportal.example//app/UserAuthorProvider/LoginByLocal";
        StringHeaderRequest loginRequest=new StringHeaderRequest(Request.Method.POST, url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                Map<String,String> header=stringHeaderResponseItem.GetHeaders();
                String body=stringHeaderResponseItem.GetBody();
                Log.d(TAG,"用户登录信息header: "+header);
                Log.d(TAG,"用户登录信息body: "+body);
                //如果是错误信息
                if (header.containsKey("errmsg")){
                    Toast.makeText(LoginActivity.this,header.get("errmsg"),Toast.LENGTH_SHORT).show();
                }else {//是正确的响应信息
                    Gson gson=new Gson();
                    // Gson returns null for an empty body, in which case nothing is stored and the
                    // screen stays open.
                    UserLoginInfo u=gson.fromJson(body,UserLoginInfo.class);
                    if (u!=null){
                        //删除老的用户信息
                        DataSupport.deleteAll(UserLoginInfo.class);
                        //把新的用户信息储存到本地
                        u.save();
                        //跳转到user页面
                        Intent i = new Intent(LoginActivity.this, UserFragment.class);
                        setResult(1, i);
                        finish();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley error, including timeouts and non-2xx statuses, ends here with a
                // generic message, and the screen stays open for a retry.
                Toast.makeText(LoginActivity.this,"网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // TreeMap passes the keys to signHeader in sorted order: deviceid, loginN, pwd,
                // timespan.
                Map<String,String> map= new TreeMap<String,String>();
                map.put("loginN",loginN);
                map.put("pwd",pwd);
                map.put("deviceid", DeviceUtil.getMac());
                map.put("timespan",DeviceUtil.getTime());
                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body, sent alongside the signed headers
                // built above.
                Map<String,String> map=new HashMap<>();
                map.put("loginN",loginN);
                map.put("pwd",pwd);
                map.put("deviceid",DeviceUtil.getMac());
                map.put("timespan",DeviceUtil.getTime());
                return map;
            }
        };
        // The tag lets the queue cancel this request with cancelAll("loginRequest").
        loginRequest.setTag("loginRequest");
        MyApplication.getQueue().add(loginRequest);
    }
}
