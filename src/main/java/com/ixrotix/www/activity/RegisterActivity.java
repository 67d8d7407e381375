/*
 * Runs a phone-number sign-up screen: tapping the code label posts an SMS request and keeps the
 * TaskToken from its reply, while the register button checks the inputs and posts them with that
 * token. Input fields are copied into instance fields just before each request, and Volley reads
 * those fields later when it builds the signed headers and form parameters. A main-thread Handler
 * locks the code label for 30 seconds after each tap. A successful registration replaces the
 * locally stored UserLoginInfo with the parsed reply body and finishes with RESULT_OK.
 */
package com.ixrotix.www.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.InputChecker;
import com.ixrotix.www.util.VolleyUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    private static final int REGISTER_DONE = 666;
    /**
     * Used only as the Message.what code for re-enabling the code label; the 30-second delay
     * itself is the separate 30000 ms passed with the message.
     */
    private static final int MSG_30SEC = 30;
    /**
     * Key names shared by the signed headers and the form parameters of both requests, so each
     * value is sent twice under the same key.
     */
    private static final String SENDTYPE = "sendtype";
    private static final String TIMESPAN = "timespan";
    private static final String DEVICEID = "deviceid";
    private static final String SENDMOBILE = "sendmobile";
    private static final String VERIFYCODE = "virfycode";
    private static final String PHONE = "phone";
    private static final String TASKTOKEN  = "tasktoken";
    private static final String PWD = "pwd";
    private EditText et_activity_register_account;
    private EditText et_activity_register_pwd;
    private EditText et_activity_register_vcode;
    private TextView tv_activity_register_vcode;
    private Button btn_activity_register_register;
    private ImageView iv_activity_register_back;
    /**
     * These fields hand the typed values to getHeaders and getParams, which run when Volley sends
     * the request, after the sending method has returned.
     */
    private String sendmobile;
    private String sendtype;
    private String timespan;
    private String deviceid;
    private String phone;
    private String pwd;
    private String verifycode;
    /**
     * Set only by a successful verify-code reply, so a registration sent before any such reply
     * carries null here.
     */
    private String tasktoken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    private void initViews() {
        iv_activity_register_back = (ImageView)findViewById(R.id.iv_activity_register_back);
        et_activity_register_account = (EditText)findViewById(R.id.et_activity_register_account);
        et_activity_register_pwd = (EditText)findViewById(R.id.et_activity_register_password);
        et_activity_register_vcode = (EditText)findViewById(R.id.et_activity_register_vcode);
        tv_activity_register_vcode = (TextView)findViewById(R.id.tv_activity_register_vcode);
        btn_activity_register_register = (Button)findViewById(R.id.btn_activity_register_register);

        btn_activity_register_register.setOnClickListener(this);
        iv_activity_register_back.setOnClickListener(this);
        // The listener returns true for every event, so the view's own click handling never runs;
        // isClickable serves only as the lock flag for the 30-second wait.
        tv_activity_register_vcode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_UP:
                        if (tv_activity_register_vcode.isClickable()){
                            Snackbar.make(btn_activity_register_register,"获取中",Snackbar.LENGTH_SHORT).show();
                            getVerifyCode();
                            // Grey out and lock the label first, then queue MSG_30SEC so
                            // registerHandler unlocks it 30000 ms later; further taps inside that
                            // window do nothing.
                            tv_activity_register_vcode.setTextColor(getResources().getColor(R.color.grey_500));
                            tv_activity_register_vcode.setClickable(false);
                            Message message = Message.obtain();
                            message.what = MSG_30SEC;
                            registerHandler.sendMessageDelayed(message,30000);
                        }
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back arrow closes the screen, and the register button starts validation and the
        // network request.
        switch (v.getId()){
            case R.id.iv_activity_register_back:
                this.finish();
                break;
            case R.id.btn_activity_register_register:
                performRegister();
                break;
        }
    }

    private void performRegister() {
        // The account field fills both sendmobile and phone, so the number sent for registration
        // is the one typed at the moment of tapping register.
        sendmobile = et_activity_register_account.getText().toString();
        phone = et_activity_register_account.getText().toString();
        pwd = et_activity_register_pwd.getText().toString();
        verifycode = et_activity_register_vcode.getText().toString();
        // The request goes out only when InputChecker.checkNewPwd accepts the mobile, code and
        // password, passed in that order.
        boolean b = InputChecker.checkNewPwd(sendmobile,verifycode,pwd);
        if (b){
            sendRegisterRequest();
        }
    }

    private void sendRegisterRequest() {
        String url = "https://www.appserver.example//app/UserAuthorProvider/RegistorLocal";
        StringHeaderRequest registerRequest = new StringHeaderRequest(Request.Method.POST, url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                Map<String,String> header = stringHeaderResponseItem.GetHeaders();
                String body = stringHeaderResponseItem.GetBody();
                Log.d(TAG,"注册结果: header" + header.toString());
                Log.d(TAG,"注册结果: body" + body.toString());
                // Server failures arrive as an errmsg header on an otherwise successful response,
                // and the header text is shown directly in a toast.
                if (header.containsKey("errmsg")){
                    Toast.makeText(RegisterActivity.this, header.get("errmsg"), Toast.LENGTH_SHORT).show();
                }else {

        //注册后自动登录后的登录逻辑

                    List<UserLoginInfo> list = DataSupport.findAll(UserLoginInfo.class);
                    // Both branches parse the body and save it; this one first deletes every
                    // existing UserLoginInfo row so the table ends up holding only the new record.
                    if (list.size() > 0) {
                        DataSupport.deleteAll(UserLoginInfo.class);
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, which leads to the log branch
                        // below. Here the old rows are already gone, so the table stays empty.
                        UserLoginInfo u = gson.fromJson(body, UserLoginInfo.class);
                        if (u != null) {
                            u.save();
                            Intent i = new Intent(RegisterActivity.this,LoginActivity.class);
                            // The intent naming LoginActivity goes back to the caller with
                            // RESULT_OK through onActivityResult; nothing starts LoginActivity
                            // here.
                            RegisterActivity.this.setResult(Activity.RESULT_OK,i);
                            RegisterActivity.this.finish();
                        } else {
                            Log.d(TAG, "数据库UserLoginInfo存储错误");
                        }
                    } else {
                        Gson gson = new Gson();
                        UserLoginInfo u = gson.fromJson(body, UserLoginInfo.class);
                        if (u != null) {
                            u.save();
                            Intent i = new Intent(RegisterActivity.this,LoginActivity.class);
                            RegisterActivity.this.setResult(Activity.RESULT_OK,i);
                            RegisterActivity.this.finish();
                        } else {
                            Log.d(TAG, "数据库UserLoginInfo存储错误");
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley failure, such as a timeout or a non-2xx status, ends in the same
                // generic toast.
                Log.d(TAG,"注册结果--Error: " + volleyError);
                Toast.makeText(RegisterActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A TreeMap keeps the keys in sorted order before VolleyUtil.signHeader builds the
                // headers. Here the order is deviceid, phone, pwd, tasktoken, timespan, virfycode.
                TreeMap<String,String> treeMap = new TreeMap<>();
                treeMap.put(PHONE,phone);
                treeMap.put(TASKTOKEN,tasktoken);
                treeMap.put(PWD,pwd);
                treeMap.put(VERIFYCODE,verifycode);
                // getTime and getMac are called again in getParams, so the header and parameter
                // timespans come from separate calls.
                treeMap.put(TIMESPAN, DeviceUtil.getTime());
                treeMap.put(DEVICEID, DeviceUtil.getMac());
                return VolleyUtil.signHeader(treeMap);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The form body carries the same six keys as the headers, built without sorting.
                HashMap<String,String> map = new HashMap<>();
                map.put(PHONE,phone);
                map.put(TASKTOKEN,tasktoken);
                map.put(PWD,pwd);
                map.put(VERIFYCODE,verifycode);
                map.put(TIMESPAN, DeviceUtil.getTime());
                map.put(DEVICEID, DeviceUtil.getMac());
                return map;
            }
        };
        // The tag names this request in the shared application queue, so it can be cancelled by
        // tag.
        registerRequest.setTag("registerRequest");
        MyApplication.getQueue().add(registerRequest);
    }

    private void getVerifyCode() {
        // The number is read again at each tap, so the code goes to whatever is in the field at
        // that moment, even if it changes before register is pressed.
        sendmobile = et_activity_register_account.getText().toString();
        Log.d(TAG, "getVerifyCode executed");
        String url = "https://www.appserver.example//app/UserAuthorProvider/SendOneMobile";
        StringHeaderRequest getVerifyRequest = new StringHeaderRequest(Request.Method.POST, url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                Map<String,String> header = stringHeaderResponseItem.GetHeaders();
                String body = stringHeaderResponseItem.GetBody();
                Log.d(TAG, String.valueOf(header));
                Log.d(TAG, body);
                if (header.containsKey("errmsg")){
                    Toast.makeText(RegisterActivity.this, header.get("errmsg"), Toast.LENGTH_SHORT).show();
                }else{
                    Log.d(TAG,"短信发送成功");
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // optString returns an empty string when TaskToken is absent; the value is
                        // kept for the next registration request.
                        tasktoken = jsonObject.optString("TaskToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                TreeMap<String,String> treeMap = new TreeMap<>();
                treeMap.put(SENDMOBILE,sendmobile);
                treeMap.put(DEVICEID, DeviceUtil.getMac());
                treeMap.put(TIMESPAN, DeviceUtil.getTime());
                // The send type is fixed to 1 in both headers and parameters.
                treeMap.put(SENDTYPE,Integer.toString(1));
                return VolleyUtil.signHeader(treeMap);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Like the headers, the parameters are held in a TreeMap and follow the same key
                // order: deviceid, sendmobile, sendtype, timespan.
                TreeMap<String,String> map = new TreeMap<>();
                map.put(SENDMOBILE,sendmobile);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                map.put(SENDTYPE,Integer.toString(1));
                return map;
            }
        };

        // The tag lets this request be cancelled as a group through the shared queue.
        getVerifyRequest.setTag("getVerifyRequest");
        MyApplication.getQueue().add(getVerifyRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the pending MSG_30SEC so the handler does not touch this screen's views after it
        // is destroyed.
        registerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage runs on the UI thread and may change views.
     */
    private Handler registerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_30SEC:
                    // Restores the theme color and clears the lock, so the next ACTION_UP on the
                    // label can request a new code.
                    tv_activity_register_vcode.setTextColor(getResources().getColor(R.color.jzfbTheme));
                    tv_activity_register_vcode.setClickable(true);

            }
        }
    };
}
