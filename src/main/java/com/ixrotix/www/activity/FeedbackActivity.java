/*
 * Collects a feedback text and a contact address from two text fields, checks them locally and
 * posts them to the server with a signed header. A click on the commit view runs verifyContent. A
 * non-null result is shown as a toast and nothing is sent; otherwise a blocking progress dialog
 * appears and sendFeedbackRequest queues a Volley POST. The response listener closes the dialog,
 * and a non-empty body opens a non-cancelable success dialog whose button finishes the activity.
 * The token comes from the launching intent in onCreate, before any request can be built.
 */
package com.ixrotix.www.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = FeedbackActivity.class.getSimpleName();
    private static final String TOKEN = "token";
    private static final String DEVICEID = "deviceid";
    private static final String TIMESPAN = "timespan";
    private static final String CONTACT = "contact";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    private static final String NAME = "name";

    private ImageView iv_activity_feedback_back;
    private TextView tv_activity_feedback_commit;
    private EditText et_activity_feedback_et0;
    private EditText et_activity_feedback_et1;
    private ProgressDialog progressDialog;
    /**
     * Read from the launching intent's "token" extra. It stays null when there is no intent or
     * extra, and is put into the header and parameter maps as it is.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Intent intent = getIntent();
        if (intent != null){
            token = intent.getStringExtra(TOKEN);
        }
        initViews();
    }

    private void initViews() {
        iv_activity_feedback_back = (ImageView) findViewById(R.id.iv_activity_feedback_back);
        tv_activity_feedback_commit = (TextView) findViewById(R.id.tv_activity_feedback_commit);
        et_activity_feedback_et0 = (EditText) findViewById(R.id.et_activity_feedback_et0);
        et_activity_feedback_et1 = (EditText) findViewById(R.id.et_activity_feedback_et1);
        iv_activity_feedback_back.setOnClickListener(this);
        tv_activity_feedback_commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_activity_feedback_back:
                finish();
                break;
            case R.id.tv_activity_feedback_commit:
                // verifyContent returns null when the input passes and the text to show when it
                // fails. The break inside the if keeps a rejected submit away from the network.
                String message = verifyContent();
                if (message != null){
                    Toast.makeText(this, message,Toast.LENGTH_SHORT).show();
                    break;
                }
                // The dialog is shown before the request is queued, so it is on screen by the time
                // either listener dismisses it.
                showLoadingProgress();
                sendFeedbackRequest();
                break;
            default:
                break;
        }
    }

    private void sendFeedbackRequest() {
        String url = "https://www.app-host.example//app/ArticleProvider/SendOneCallMessage";
        StringHeaderRequest request = new StringHeaderRequest(
                Request.Method.POST,
                url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                Map<String,String> header = stringHeaderResponseItem.GetHeaders();
                Log.d(TAG, "意见反馈--"+"header "+header.toString());
                String body = stringHeaderResponseItem.GetBody();
                Log.d(TAG, "意见反馈--"+"body "+body);
                // Dismissed on every reply before the body is inspected, so the dialog does not
                // outlive the request.
                dismissLoadingProgress();
                // Any non-empty body is treated as success. Only then is the confirmation dialog
                // shown and the keyboard hidden from the content field's window.
                if (!(body.isEmpty())){
                    showAlertDialog();
                    //隐藏输入法
                    MyApplication.imm.hideSoftInputFromWindow(et_activity_feedback_et0.getWindowToken(),0);
                }
                // Checked independently of the body, so an errmsg toast can appear alongside the
                // success dialog.
                if (header.containsKey("errmsg"))
                    Toast.makeText(FeedbackActivity.this,header.get("errmsg"),Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG, "意见反馈--"+"请求失败"+volleyError.toString());
                // On failure only the dialog closes, and the typed text stays in the fields for
                // another try.
                dismissLoadingProgress();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A TreeMap hands the keys to VolleyUtil.signHeader sorted by name: contact,
                // deviceid, timespan, token. The content text is left out of the header set.
                TreeMap<String,String> map = new TreeMap<>();
                map.put(TOKEN,token);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN,DeviceUtil.getTime());

                map.put(CONTACT,getContact());

                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The form parameters repeat the header fields and add the feedback content.
                Map<String,String> map = new HashMap<>();
                map.put(TOKEN,token);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN,DeviceUtil.getTime());
                map.put(CONTACT,getContact());
                map.put(CONTENT,getContent());
                return map;
            }
        };

        // The tag lets the queued request be looked up, for example by
        // RequestQueue.cancelAll("request").
        request.setTag("request");
        MyApplication.getQueue().add(request);
    }

    private String verifyContent() {
        // length() counts characters, not bytes. For example, 9 characters is rejected, while 10
        // and 255 pass and 256 is rejected. Each call re-reads the field.
        if (getContent().length()<10 || getContent().length()>255){
            return "意见反馈内容最大字节长度为255最小为10，请正确填写!";
        }

        // The only check is for an '@'. "a@" passes and an empty field fails.
        if (!getContact().contains("@")){
            return "意见反馈的联系邮箱地址格式不正确!";
        }

        return null;

    }

    private String getContent() {
        return et_activity_feedback_et0.getText().toString();
    }

    private String getContact() {
        return et_activity_feedback_et1.getText().toString();
    }

    private void showLoadingProgress() {
        // The dialog is built once on first use and reused for later submits.
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("正在发送");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        progressDialog.show();
    }

    private void dismissLoadingProgress() {
        progressDialog.dismiss();
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.app_logo);
        builder.setTitle("反馈成功!");
        builder.setMessage("我们已经收到您的反馈,感谢您的宝贵意见!");
        // Not cancelable, so the positive button, which finishes the activity, is the only way
        // out.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }
}
