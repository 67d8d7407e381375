/*
 * Shows a paged list of favourite articles fetched from the server, and lets the user open one or,
 * in manage mode, remove it. onCreate reads the token, builds the views and starts the first
 * fetch. getMyFavData posts a signed request carrying the paging cursor vol, and
 * handleGetFavRequest parses the reply into the list shared through DataServer. The first page
 * builds the adapter; later pages come through the adapter's load-more callback and are appended.
 * The cursor always moves to the Vol of the last loaded item. onDestroy cancels pending requests
 * and resets the static mode flag, the cursor and the shared list, so the next visit starts again
 * from the first page.
 */
package com.ixrotix.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ixrotix.www.R;
import com.ixrotix.www.adapter.MultiItemQuickAdapter;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.communication.StringHeaderRequest;
import com.ixrotix.www.communication.StringHeaderResponseItem;
import com.ixrotix.www.data.DataServer;
import com.ixrotix.www.entity.MultipleItem;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.VolleyUtil;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavActivity extends AppCompatActivity implements BaseQuickAdapter.RequestLoadMoreListener{

    private static final String TAG = MyFavActivity.class.getSimpleName();
    /**
     * Static, so the mode outlives this instance; onDestroy sets it back to false so a new screen
     * opens in browse mode.
     */
    private static boolean isManage = false;
    private ImageView ivBack ;
    private TextView tvManage;
    private RecyclerView rvList;
    private List<MultipleItem> dataList;
    private MultiItemQuickAdapter adapter;
    /**
     * Taken from the launching intent's extra and sent with every request; it stays null if the
     * extra is absent.
     */
    private String token;
    private static final String TOKEN = "token";

    /**
     * Paging cursor: "0" asks for the first page, and after each page it holds the Vol of the last
     * item received.
     */
    private String vol = "0";
    private static final String VOL = "vol";

    private static final String FAVID = "favid";
    private static final String DEVICEID = "deviceid";
    private static final String TIMESPAN = "timespan";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfav);
        Intent intent = getIntent();
        if(intent != null){
            token = intent.getStringExtra(TOKEN);
        }
        initViews();
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_activity_myfav_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvManage = (TextView) findViewById(R.id.tv_activity_myfav_manage);
        tvManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips between browse and manage mode and relabels the button to match.
                if(isManage){
                    isManage = false;
                    tvManage.setText("管理");
                }else {
                    isManage = true;
                    tvManage.setText("退出管理");
                }
            }
        });
        rvList = (RecyclerView) findViewById(R.id.rv_activity_myfav_list);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(MyFavActivity.this)
                .drawable(R.drawable.divider_bg)
                .build()
        );
        rvList.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void SimpleOnItemClick(BaseQuickAdapter adapter, View view, int position) {
                // In manage mode a tap removes that row through the server instead of opening it.
                if(isManage){
                    MultipleItem itemRemove = MyFavActivity.this.adapter.getItem(position);
                    sendRemoveOneFavRequest(itemRemove, position);
                }else if(!isManage){
                    // Browse mode reads the item from DataServer's shared list rather than from
                    // the adapter; both hold the same list, since initAdaper builds the adapter
                    // over it.
                    MultipleItem item = DataServer.getMultipleItemListMyFav().get(position);
                    // Type "2" opens the in-app photo viewer; every other type goes to whatever
                    // activity answers the custom web action, with isFromFav set to 1.
                    if ("2".equals(item.getArticleType())) {
                        Log.d(TAG, "clicked item " + position + " type: " + item.getArticleType());
                        Intent intent = new Intent(MyFavActivity.this, PhotoviewActivity.class);
                        intent.putExtra("articleid", item.getArticleId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("jzfb.intent.action.WEB");
                        intent.addCategory("jzfb.intent.category.WEB");
                        intent.putExtra("url", item.getSharedUri());
                        intent.putExtra("articleid", item.getArticleId());
                        intent.putExtra("isFromFav", 1);
                        startActivity(intent);
                    }
                }
            }
        });
        initData();
    }

    /**
     * 发送一个取消收藏该条的请求
     * @param remove MultipleItem
     * @param position 下标
     */
    private synchronized void sendRemoveOneFavRequest(final MultipleItem remove, final int position) {
        // Sends one signed POST per tap; the row stays on screen until the server answers.
        final String url = "https://www.app.example//app/ArticleProvider/RemoveFavOneArticle";
        StringHeaderRequest removeOneFavRequest = new StringHeaderRequest(Request.Method.POST, url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem response) {
                String body = response.GetBody(); //BODY信息
                Log.d(TAG, "取消收藏--body: "+body);
                Map<String, String> header = response.GetHeaders(); //Header信息
                // An "errmsg" header marks a refusal: its text is shown and the list is left
                // unchanged.
                if (header.containsKey("errmsg")) {
                    Toast.makeText(MyFavActivity.this, header.get("errmsg"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The row is located again by identity rather than by the tapped position, since
                // earlier removals may have shifted positions while the request was in flight; if
                // it is already gone, indexOf returns -1 and nothing is removed.
                int at = adapter.getData().indexOf(remove);
                if (at >= 0) {
                    adapter.remove(at);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MyFavActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The TreeMap gives the header fields a sorted key order before
                // VolleyUtil.signHeader signs them; the favourite is named by the item's Vol.
                Map<String, String> map = new TreeMap<>();
                map.put(TOKEN, token);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                map.put(FAVID, remove.getVol());
                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The form body repeats the same four values that were signed in the headers.
                Map<String, String> params = new HashMap<>();
                params.put(TOKEN, token);
                params.put(DEVICEID, DeviceUtil.getMac());
                params.put(TIMESPAN, DeviceUtil.getTime());
                params.put(FAVID, remove.getVol());
                return params;
            }
        };
        // Tagging the request with the activity lets onDestroy cancel it through cancelAll(this).
        removeOneFavRequest.setTag(this);
        MyApplication.getQueue().add(removeOneFavRequest);
    }

    private void initData() {
        getMyFavData();
    }

    private synchronized void getMyFavData() {
        final String url = "https://www.app.example//app/ArticleProvider/GetMyFavByVolAPP";
        StringHeaderRequest getMyFavRequset = new StringHeaderRequest(Request.Method.POST, url, new Response.Listener<StringHeaderResponseItem>() {
            @Override
            public void onResponse(StringHeaderResponseItem response) {
                String body = response.GetBody(); //BODY信息
                Map<String, String> header = response.GetHeaders(); //Header信息
                Log.d(TAG, "我的收藏--header: "+ header.toString());
                Log.d(TAG, "我的收藏--body: " + body);
                handleGetFavRequest(body);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "getMyFavData error: "+error);
                // On the first page the adapter does not exist yet, so a failed first load shows
                // no list at all; on later pages the footer is removed and the load-more state
                // ends.
                if (adapter != null) {
                    adapter.removeAllFooterView();
                    adapter.loadComplete();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The vol cursor is read when the request is built, so each fetch asks for the
                // page after the last item already loaded.
                Map<String, String> map = new TreeMap<>();
                map.put(VOL, vol);
                map.put(TOKEN, token);
                map.put(DEVICEID, DeviceUtil.getMac());
                map.put(TIMESPAN, DeviceUtil.getTime());
                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new TreeMap<>();
                params.put(VOL, vol);
                params.put(TOKEN, token);
                params.put(DEVICEID, DeviceUtil.getMac());
                params.put(TIMESPAN, DeviceUtil.getTime());
                return params;
            }
        };
        getMyFavRequset.setTag(this);
        // 2500 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry gets the same
        // timeout.
        getMyFavRequset.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1.0f));
        MyApplication.getQueue().add(getMyFavRequset);

    }

    private synchronized void handleGetFavRequest(String body) {
        List<MultipleItem> dataList = new ArrayList<>();

        try {
            JSONObject object = new JSONObject(body);
            // A body without a "Value" array throws JSONException and is handled in the catch
            // below.
            JSONArray jsonArray = object.getJSONArray("Value");
            for(int i=0;i<jsonArray.length();i++){
                JSONObject item = (JSONObject) jsonArray.get(i);
                MultipleItem multipleItem = new MultipleItem();

                String title = item.optString("Title");
                multipleItem.setTitle(title);

                String itemVol = item.optString("Vol");
                multipleItem.setVol(itemVol);

                List<String> listThumbnail = new ArrayList<>();
                String strThumbnail = item.optString("Thumbnail");
                // Thumbnail holds URLs separated by '|': "a.jpg|b.jpg" becomes two entries, while
                // an empty field becomes one empty string.
                String[] dataThumbnail = strThumbnail.split("\\|");
                Collections.addAll(listThumbnail, dataThumbnail);
                multipleItem.setThumbnail(listThumbnail);

                String extImgs = item.optString("Extimgs");
                multipleItem.setExtImgs(extImgs);

                String sharedUri = item.optString("SharedUri");
                multipleItem.setSharedUri(sharedUri);

                String articleType = item.optString("ArticleType");
                multipleItem.setArticleType(articleType);

                String articleId = item.optString("ArticleId");
                multipleItem.setArticleId(articleId);

                String joinTime = item.optString("JoinTime");
                multipleItem.setJoinTime(joinTime);

                // The article type string also chooses the adapter's row layout, for example "2"
                // gives item type 2.
                int itemType = Integer.parseInt(multipleItem.getArticleType());
                multipleItem.setItemType(itemType);
                Log.d(TAG, String.valueOf(multipleItem));

                dataList.add(multipleItem);
            }

            // An empty shared list means this is the first page: it is stored, the cursor moves to
            // its last Vol, and the adapter is created. If that page was empty, the cursor stays
            // "0" and the next reply is again treated as a first page.
            if(DataServer.getMultipleItemListMyFav().size() == 0){
                DataServer.setMultipleItemDataMyFav(dataList);
                if (!dataList.isEmpty()) {
                    vol = dataList.get(dataList.size()-1).getVol();
                }
                initAdaper();
            }else{
                // Later pages are appended, and the cursor is read from the adapter's last row, so
                // an empty page leaves it where it was.
                adapter.addData(dataList);
                MultipleItem multipleItem = adapter.getData().get(adapter.getData().size() - 1);
                vol = multipleItem.getVol();
            }

        }catch (JSONException e) {
            e.printStackTrace();
            // When the first page fails to parse, the adapter is still created, over the empty
            // shared list, so that load-more stays active.
            if (vol == "0") {
                initAdaper();
            } else {
                // When a later page fails to parse, the footer is removed and the load-more state
                // ends, leaving the rows already shown.
                adapter.removeAllFooterView();
                adapter.loadComplete();
            }
        }
    }

    private void initAdaper() {
        // The adapter wraps DataServer's list, so appends and removals made through the adapter
        // change the list that item clicks read from.
        adapter = new MultiItemQuickAdapter(MyFavActivity.this, DataServer.getMultipleItemListMyFav());
        rvList.setAdapter(adapter);
        // Turns on the library's load-more with the argument 5; when the list nears its end, the
        // adapter calls onLoadMoreRequested on this activity.
        adapter.openLoadMore(5);
        adapter.setOnLoadMoreListener(this);
    }

    @Override
    public void onLoadMoreRequested() {
        // Waits 1500 ms, then posts once more to the view's queue before fetching the next page
        // with the current cursor.
        rvList.postDelayed(new Runnable() {
            @Override
            public void run() {
                rvList.post(new Runnable() {
                    @Override
                    public void run() {
                        getMyFavData();
                    }
                });
            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity, so no reply arrives after the views are
        // gone.
        MyApplication.getQueue().cancelAll(this);
        vol = "0";
        isManage = false;
        // The shared list is cleared, so the next visit's first reply sees an empty list and
        // rebuilds the adapter.
        DataServer.clearMultipleItemListMyFav();
    }
}
