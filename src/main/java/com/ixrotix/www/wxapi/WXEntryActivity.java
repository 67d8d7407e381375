/*
 * Receives the result of a WeChat login and carries it through a chain of requests. The chain
 * exchanges the returned code for an access token and openid, then sends the openid to the backend
 * for a login record. When that record has no face icon and no nickname, it fetches the WeChat
 * profile and syncs it. Each step starts the next from its success callback, directly or through
 * wxEntryHandler, after filling the fields the next request reads. The chain ends with RETURN, or
 * finishes early on cancel or an early network error.
 */
package com.ixrotix.www.wxapi;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ixrotix.www.R;
import com.ixrotix.www.activity.LoginActivity;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.communication.StringHeaderRequest;
import com.ixrotix.www.communication.StringHeaderResponseItem;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.entity.UserWXInfoDetail;
import com.ixrotix.www.entity.UserWXLoginInfo;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.VolleyUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * onCreate hands its starting intent to the SDK, which reports the result through onResp on this
 * object.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    private static final int CALL_FINISH = 0;
    private static final int SEND_WXINFO2SERVER = 1;
    private static final int RETURN = 2;

    private static final String TAG = WXEntryActivity.class.getSimpleName();

    /**
     * This is only a starting value; onCreate replaces it with a newly created API object.
     */
    private IWXAPI iwxapi= MyApplication.iwxapi;
    private String code;
    private String access_token;
    private String openid;
    /**
     * Sent unchanged as thtype in both the headers and the form body of the backend login.
     */
    private String thtype="1";
    private String token;
    private String timespan;
    private String deviceid;
    private String nickname;
    private String uri;

    /**
     * Header and form-field names used by the two backend requests.
     */
    private static final String OPENID="openid";
    private static final String DEVICEID="deviceid";
    private static final String TIMESPAN="timespan";
    private static final String THTYPE="thtype";
    private static final String NICKNAME="nickname";
    private static final String TOKEN="token";
    private static final String URI="uri";


    /**
     * Created with the activity on the main thread, so the worker thread in
     * acquire_WXUserInfoByHttpClient can post here to finish the activity. RETURN also sets the
     * static LoginActivity.wxLogin to 1 before finishing.
     */
    private Handler wxEntryHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case CALL_FINISH:
                    finish();
                    break;
                case SEND_WXINFO2SERVER:
                    sendWXInfo2server();
                    break;
                case RETURN:
                    LoginActivity.wxLogin=1;
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        // Passes the starting intent to the SDK, which reports what it carries through onResp or
        // onReq.
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        iwxapi.handleIntent(getIntent(), this);

    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Filled only on success, where the response is written into it so that its command type
        // can be read.
        Bundle bundle = new Bundle();
        //可以获得回调的类型信息。
        Log.d("baseResp", String.valueOf(baseResp.errCode));

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(WXEntryActivity.this, "取消", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                baseResp.toBundle(bundle);
                Log.d("Bundle", bundle.toString());
                // The code treats command type 1 as a login response and rebuilds it as
                // SendAuth.Resp to get the one-time code; any other successful response just
                // finishes.
                if (bundle.getInt("_wxapi_command_type") == 1) {
                    SendAuth.Resp sp = new SendAuth.Resp(bundle);
                    code = sp.code;

                    // WXRequest reads code from the field, so the field must be set first.
                    WXRequest();

                } else {
                    finish();
                }
                break;
            default:
                Toast.makeText(WXEntryActivity.this, "微信验证出现问题", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }

    }

    /**
     * Exchanges the one-time code for an access token and openid. On a reply that parses and
     * saves, it posts SEND_WXINFO2SERVER. If the body parses to null or the save fails, nothing
     * further happens and the activity stays open.
     */
    private void WXRequest() {

        String urlHead = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=";
        String appid = "YOUR_WX_APP_ID";
        String secret = "YOUR_WX_APP_SECRET";
        String grantType = "&grant_type=authorization_code";
        String codeHead = "&code=";

        String url = urlHead + appid + "&secret=" + secret + codeHead + code + grantType;
        StringHeaderRequest wxRequest = new StringHeaderRequest(Request.Method.GET, url,
                new Response.Listener<StringHeaderResponseItem>() {
                    @Override
                    public void onResponse(StringHeaderResponseItem response) {

                        Map<String, String> responseHeaders = response.GetHeaders();
                        String responseBody = response.GetBody();

                        Log.d(TAG, responseHeaders.toString());

                        Gson gson = new Gson();

                        // Gson returns null for an empty body, which the check below covers;
                        // openid and access_token are copied to fields even if the save then
                        // fails.
                        UserWXLoginInfo userWXLoginInfo = gson.fromJson(responseBody,UserWXLoginInfo.class);
                        if(userWXLoginInfo!=null)
                        {
                            boolean isSuccess = userWXLoginInfo.save();
                            openid= userWXLoginInfo.getOpenid();
                            access_token = userWXLoginInfo.getAccess_token();
                            if(isSuccess)
                            {
                                Log.d(TAG,"用户微信信息保存成功");
                                Message s = new Message();
                                s.what = SEND_WXINFO2SERVER;
                                wxEntryHandler.sendMessage(s);
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error at this step only shows a toast and finishes.
                Toast.makeText(WXEntryActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        wxRequest.setTag("wxRequest");
        MyApplication.getQueue().add(wxRequest);
    }

    /**
     * Logs in to the backend with the openid. If the reply's headers carry errmsg, the message is
     * shown and the activity stays open. Otherwise the stored login records are cleared and the
     * one parsed from the body is saved. The profile fetch runs only when that record's face icon
     * and nickname are both empty; otherwise RETURN is posted.
     */
    private void sendWXInfo2server() {

        String url = "https://www.app-backend.example//app/UserAuthorProvider/QQLogin";
        StringHeaderRequest wxInfo2ServerRequest = new StringHeaderRequest(Request.Method.POST, url,
                new Response.Listener<StringHeaderResponseItem>() {
                    @Override
                    public void onResponse(StringHeaderResponseItem response) {

                        Map<String, String> responseHeaders = response.GetHeaders();
                        String responseBody = response.GetBody();

                        if (responseHeaders.containsKey("errmsg")) {
                            Toast.makeText(WXEntryActivity.this, responseHeaders.get("errmsg"), Toast.LENGTH_SHORT).show();
                        } else {

                            // Clearing every earlier UserLoginInfo row leaves the new record as
                            // the only one, so later findLast calls return it.
                            List<UserLoginInfo> userLoginInfos = DataSupport.findAll(UserLoginInfo.class);
                            if(userLoginInfos.size()>0) {
                                DataSupport.deleteAll(UserLoginInfo.class);
                            }

                            Gson gson = new Gson();

                            UserLoginInfo userLoginInfo = gson.fromJson(responseBody,UserLoginInfo.class);
                            if(userLoginInfo!=null)
                            {
                                userLoginInfo.save();
                                if(TextUtils.isEmpty(userLoginInfo.getFaceIcon())
                                        && TextUtils.isEmpty(userLoginInfo.getNickName()))
                                {
                                    Log.d(TAG,"用户头像昵称均为空,第一次微信登录");
                                    acquire_WXUserInfoByHttpClient();
                                }else
                                {
                                    Log.d(TAG,"用户头像昵称不均为空");
                                    Message s = new Message();
                                    s.what = RETURN;
                                    wxEntryHandler.sendMessage(s);
                                }

                            }else
                            {
                               Log.d(TAG,"UserLolginInfo保存失败");
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(WXEntryActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                finish();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // A TreeMap keeps its keys sorted, so signHeader receives them as deviceid,
                // openid, thtype, timespan whatever the insertion order.
                Map<String, String> headers = new TreeMap<>();

                headers.put(OPENID,openid);
                headers.put(DEVICEID, DeviceUtil.getMac());
                headers.put(TIMESPAN, DeviceUtil.getTime());
                headers.put(THTYPE,thtype);

                return VolleyUtil.signHeader(headers);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> map =new HashMap<>();
                map.put(OPENID,openid);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                map.put(THTYPE,thtype);

                return map;
            }

        };
        wxInfo2ServerRequest.setTag("wxInfo2ServerRequest");
        MyApplication.getQueue().add(wxInfo2ServerRequest);

    }

    /**
     * Fetches the profile on a new thread because HttpURLConnection blocks, using the token and
     * openid that WXRequest stored. Parsing, saving and the start of the backend sync in
     * saveUserWXInfoDetails also happen on that thread.
     */
    private void acquire_WXUserInfoByHttpClient(){

        new Thread(new Runnable() {

            @Override
            public void run() {

                HttpURLConnection connection = null;
                try {

                    // The userinfo URL is passed through MyApplication.mapUrl before it is opened.
                    URL url = new URL(MyApplication.mapUrl("https://api.weixin.qq.com/sns/userinfo?access_token="+access_token + "&openid="+openid));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connect and read each give up after 8000 ms, which ends in the IOException
                    // branch.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // The text read so far is parsed after every line; with a one-line JSON reply
                    // this runs once, and any parse that throws posts RETURN while reading
                    // continues.
                    while ((line=reader.readLine())!=null)
                    {
                        response.append(line);

                        try {
                            Log.d(TAG,"微信用户详细信息:" + response);
                            Gson gson = new Gson();
                            UserWXInfoDetail userWXInfoDetail = gson.fromJson(String.valueOf(response),UserWXInfoDetail.class);
                            if(userWXInfoDetail!=null)
                            {
                               // The profile must be saved first because saveUserWXInfoDetails
                               // reads it back with findLast.
                               userWXInfoDetail.save();
                                Log.d(TAG,"用户微信详细信息保存到database成功");
                                saveUserWXInfoDetails();
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        wxEntryHandler.sendEmptyMessage(RETURN);
                    }
                }


                } catch (MalformedURLException e) {
                    // Malformed-URL and protocol errors are only printed and post nothing, so the
                    // activity stays open; I/O errors, timeouts included, post RETURN.
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    wxEntryHandler.sendEmptyMessage(RETURN);
                }finally {
                    // Runs on every path, so the connection is released whether or not reading
                    // succeeded.
                    if(connection!=null)
                    {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Syncs the fetched nickname and head image URL to the backend, using the stored login token.
     * It needs at least one stored UserLoginInfo and one UserWXInfoDetail, because it reads the
     * newest of each with findLast.
     */
    private void saveUserWXInfoDetails() {

                UserLoginInfo userLoginInfo = DataSupport.findLast(UserLoginInfo.class);
                UserWXInfoDetail userWXInfoDetail=DataSupport.findLast(UserWXInfoDetail.class);
                //需要上传服务器的信息,
                nickname = userWXInfoDetail.getNickname();
                uri = userWXInfoDetail.getHeadimgurl();
                // These fields are filled before the request is queued, because getHeaders and
                // getParams read them later when Volley sends it.
                timespan = DeviceUtil.getTime();
                deviceid = DeviceUtil.getMac();
                token=userLoginInfo.getToken();

                String url = "https://www.app-backend.example//app/UserAuthorProvider/SyncQQSettings";
                StringHeaderRequest wxUserInfoDetailsRequest = new StringHeaderRequest(Request.Method.POST, url,
                        new Response.Listener<StringHeaderResponseItem>() {
                            @Override
                            public void onResponse(StringHeaderResponseItem response) {

                                Map<String, String> responseHeaders = response.GetHeaders();
                                String responseBody = response.GetBody();
                                Log.d(TAG,"存储微信头像昵称--成功--header: " + responseHeaders);
                                Log.d(TAG,"存储微信头像昵称--成功--body: " + responseBody);

                                // An errmsg header only shows the message; no RETURN is posted, so
                                // the activity stays open.
                                if (responseHeaders.containsKey("errmsg")) {
                                    Toast.makeText(WXEntryActivity.this, responseHeaders.get("errmsg"), Toast.LENGTH_SHORT).show();
                                } else {

                                    try {

                                        JSONObject jsonObject= new JSONObject(responseBody);
                                        // optString returns an empty string for a missing key, so
                                        // an absent NickName or FaceIcon is stored as empty.
                                        String name = jsonObject.optString("NickName");
                                        String face = jsonObject.optString("FaceIcon");

                                        UserLoginInfo userLoginInfo = DataSupport.findLast(UserLoginInfo.class);
                                        int id = userLoginInfo.getId();
                                        ContentValues values = new ContentValues();
                                        values.put("NickName",name);
                                        values.put("FaceIcon",face);

                                        // update returns the number of changed rows; RETURN is
                                        // posted only when the row with this id was updated.
                                        int saveNick = DataSupport.update(UserLoginInfo.class,values,id);
                                        if(saveNick!=0)
                                        {
                                            Log.d(TAG,"用户信息更新成功");
                                            Message s = new Message();
                                            s.what = RETURN;
                                            wxEntryHandler.sendMessage(s);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(WXEntryActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                        // Unlike the earlier error handlers, this one posts RETURN, so the login
                        // still counts as done without the profile sync.
                        wxEntryHandler.sendEmptyMessage(RETURN);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        // The sorted keys reach signHeader as deviceid, nickname, timespan, token,
                        // uri.
                        Map<String, String> headers = new TreeMap<>();
                        headers.put(TOKEN, token);
                        headers.put(DEVICEID, deviceid);
                        headers.put(TIMESPAN, timespan);
                        headers.put(NICKNAME, nickname);
                        headers.put(URI,uri);

                        return VolleyUtil.signHeader(headers);
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String,String> map =new HashMap<>();
                        map.put(TOKEN, token);
                        map.put(DEVICEID, deviceid);
                        map.put(TIMESPAN, timespan);
                        map.put(NICKNAME, nickname);
                        map.put(URI,uri);
                        return map;
                    }
                };
                wxUserInfoDetailsRequest.setTag("wxUserInfoDetailsRequest");
                MyApplication.getQueue().add(wxUserInfoDetailsRequest);
            }
        }
