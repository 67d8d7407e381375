/*
 * Shows an article's comment page in a WebView and lets a signed-in user post a new comment.
 * onCreate reads articleid, uri and token from the starting intent. The page at uri is loaded with
 * JavaScript on and can close the screen through the YwapiObject bridge. The send button posts
 * only when the LitePal UserLoginInfo table has a row, and the request carries the token from the
 * intent. A reply without errmsg counts as success only when its sign header equals
 * VolleyUtil.signBody of the body; then the keyboard is hidden and the input is cleared.
 */
package com.ixrotix.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.ixrotix.www.util.VolleyUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.litepal.crud.DataSupport;

/**
 * 加载webview，显示评论页面的activity，包括返回按钮，输入框，发送按钮
 */
public class CommentsActivity extends AppCompatActivity {

    private final static String TAG = CommentsActivity.class.getSimpleName();
    private ImageView ivBack;
    private WebView wv_activity_comment_page;
    private EditText et_activity_comment_input;
    private TextView tv_activity_comment_send;
    /**
     * Intent extras kept for the life of the activity; each stays null if its extra was absent or
     * there was no intent.
     */
    private String receivedUri;
    private String receivedToken;
    private String receivedArticleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        Intent intent = getIntent();
        if (intent != null) {
            receivedArticleId = intent.getStringExtra("articleid");
            receivedUri = intent.getStringExtra("uri");
            receivedToken = intent.getStringExtra("token");
            Log.d(TAG, "接收到的字段: aid" + receivedArticleId + " uri "+ receivedUri);
        }
        initViews();

    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_activity_comments_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_activity_comment_input = (EditText) findViewById(R.id.et_activity_comment_input);
        tv_activity_comment_send = (TextView) findViewById(R.id.tv_activity_comment_send);
        tv_activity_comment_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 仅登录后可评论
                List<UserLoginInfo> userLoginInfos = DataSupport.findAll(UserLoginInfo.class);
                // Sending needs at least one stored UserLoginInfo row whose first entry is not
                // null; otherwise the tap is silently ignored.
                if (!userLoginInfos.isEmpty() && userLoginInfos.get(0) != null) {
                    sendOneComment();
                }
            }
        });

        wv_activity_comment_page = (WebView) findViewById(R.id.wv_activity_comment_page);
        WebSettings webSettings = wv_activity_comment_page.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // loadUrl gets whatever the uri extra held, so that extra is expected to be set.
        wv_activity_comment_page.loadUrl(receivedUri); //load webView
        // Exposes a JavaScriptInterface to pages in this WebView as window.YwapiObject, so page
        // script can call YwapiObject.wvdestroy().
        wv_activity_comment_page.addJavascriptInterface(new JavaScriptInterface(), "YwapiObject");

    }

    /**
     * Posts the typed text to SendOneComments; the content is read from the input when Volley
     * builds the params, and empty text is not blocked here.
     */
    private void sendOneComment() {
        Log.d(TAG, "sendOneComment() executed.");
        String url = "https://www.app-host.example//app/ArticleProvider/SendOneComments";
        StringHeaderRequest commentRequest = new StringHeaderRequest(Request.Method.POST, url,
                new Response.Listener<StringHeaderResponseItem>() {
                    @Override
                    public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                        final Map<String, String> header = stringHeaderResponseItem.GetHeaders();
                        String body = stringHeaderResponseItem.GetBody();
                        Log.d(TAG, "发表评论--header: " + header);
                        Log.d(TAG, "发表评论--body: " + body);
                        // A failure reported in an errmsg response header is shown as a short
                        // toast, and the input keeps its text.
                        if (header.containsKey("errmsg")){
                            Toast.makeText(CommentsActivity.this, header.get("errmsg"), Toast.LENGTH_SHORT).show();
                        }else{

                            //验证sign + body
                            try{
                                // A missing sign header gives null, so equals is false; on any
                                // mismatch nothing is shown and the input stays filled. A
                                // JSONException thrown by signBody is only printed.
                                String sign = header.get("sign");
                                final String hashResult = VolleyUtil.signBody(body);
                                if (hashResult.equals(sign)) {
                                    Toast.makeText(CommentsActivity.this, "发表成功,请等待审核", Toast.LENGTH_LONG).show();
                                    // 4.隐藏输入法
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard using the input's window token, then
                                    // clears the text once the post has been reported as sent.
                                    imm.hideSoftInputFromWindow(et_activity_comment_input.getWindowToken(), 0);
                                    // 5.清空输入框
                                    et_activity_comment_input.setText("");

                                }
                            }catch (JSONException e){e.printStackTrace();}
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Volley errors are only logged; no message reaches the user.
                        Log.d(TAG, volleyError.toString());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The signed headers cover token, deviceid, timespan and articleid, which TreeMap
                // orders as articleid, deviceid, timespan, token; the comment content is not among
                // them.
                Map<String, String> map = new TreeMap<>();
                map.put("token", receivedToken);
                map.put ("deviceid", DeviceUtil.getMac());
                map.put("timespan", DeviceUtil.getTime());
                map.put("articleid", receivedArticleId);
                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The same four fields plus content go as form parameters; this is the only place
                // the comment text is sent.
                Map<String, String> map = new TreeMap<>();
                map.put("token", receivedToken);
                map.put ("deviceid", DeviceUtil.getMac());
                map.put("timespan", DeviceUtil.getTime());
                map.put("articleid", receivedArticleId);
                map.put("content", et_activity_comment_input.getText().toString());
                return map;
            }
        };
        commentRequest.setTag("commentRequest");
        MyApplication.getQueue().add(commentRequest);
    }

    // Web调用，关闭此activity
    class JavaScriptInterface {
        @JavascriptInterface
        public void wvdestroy() {
            Log.d("Web调用了", "wvdestroy");
            finish();
        }
    }
}
