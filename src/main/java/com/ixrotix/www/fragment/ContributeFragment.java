/*
 * Screen for sending a contribution: a title, a name, a contact phone or email address, and
 * content. Each time it resumes or is shown again, isUserLogin reads the last stored
 * UserLoginInfo. If no row exists, it shows a cover and disables the form. Otherwise it keeps the
 * row's token for later requests. Tapping send runs verifyContent and then, if it passes, shows a
 * progress dialog and queues a Volley POST. That request carries signed headers and form
 * parameters, and its response or error dismisses the dialog and reports the outcome.
 */
package com.ixrotix.www.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixrotix.www.R;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.communication.StringHeaderRequest;
import com.ixrotix.www.communication.StringHeaderResponseItem;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.litepal.crud.DataSupport;

/**
 * 我的投稿
 */
public class ContributeFragment extends Fragment{
    /**
     * Bundle key shared by newInstance, which writes it, and onCreate, which reads it back.
     */
    private static String ARGUMENT = "argument";
    private static String TAG = "ContributeFragment";
    /**
     * The same keys are used both in the signed header map and in the form parameters.
     */
    private static final String TOKEN = "token";
    private static final String DEVICEID = "deviceid";
    private static final String TIMESPAN = "timespan";
    private static final String CONTENT = "content";
    private static final String CONTACT = "contact";
    private static final String NAME = "name";
    private static final String TITLE = "title";
    private String mArgument;
    private EditText etTitle;
    private EditText etContent;
    private EditText etName;
    private EditText etPhone;
    private TextView tvSend;
    private ProgressDialog progressDialog;
    private TextView tvCover;
    /**
     * Set only by isUserLogin when a login row exists, and null until then. Both getHeaders and
     * getParams send this value.
     */
    private String token;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mArgument = bundle.getString(ARGUMENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mycontribute, container, false);
        initViews(view);
        return view;
    }

    /**
     * Must run before isUserLogin, which uses every view looked up here. onCreateView runs before
     * onResume, so this order holds.
     */
    public void initViews(View view){
        etTitle = view.findViewById(R.id.et_fragment_mycon_title);
        etName = view.findViewById(R.id.et_fragment_mycon_name);
        etPhone = view.findViewById(R.id.et_fragment_mycon_phone);
        etContent = view.findViewById(R.id.et_fragment_mycon_content);
        tvSend = view.findViewById(R.id.tv_fragment_mycon_send);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null result is the first validation error found. The toast shows it, and
                // no request is sent.
                String message = verifyContent();
                if (message != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressDialog();
                sendContributeRequest();
            }
        });
        tvCover = view.findViewById(R.id.tv_fragment_mycon_cover);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "con fragment onResume()");
        // Rechecked on every resume, so a login finished on another screen unlocks the form when
        // the user returns.
        isUserLogin();
    }

    /**
     * 发送投稿请求
     */
    private void sendContributeRequest(){
        String url = "https://www.newsportal.example//app/ArticleProvider/SendOneMessageRepair";
        StringHeaderRequest stringHeaderRequest = new StringHeaderRequest(com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<StringHeaderResponseItem>() {
                    @Override
                    public void onResponse(StringHeaderResponseItem response) {
                        // The server's error text arrives in the "errmsg" response header, not in
                        // the body. It is used only when the submission fails.
                        Map<String, String> headers = response.GetHeaders();
                        String errmsg = headers.get("errmsg");
                        String body = response.GetBody();
                        Log.d(TAG, "我的投稿--header: " + headers.toString());
                        Log.d(TAG, "我的投稿--body: " + body);
                        dismissProgressDialog();
                        // Success means the body contains the text "Result" anywhere. Passing ""
                        // then makes showAlertDialog show its success message, after the fields
                        // are cleared.
                        if (body.contains("Result")) {
                            clearText();
                            MyApplication.imm.hideSoftInputFromWindow(etContent.getWindowToken(),0);
                            showAlertDialog("");
                        } else {
                            MyApplication.imm.hideSoftInputFromWindow(etContent.getWindowToken(),0);
                            // On failure the fields stay filled so the user can retry. The header
                            // message is shown, or a fixed text when it is absent.
                            showAlertDialog(TextUtils.isEmpty(errmsg) ? "提交失败!" : errmsg);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "我的投稿--失败: " + error.toString());
                dismissProgressDialog();
                Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> originMap = new TreeMap<>();
                originMap.put(TOKEN, token);
                originMap.put(DEVICEID, DeviceUtil.getMac());
                originMap.put(TIMESPAN, DeviceUtil.getTime());
                originMap.put(CONTACT, getPhone());
                originMap.put(NAME, getName());
                originMap.put(TITLE, getTitle());
                return VolleyUtil.signHeader(originMap);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put(TOKEN, token);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                map.put(CONTACT, getPhone());
                map.put(NAME, getName());
                map.put(TITLE, getTitle());
                map.put(CONTENT, getContent());
                return map;
            }
        };
        // The tag lets the shared queue cancel this request with cancelAll("request").
        stringHeaderRequest.setTag("request");
        MyApplication.getQueue().add(stringHeaderRequest);
    }

    /**
     * Checks run in order and the first failure is returned. An empty title fails, and a name
     * longer than 6 characters fails, although an empty name passes. The contact passes if it is
     * exactly 11 characters long or contains "@": "a@b" passes, while "12345" fails.
     */
    private String verifyContent() {
        if (TextUtils.isEmpty(getTitle())) {
            return "标题不能为空";
        } else if (getName().length() > 6) {
            return "姓名长度不能超过10个字节!";
        } else if (!(getPhone().length() == 11|| getPhone().contains("@"))) {
            return "请输入正确的手机号码或邮箱地址!";
        }
        return null;
    }

    /**
     * A fragment switched with hide/show is not resumed again, so the login state is also
     * rechecked here each time it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            isUserLogin();
        }
    }

    public String getTitle() {
        return etTitle.getText().toString();
    }

    public String getName() {
        return etName.getText().toString();
    }

    public String getPhone() {
        return etPhone.getText().toString();
    }

    public String getContent() {
        return etContent.getText().toString();
    }

    /**
     * findLast returns the stored row with the highest id, or null when the table is empty. That
     * null case is what locks the form.
     */
    public void isUserLogin(){
        UserLoginInfo userLoginInfo = DataSupport.findLast(UserLoginInfo.class);
        Log.d(TAG,"user login info: "+(userLoginInfo != null));
        if (userLoginInfo==null){
            tvCover.setVisibility(View.VISIBLE);
            tvSend.setVisibility(View.GONE);
            etTitle.setEnabled(false);
            etName.setEnabled(false);
            etPhone.setEnabled(false);
            etContent.setEnabled(false);
        }else {
            token = userLoginInfo.getToken();
            tvCover.setVisibility(View.GONE);
            tvSend.setVisibility(View.VISIBLE);
            etTitle.setEnabled(true);
            etName.setEnabled(true);
            etPhone.setEnabled(true);
            etContent.setEnabled(true);
        }
    }

    /**
     * The dialog is built once and reused for later submissions. It cannot be cancelled, so only
     * the response or error listener closes it.
     */
    public void showProgressDialog(){
        if (progressDialog==null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setTitle("正在提交");
            progressDialog.show();
        }else {
            progressDialog.show();
        }
    }

    /**
     * Does nothing if the dialog has never been created.
     */
    public void dismissProgressDialog(){
        if (progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    /**
     * 显示提示框
     */
    private void showAlertDialog(String errmsg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("我的投稿");
        if (TextUtils.isEmpty(errmsg)) {
            builder.setMessage("提交成功!");
        }else {
            builder.setMessage(errmsg);
        }
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void clearText(){
        etTitle.setText("");
        etName.setText("");
        etPhone.setText("");
        etContent.setText("");
    }
    /**
     * The argument goes into the arguments Bundle, so Android restores it when it recreates the
     * fragment.
     */
    public static ContributeFragment newInstance(String argument) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT, argument);
        ContributeFragment contributeFragment = new ContributeFragment();
        contributeFragment.setArguments(bundle);
        return contributeFragment;
    }
}
