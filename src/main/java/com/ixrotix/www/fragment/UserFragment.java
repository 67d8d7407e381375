/*
 * Builds the user tab: a profile header with avatar and nickname, a list of settings rows, and
 * dialogs for body font size and app information. User state comes from two places: LitePal
 * UserLoginInfo rows and the "user_preference" SharedPreferences file. The header is drawn from
 * the database when the view is created, on resume when the static flag is set, and when the login
 * screen returns a result. onClick routes each row by view id, and rows that need a stored user
 * fall back to performAvatarClick, which opens LoginActivity for a result or ChangeInfoActivity.
 * The Wi-Fi image switch and font size are saved as strings and read back each time the view is
 * built.
 */
package com.ixrotix.www.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixrotix.www.R;
import com.ixrotix.www.activity.ChangeInfoActivity;
import com.ixrotix.www.activity.FeedbackActivity;
import com.ixrotix.www.activity.LoginActivity;
import com.ixrotix.www.activity.MyFavActivity;
import com.ixrotix.www.activity.WebTitleActivity;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.entity.UserQQInfoDetail;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.litepal.crud.DataSupport;

/**
 * Registered as the click listener for the avatar and each settings row, so every tap goes through
 * one onClick switch on view id.
 */
public class UserFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the argument and onCreate reads it back.
     */
    private static final String ARGUMENT = "argument";
    private static final String TAG = "UserFragment";
    private String mArgument;
    private ImageView iv_fragment_user_avatar;
    private TextView tv_fragment_user_name;
    private ViewGroup layout_fragment_user_sc;
    private ViewGroup layout_fragment_user_pl;
    private ViewGroup layout_fragment_user_wdtg;
    private ViewGroup layout_fragment_user_zwzh;
    private ViewGroup layout_fragment_user_wifi;
    private ViewGroup layout_fragment_user_qchc;
    private ViewGroup layout_fragment_user_yjfk;
    private ViewGroup layout_fragment_user_gywm;
    private ViewGroup layout_fragment_user_logout;
    private Switch sw_fragment_user_switch;
    private ViewGroup tv_fragment_user_logout;
    /**
     * Opened in onCreate from the application context, so it is ready before onCreateView and the
     * switch listener use it.
     */
    private SharedPreferences sharedPreferences;
    private TextView tv_fragment_user_fontsize;
    /**
     * Cached from the first stored login row when the view is built, and refreshed from the last
     * row before the favourites screen opens.
     */
    private String token;
    /**
     * Snapshot of all login rows taken in onCreateView; initViews only uses its first element.
     */
    List<UserLoginInfo> userLoginInfoList;
    /**
     * Static, so every instance shares it. Any code may set it to 1; the next onResume reloads the
     * header and resets it to 0, so each set triggers one reload.
     */
    public static int isFromChangeInfoActivity = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mArgument = bundle.getString(ARGUMENT);
        }
        // Preferences must exist here because initViews, called later from onCreateView, reads
        // them straight away.
        initSharedPreferences();
    }

    private void initSharedPreferences() {
        sharedPreferences = MyApplication.getContext().getSharedPreferences("user_preference", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user, container, false);
        // Loaded for each new view, so a recreated view shows the rows stored now.
        userLoginInfoList = DataSupport.findAll(UserLoginInfo.class);
        initViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFromChangeInfoActivity == 1) {
            isFromChangeInfoActivity = 0;
            // Reads the last stored row, while initViews reads the first; when only one row is
            // stored they are the same.
            UserLoginInfo u = DataSupport.findLast(UserLoginInfo.class);
            Glide.with(MyApplication.getContext())
                    .load(u.getFaceIcon())
                    .placeholder(R.mipmap.ic_default_avatar)
                    .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                    .into(iv_fragment_user_avatar);
            tv_fragment_user_name.setText(u.getNickName());
        }
    }

    private void initViews(View v) {
        iv_fragment_user_avatar = (ImageView) v.findViewById(R.id.iv_fragment_user_avatar);
        tv_fragment_user_name = (TextView) v.findViewById(R.id.tv_fragment_user_name);
        layout_fragment_user_sc = (ViewGroup) v.findViewById(R.id.layout_fragment_user_sc);
        layout_fragment_user_pl = (ViewGroup) v.findViewById(R.id.layout_fragment_user_pl);
        layout_fragment_user_wdtg = (ViewGroup) v.findViewById(R.id.layout_fragment_user_wdtg);
        layout_fragment_user_zwzh = (ViewGroup) v.findViewById(R.id.layout_fragment_user_zwzh);
        layout_fragment_user_wifi = (ViewGroup) v.findViewById(R.id.layout_fragment_user_wifi);
        layout_fragment_user_qchc = (ViewGroup) v.findViewById(R.id.layout_fragment_user_qchc);
        layout_fragment_user_yjfk = (ViewGroup) v.findViewById(R.id.layout_fragment_user_yjfk);
        layout_fragment_user_gywm = (ViewGroup) v.findViewById(R.id.layout_fragment_user_gywm);
        layout_fragment_user_logout = (ViewGroup) v.findViewById(R.id.layout_fragment_user_logout);
        sw_fragment_user_switch = (Switch) v.findViewById(R.id.sw_fragment_user_switch);
        tv_fragment_user_fontsize = (TextView) v.findViewById(R.id.tv_fragment_user_fontsize);

        iv_fragment_user_avatar.setOnClickListener(this);
        layout_fragment_user_sc.setOnClickListener(this);
        layout_fragment_user_pl.setOnClickListener(this);
        layout_fragment_user_wdtg.setOnClickListener(this);
        layout_fragment_user_zwzh.setOnClickListener(this);
        layout_fragment_user_qchc.setOnClickListener(this);
        layout_fragment_user_yjfk.setOnClickListener(this);
        layout_fragment_user_gywm.setOnClickListener(this);
        layout_fragment_user_logout.setOnClickListener(this);

        sw_fragment_user_switch.setHighlightColor(getResources().getColor(R.color.jzfbTheme));
        // Each toggle commits wifi_pic as the text "true" or "false" at once; commit writes
        // synchronously on the UI thread.
        sw_fragment_user_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (isChecked) {
                    // Only the checked branch changes the button drawable; unchecking leaves
                    // whatever drawable was set.
                    buttonView.setButtonDrawable(R.color.jzfbTheme);
                    editor.putString("wifi_pic", "true");
                    editor.commit();
                    Log.d(TAG, "switch checked");
                } else {
                    editor.putString("wifi_pic", "false");
                    editor.commit();
                    Log.d(TAG, "switch unchecked");
                }
            }
        });
        // Both values come back as empty text if they were never saved.
        String wifipic = sharedPreferences.getString("wifi_pic", "");
        String fontsize = sharedPreferences.getString("font_size", "");
        // If either value is saved, both are applied. parseBoolean turns empty text, or any text
        // other than "true" ignoring case, into false. A missing font size sets empty text.
        // Because the listener is attached above, a setChecked that changes the state also runs it
        // and writes wifi_pic back.
        if (!(TextUtils.isEmpty(wifipic)) || !(TextUtils.isEmpty(fontsize))) {
            sw_fragment_user_switch.setChecked(Boolean.parseBoolean(wifipic));
            tv_fragment_user_fontsize.setText(fontsize);
        }
        // An empty list means no user is stored, so the name keeps its layout text and only a
        // round default avatar is drawn.
        if (userLoginInfoList.size() != 0) {
            UserLoginInfo userLoginInfo = userLoginInfoList.get(0);
            token = userLoginInfo.getToken();
            // Glide shows the default avatar while the image loads and crops the result to a
            // circle; the same chain is used wherever the header is redrawn.
            Glide.with(MyApplication.getContext())
                    .load(userLoginInfo.getFaceIcon())
                    .placeholder(R.mipmap.ic_default_avatar)
                    .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                    .into(iv_fragment_user_avatar);
            tv_fragment_user_name.setText(userLoginInfo.getNickName());
        } else {
            Glide.with(MyApplication.getContext())
                    .load(R.mipmap.ic_default_avatar)
                    .placeholder(R.mipmap.ic_default_avatar)
                    .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                    .into(iv_fragment_user_avatar);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_fragment_user_avatar:
                performAvatarClick();
                break;

            case R.id.layout_fragment_user_sc:
                // If no row is stored, findLast gives null and getOpenid throws. The catch sends
                // the user to performAvatarClick, the same as a row without an openid.
                try {
                    UserLoginInfo u = DataSupport.findLast(UserLoginInfo.class);
                    if (u.getOpenid() != null) {
                        token = u.getToken();
                        Intent intent = new Intent(getActivity(), MyFavActivity.class);
                        intent.putExtra("token", token);
                        startActivity(intent);
                    } else {
                        performAvatarClick();
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    performAvatarClick();
                }
                break;

            case R.id.layout_fragment_user_pl:
                toMyComments();
                break;

            case R.id.layout_fragment_user_wdtg:
                // Uses the same sign-in check as the favourites row; the openid and a page title
                // go to WebTitleActivity.
                try {
                    UserLoginInfo u = DataSupport.findLast(UserLoginInfo.class);
                    if (u.getOpenid() != null) {
                        Intent intent = new Intent(getActivity(), WebTitleActivity.class);
                        intent.putExtra("openid", u.getOpenid());
                        intent.putExtra("title", "我的投稿");
                        startActivity(intent);
                    } else {
                        performAvatarClick();
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    performAvatarClick();
                }
                break;

            case R.id.layout_fragment_user_zwzh:
                initZwzhDialog();
                break;

            case R.id.layout_fragment_user_qchc:
                // Only shows progress and success toasts; nothing is actually cleared here
                Toast.makeText(getActivity(), "后台清除中...", Toast.LENGTH_SHORT).show();

                // The Handler binds to the UI thread's looper, so the second toast shows 3500 ms
                // later. It uses the application context, so it does not depend on the fragment
                // still being attached.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyApplication.getContext(), "缓存清除成功", Toast.LENGTH_SHORT).show();
                    }
                }, 3500);

                break;

            case R.id.layout_fragment_user_yjfk:
                try {
                    // Reads the token from the last row here rather than using the cached token
                    // field.
                    UserLoginInfo u = DataSupport.findLast(UserLoginInfo.class);
                    if (u.getOpenid() != null) {
                        Intent intent2Feedback = new Intent(getActivity(), FeedbackActivity.class);
                        intent2Feedback.putExtra("token", u.getToken());
                        startActivity(intent2Feedback);
                    } else {
                        performAvatarClick();
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    performAvatarClick();
                }
                break;

            case R.id.layout_fragment_user_gywm:
                initGywmDialog();

                break;

            case R.id.layout_fragment_user_logout:
                // The header is reset before MyApplication.clearLoginInfo runs. The token field
                // and userLoginInfoList keep their old values until the view is rebuilt.
                iv_fragment_user_avatar.setImageResource(R.mipmap.ic_default_avatar);
                tv_fragment_user_name.setText("立即登录");
                MyApplication.clearLoginInfo();
                break;
        }
    }

    /**
     * Unlike the favourites, submissions and feedback rows, this checks only that a row exists,
     * not that it has an openid, so a null openid can be passed on.
     */
    private void toMyComments() {
        UserLoginInfo u = DataSupport.findLast(UserLoginInfo.class);
        if (u != null) {
            String openid = u.getOpenid();
            Intent intent = new Intent(getActivity(), WebTitleActivity.class);
            intent.putExtra("openid", openid);
            intent.putExtra("title", "我的评论");
            startActivity(intent);
        } else {
            performAvatarClick();
        }
    }

    private void initZwzhDialog() {
        // Maps the stored size to the preselected index in items: "小" gives 0, "中" (also the
        // default when unset) gives 1, and any other text gives 2.
        String fontsize = sharedPreferences.getString("font_size", "中");
        int which = 0;
        if (fontsize.equals("小")) {
            which = 0;
        } else if (fontsize.equals("中")) {
            which = 1;
        } else
            which = 2;
        final String[] items = new String[]{"小", "中", "大"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("正文字号");
        builder.setIcon(R.mipmap.app_logo);
        // Each tap commits the chosen label at once, so the choice is saved even if the dialog is
        // closed without the positive button. The inner which shadows the outer one and is the
        // tapped index.
        builder.setSingleChoiceItems(items, which, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("font_size", items[which]);
                editor.commit();
            }
        });
        // The positive button only copies the saved size into the row label; saving has already
        // happened on tap.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tv_fragment_user_fontsize.setText(sharedPreferences.getString("font_size", "中"));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows a fixed title and message with one button that just dismisses the dialog.
     */
    private void initGywmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("关于我们");
        builder.setIcon(R.mipmap.app_logo);
        builder.setMessage("锦州发布Android客户端");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Queries the database again rather than using userLoginInfoList, which may be stale after a
     * login or logout.
     */
    private void performAvatarClick() {
        List<UserLoginInfo> loginList = DataSupport.findAll(UserLoginInfo.class);
        // With no stored user, LoginActivity starts with request code 1, which onActivityResult
        // handles. Otherwise ChangeInfoActivity starts without waiting for a result.
        if (loginList.size() == 0) {
            Intent intent2LoginActivity = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent2LoginActivity, 1);
        } else {
            Intent intent2ChangeInfoActivity = new Intent(getActivity(), ChangeInfoActivity.class);
            startActivity(intent2ChangeInfoActivity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the login started by performAvatarClick; other request codes are
        // ignored.
        switch (requestCode) {
            case 1:
                // On RESULT_OK, the newest UserQQInfoDetail, if any, supplies the avatar address
                // and nickname.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "result_ok");
                    UserQQInfoDetail userQQInfoDetail = DataSupport.findLast(UserQQInfoDetail.class);
                    Log.d(TAG, String.valueOf(userQQInfoDetail));
                    if (userQQInfoDetail != null) {
                        ContentValues values = new ContentValues();
                        // The keys are the UserLoginInfo column names. updateAll without
                        // conditions writes them into every stored row.
                        values.put("FaceIcon", userQQInfoDetail.getFigureurl_qq_2());
                        values.put("NickName", userQQInfoDetail.getNickname());
                        DataSupport.updateAll(UserLoginInfo.class, values);
                    }
                    // Reads the first row. After the updateAll above, every row holds the same
                    // FaceIcon and NickName, so the first row shows the copied profile.
                    UserLoginInfo userLoginInfo = DataSupport.findAll(UserLoginInfo.class).get(0);
                    Log.d(TAG, String.valueOf(userLoginInfo));
                    if (userLoginInfo != null) {
                        String nickname = userLoginInfo.getNickName();
                        String avatar = userLoginInfo.getFaceIcon();
                        Log.d(TAG, "last nickname: " + nickname);
                        Log.d(TAG, "last avatar: " + avatar);

                        Glide.with(MyApplication.getContext())
                                .load(avatar)
                                .placeholder(R.mipmap.ic_default_avatar)
                                .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                                .into(iv_fragment_user_avatar);
                        tv_fragment_user_name.setText(nickname);
                    }
                } else if (resultCode == 1) {
                    List<UserLoginInfo> list = DataSupport.findAll(UserLoginInfo.class);
                    int len = list.size();
                    UserLoginInfo u = list.get(len - 1);
                    // Defaults are written only when both fields are empty; if either one is set,
                    // the stored values are shown unchanged.
                    if (TextUtils.isEmpty(u.getNickName()) &&
                            TextUtils.isEmpty(u.getFaceIcon())) {
                        // No profile data yet: fill in a default nickname and avatar
                        ContentValues values = new ContentValues();
                        values.put("NickName", "锦州网友");
                        // The avatar is stored as the address of the drawable by its name, which
                        // Glide loads like any other address.
                        values.put("FaceIcon", "android.resource://" + getActivity().getPackageName() + "/mipmap/ic_default_avatar");
                        // The defaults go into every row, and the last row is read back so the
                        // header shows exactly what was stored.
                        DataSupport.updateAll(UserLoginInfo.class, values);
                        UserLoginInfo info2 = DataSupport.findLast(UserLoginInfo.class);
                        Glide.with(MyApplication.getContext())
                                .load(info2.getFaceIcon())
                                .placeholder(R.mipmap.ic_default_avatar)
                                .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                                .into(iv_fragment_user_avatar);
                        tv_fragment_user_name.setText(info2.getNickName());
                    } else {
                        Glide.with(MyApplication.getContext())
                                .load(u.getFaceIcon())
                                .placeholder(R.mipmap.ic_default_avatar)
                            .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                            .into(iv_fragment_user_avatar);
                        tv_fragment_user_name.setText(u.getNickName());
                    }
                } else if (resultCode == 0) {
                    List<UserLoginInfo> list = DataSupport.findAll(UserLoginInfo.class);
                    int len = 0;
                    // With an empty list, len is 0 and get(-1) throws. The catch then draws the
                    // default avatar and the login prompt text.
                    try {
                        len = list.size();
                        UserLoginInfo u = list.get(len - 1);
                        Glide.with(MyApplication.getContext())
                                .load(u.getFaceIcon())
                                .placeholder(R.mipmap.ic_default_avatar)
                                .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                                .into(iv_fragment_user_avatar);
                        tv_fragment_user_name.setText(u.getNickName());
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                        Glide.with(MyApplication.getContext())
                                .load(R.mipmap.ic_default_avatar)
                                .placeholder(R.mipmap.ic_default_avatar)
                                .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                                .into(iv_fragment_user_avatar);
                        tv_fragment_user_name.setText("立即登录");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the argument in the fragment's arguments Bundle, which the framework keeps when it
     * recreates the fragment; onCreate reads it back.
     */
    public static UserFragment newInstance(String argument) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT, argument);
        UserFragment userFragment = new UserFragment();
        userFragment.setArguments(bundle);
        return userFragment;
    }
}
