/*
 * Shows a multi-image article as a swipeable gallery: it reads an article id from the launching
 * intent, loads the stored login token, and posts both to the server. When the response parses,
 * initViews looks up the widgets and fills a pager with one image URL per source entry, keeping a
 * caption list and an "n/total" counter in step with the selected page. The heart, comments, share
 * and back controls are wired only inside initViews, so every click handler runs after the article
 * data has arrived. The favourite toggle is sent as a second signed request, and its icon is
 * briefly disabled after each reply.
 */
package com.ixrotix.www.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ixrotix.www.R;
import com.ixrotix.www.adapter.ImageViewPagerAdapter;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.communication.StringHeaderRequest;
import com.ixrotix.www.communication.StringHeaderResponseItem;
import com.ixrotix.www.entity.PhotoEntity;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.QQShare;
import com.ixrotix.www.util.TranslucentUtil;
import com.ixrotix.www.util.VolleyUtil;
import com.ixrotix.www.util.WXShare;
import com.ixrotix.www.widget.HackerViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Activity that also acts as the click listener for its own heart, comments, comment-count, share
 * and back views; all the widget fields stay null until a successful article response calls
 * initViews.
 */
public class PhotoviewActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = PhotoviewActivity.class.getSimpleName();
    private static final String ARTICLEID = "articleid";
    private static final String DEVICEID = "deviceid";
    private static final String TIMESPAN = "timespan";
    private static final String TOKEN = "token";
    /**
     * Message codes read by photoViewActivityHandler: 0 disables the heart view and 1 enables it.
     */
    private static final int BUTTON_DISABLE = 0;
    private static final int BUTTON_ENABLE = 1;
    //声明控件
    private HackerViewPager vp_activity_photoview_vp;
    private TextView tv_activity_photoview_count;
    private ProgressBar progressBar;
    private ImageView iv_activity_photoview_back;
    private ImageView iv_activity_photoview_heart, iv_activity_photoview_comments, iv_activity_photoview_share;
    private TextView tv_activity_photoview_description;
    private TextView tv_activity_photoview_title;
    private TextView tv_activity_photoview_commCount;
    private ViewGroup layout_activity_photoview_content;
    //辅助类
    private List<PhotoEntity.ValueBean.SourceBean> sourceBeanList;
    private String rootUri;
    private int imgCount;
    private String token;
    private String articleId;
    private int commentsCount;
    private String title;
    private ImageViewPagerAdapter imageViewPagerAdapter;
    private PhotoEntity photoEntity;
    /**
     * The four received* fields hold the arguments of the latest shareFunction call so the
     * dialog's item listener can read them after the method has returned.
     */
    private String receivedSharedUri;
    private String receivedTitle;
    private String receivedSharedImage;
    private String receivedDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);
        //设置导航栏半透明
        TranslucentUtil.setNavigationBarTranslucent(this);
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null if the extra is absent, and is then sent as null in the request maps.
            articleId = intent.getStringExtra("articleid");
        }
        initDatas();
    }

    private void initDatas() {
        // The token must be loaded before the request is queued, because getHeaders and getParams
        // read the token field when Volley builds the request.
        initUserToken();
        requestImgData();
    }

    private void requestImgData() {
        String url = "https://www.appserver.example//app/articleprovider/GetMulitsImageArticleById";
        StringHeaderRequest stringHeaderRequest = new StringHeaderRequest(Request.Method.POST, url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem response) {
                String body = response.GetBody();
                Map<String, String> headerMap = response.GetHeaders();
                Log.d(TAG, "response header: " + headerMap);
                Log.d(TAG, "response body : " + body);
                // Gson returns null for an empty body, which the next check treats the same as a
                // missing value object.
                photoEntity = new Gson().fromJson(body, PhotoEntity.class);
                Log.d(TAG, "photoEntity: " + String.valueOf(photoEntity));
                if (photoEntity == null || photoEntity.getValue() == null) {
                    // Prefers the server's "errmsg" response header as the message and falls back
                    // to a generic load-failure text; the views are not initialised on this path.
                    Toast.makeText(PhotoviewActivity.this, headerMap.containsKey("errmsg") ? headerMap.get("errmsg") : "加载失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Copies the source list so the pager data does not share a list with the parsed
                // entity.
                sourceBeanList = new ArrayList<>(photoEntity.getValue().getSource());
                rootUri = photoEntity.getValue().getRootUri();
                commentsCount = photoEntity.getValue().getCommentCount();
                title = photoEntity.getValue().getTitle();
                initViews();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "response error: " + error);
                Toast.makeText(PhotoviewActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A TreeMap yields its keys in sorted order (articleid, deviceid, timespan, token)
                // whatever order they are put in, so the map handed to VolleyUtil.signHeader
                // always has the same key order.
                Map<String, String> map = new TreeMap<>();
                map.put(TOKEN, token);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                map.put(ARTICLEID, articleId);
                // The same four values are also sent as POST form parameters by getParams below;
                // the mac and time helpers are called separately here and there.
                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new TreeMap<>();
                map.put(TOKEN, token);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                map.put(ARTICLEID, articleId);
                return map;
            }
        };
        // Both requests in this class use the tag "request", so anything cancelling by that tag
        // affects them together.
        stringHeaderRequest.setTag("request");
        MyApplication.getQueue().add(stringHeaderRequest);
    }

    class DataServer {

    }

    private void requestFav() {
        String url = "https://www.appserver.example//app/ArticleProvider/FavOneArticle";
        StringHeaderRequest stringHeaderRequest = new StringHeaderRequest(Request.Method.POST, url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem response) {
                Log.d(TAG, "requestFav: header" + response.GetHeaders());
                Log.d(TAG, "requestFav: body" + response.GetBody());
                Map<String, String> headerMap = response.GetHeaders();
                // An "errmsg" header marks a server-side refusal: its text is shown and the heart
                // icon and enabled state are left unchanged.
                if (!headerMap.containsKey("errmsg")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.GetBody());
                        // optInt returns 0 when "IsFav" is missing or not numeric, so such a body
                        // shows the empty heart; any value other than 0 or 1 leaves the icon as it
                        // was.
                        int isFav = jsonObject.optInt("IsFav");
                        if (isFav == 0) {
                            iv_activity_photoview_heart.setImageResource(R.mipmap.ic_heart);
                        } else if (isFav == 1) {
                            iv_activity_photoview_heart.setImageResource(R.mipmap.ic_heart1);
                        }
                        modifyBtnHeartStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The throttle still runs when the body is not valid JSON, so a malformed
                        // reply does not leave the heart without its 1.5 second pause.
                        modifyBtnHeartStatus();
                    }
                } else if (headerMap.containsKey("errmsg")) {
                    Toast.makeText(PhotoviewActivity.this, headerMap.get("errmsg"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "requestFav: body" + error);
                // Network failures also go through the throttle, so a user cannot resend
                // immediately after an error.
                modifyBtnHeartStatus();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new TreeMap<>();
                map.put(ARTICLEID, articleId);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                // Same four keys as the article request; the TreeMap gives the sorted order for
                // signing even though they are put in a different order here.
                map.put(TOKEN, token);
                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put(ARTICLEID, articleId);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                map.put(TOKEN, token);
                return map;
            }


        };
        stringHeaderRequest.setTag("request");
        MyApplication.getQueue().add(stringHeaderRequest);
    }

    private Handler photoViewActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes other than BUTTON_DISABLE and BUTTON_ENABLE are ignored.
            switch (msg.what) {
                case BUTTON_DISABLE:
                    iv_activity_photoview_heart.setEnabled(false);
                    iv_activity_photoview_heart.setClickable(false);
                    break;
                case BUTTON_ENABLE:
                    iv_activity_photoview_heart.setEnabled(true);
                    iv_activity_photoview_heart.setClickable(true);
                    break;
            }
        }
    };

    /**
     * Disables the heart at once and re-enables it 1500 ms later. It dereferences the heart view,
     * so it must only run after initViews; the shown callers are all reached through the heart
     * click, which initViews registers.
     */
    private void modifyBtnHeartStatus() {
        iv_activity_photoview_heart.setEnabled(false);
        iv_activity_photoview_heart.setClickable(false);
        // A no-argument Handler binds to the calling thread's looper; Volley delivers responses on
        // the main thread, so the re-enable runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                iv_activity_photoview_heart.setEnabled(true);
                iv_activity_photoview_heart.setClickable(true);
            }
        }, 1500);
    }

    private void initUserToken() {
        try {
            // findLast returns the most recently stored login row; if there is none, the null
            // dereference below throws, and the catch leaves an empty token that onClick treats as
            // logged out.
            UserLoginInfo userLoginInfo = DataSupport.findLast(UserLoginInfo.class);
            token = userLoginInfo.getToken();
        } catch (Exception e) {
            e.printStackTrace();
            token = "";
        }
    }

    private void initViews() {
        //初始化页面控件
        layout_activity_photoview_content = (ViewGroup) findViewById(R.id.layout_activity_photoview_content);
        // The content layout is made visible only here, so it appears only once article data has
        // loaded.
        layout_activity_photoview_content.setVisibility(View.VISIBLE);
        tv_activity_photoview_description = (TextView) findViewById(R.id.tv_activity_photoview_description);
        tv_activity_photoview_title = (TextView) findViewById(R.id.tv_activity_photoview_title);
        iv_activity_photoview_back = (ImageView) findViewById(R.id.iv_activity_photoview_back);
        tv_activity_photoview_count = (TextView) findViewById(R.id.tv_activity_photoview_count);
        iv_activity_photoview_heart = (ImageView) findViewById(R.id.iv_activity_photoview_heart);
        iv_activity_photoview_comments = (ImageView) findViewById(R.id.iv_activity_photoview_comments);
        iv_activity_photoview_share = (ImageView) findViewById(R.id.iv_activity_photoview_share);
        tv_activity_photoview_commCount = (TextView) findViewById(R.id.tv_activity_photoview_commentscount);
        //设置点击事件
        iv_activity_photoview_heart.setOnClickListener(this);
        iv_activity_photoview_comments.setOnClickListener(this);
        iv_activity_photoview_share.setOnClickListener(this);
        tv_activity_photoview_commCount.setOnClickListener(this);
        iv_activity_photoview_back.setOnClickListener(this);

        vp_activity_photoview_vp = (HackerViewPager) findViewById(R.id.pv_activity_photoview_vp);
        progressBar = (ProgressBar) findViewById(R.id.pb_activity_photoview_loading);
        //页面介绍滚动条
        tv_activity_photoview_description.setMovementMethod(ScrollingMovementMethod.getInstance());
        List<String> imgUrlList = new ArrayList<>();
        List<String> contentList = new ArrayList<>();
        //获得图集的网址，以及图片对应的说明
        for (PhotoEntity.ValueBean.SourceBean b : sourceBeanList) {
            imgUrlList.add(rootUri + b.getURI());
            // contentList is kept parallel to imgUrlList, so index i holds the caption of page i;
            // onPageSelected relies on this.
            contentList.add(b.getDescription());
        }
        //图片总数
        imgCount = sourceBeanList.size();
        //设置第一页的计数
        tv_activity_photoview_count.setText("1/" + imgCount);
        // Guarded because an article without sources has no first caption to show.
        if (!contentList.isEmpty())
            tv_activity_photoview_description.setText(contentList.get(0));
        tv_activity_photoview_title.setText(title);
        progressBar.setVisibility(View.GONE);
        //设置评论数量
        tv_activity_photoview_commCount.setText(String.valueOf(commentsCount));
        // Only the favourited state changes the icon here; otherwise the heart keeps the image set
        // in the layout.
        if (photoEntity.getValue().isIsFav()) {
            iv_activity_photoview_heart.setImageResource(R.mipmap.ic_heart1);
        }
        //设置适配器
        imageViewPagerAdapter = new ImageViewPagerAdapter(getSupportFragmentManager(), imgUrlList);
        vp_activity_photoview_vp.setAdapter(imageViewPagerAdapter);
        vp_activity_photoview_vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //设置描述
                tv_activity_photoview_description.setText(contentList.get(position));
                //设置计数
                String currPosition = String.valueOf(position + 1);
                tv_activity_photoview_count.setText(currPosition + "/" + imgCount);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_activity_photoview_share:
                // The share image URL is built like the gallery URLs, as rootUri followed by the
                // share image path.
                shareFunction(photoEntity.getValue().getShareUrl(), photoEntity.getValue().getTitle(), photoEntity.getValue().getRootUri() + photoEntity.getValue().getShareImg());
                break;
            case R.id.iv_activity_photoview_back:
                //返回到前一个页面
                Log.d(TAG, "clicked back");
                finish();
                break;
            // The comment-count text and the comments icon fall through to the same branch.
            case R.id.tv_activity_photoview_commentscount:
            case R.id.iv_activity_photoview_comments:
                // An empty token, including the one set when no login row could be read, sends the
                // user to login instead of the comments page.
                if (TextUtils.isEmpty(token)) {
                    notifyLogin();
                } else {
                    String uri = photoEntity.getValue().getRootUri()
                            + "/home/articlecomments?detils="
                            + photoEntity.getValue().getArticleId()
                            + "&iscomment=1";
                    toCommentsActivity(uri);
                }
                break;
            case R.id.iv_activity_photoview_heart:
                // Each tap sends the favourite request; its reply sets the icon from the server's
                // IsFav value rather than flipping it locally.
                requestFav();
                break;
        }
    }

    /**
     * 分享函数
     *
     * @param SharedUri   分享链接
     * @param Title       标题
     * @param SharedImage 分享后的图标
     */
    public void shareFunction(final String SharedUri, final String Title, final String SharedImage) {
        receivedSharedUri = SharedUri;
        receivedTitle = Title;
        receivedSharedImage = SharedImage;
        // The description is always cleared, so every share target receives null for it.
        receivedDescription = null;
        Log.d(TAG, "sharedFunction executedparams: " + SharedUri + "\n" + Title + "\n" +
                SharedImage);
        final String[] list = {"微信分享",
                "分享到朋友圈",
                "QQ分享"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("分享")
                .setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The switch matches on the item label text, so the labels in list and the
                        // case strings must stay identical; the first two items differ only in the
                        // 0 or 1 passed to WXShare.
                        switch (list[which]) {
                            case "微信分享":
                                Log.d(TAG, "clicked 微信分享");
                                new WXShare(receivedSharedUri, receivedTitle, receivedDescription, receivedSharedImage, 0);
                                break;
                            case "分享到朋友圈":
                                Log.d(TAG, "clicked 分享朋友圈");
                                new WXShare(receivedSharedUri, receivedTitle, receivedDescription, receivedSharedImage, 1);
                                break;
                            case "QQ分享":
                                Log.d(TAG, "clicked qq分享");
                                // QQShare takes its arguments in a different order from WXShare
                                // (title, description, link, image) and also needs this activity.
                                QQShare.onClickShare(receivedTitle, receivedDescription, receivedSharedUri, receivedSharedImage, PhotoviewActivity.this);
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * 跳转到评论页面函数
     *
     * @param uri 页面的Uri
     */
    public void toCommentsActivity(String uri) {
        Log.d(TAG, "success!");
        Intent i = new Intent(this, CommentsActivity.class);
        // With a null uri nothing is started; otherwise the comments screen receives the page uri
        // together with the article id and the token.
        if (uri != null) {
            i.putExtra("uri", uri);
            i.putExtra("articleid", articleId);
            i.putExtra("token", token);
            startActivity(i);
        }
    }

    /**
     * 未登录时跳转到登录页面
     */
    public void notifyLogin() {
        Log.d("Web调用了", "notifyLogin");

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);//初始化
        dialog.setTitle("请登录");//设置对话框标题

        dialog.setCancelable(false);
        // LoginActivity is started straight away, without waiting for any user response, and this
        // activity stays on the back stack.
        Intent i = new Intent(PhotoviewActivity.this, LoginActivity.class);
        startActivity(i);
    }


    /**
     * 切换沉浸模式
     */
    public void toggleHideyBar() {
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = this.getWindow().getDecorView().getSystemUiVisibility();
        // Starts from the current flags so only the bits toggled below change.
        int newUiOptions = uiOptions;
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE) == uiOptions);

        if (isImmersiveModeEnabled) {
            Log.i(TAG, "Turning immersive mode mode off. ");
        } else {
            Log.i(TAG, "Turning immersive mode mode on.");
        }

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // XOR flips the bit, so calling toggleHideyBar twice restores the original flags; each
            // flip is applied only on an SDK level that has the flag.
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Immersive mode flag, toggled together with HIDE_NAVIGATION and FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        // Applying the flags to the decor view changes the whole window, including the navigation
        // and status bars.
        this.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }


}
