/*
 * Lists the articles of one category, named by the fragment's string argument, in a
 * pull-to-refresh RecyclerView with an optional banner header. Loading runs as a chain: onRefresh
 * sends the banner request, its handler stores banners in DataServer and then requests the first
 * page, whose handler stores the items and builds the adapter through initAdapters. Each failure
 * in the chain still moves on to the next step, so a list or an empty view always ends up shown.
 * Reaching the list's end starts getArticleByVolMore, which pages from the last stored item's vol
 * and appends. DataServer, keyed by category, is the shared store that click handlers index into.
 * Every request is tagged with this fragment and cancelled in onDestroyView.
 */
package com.ixrotix.www.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.flyco.banner.widget.Banner.base.BaseBanner;
import com.ixrotix.www.R;
import com.ixrotix.www.activity.PhotoviewActivity;
import com.ixrotix.www.adapter.MultiItemQuickAdapter;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.data.DataServer;
import com.ixrotix.www.entity.BannerItem;
import com.ixrotix.www.entity.MultipleItem;
import com.ixrotix.www.widget.SimpleImageBanner;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    private static final String TAG = TabFragment.class.getSimpleName();
    private static final String ARGUMENT = "argument";
    /**
     * Name under which the category is sent, both as an HTTP header and as a form parameter, on
     * every request.
     */
    private static final String CLASSTYPE = "classtype";
    /**
     * Name of the paging cursor: "0" asks for the first page, and later pages send the vol of the
     * last loaded item.
     */
    private static final String VOL = "vol";

    private static final int INITDATA_DONE = 1;

    private String mArgument;
    /**
     * Copy of the argument and the key for every DataServer lookup and request.
     */
    private String classtype;
    /**
     * Kept as a field because it is assigned in several branches and read later, when the queue
     * builds the request through getHeaders and getParams.
     */
    private String vol;
    private SwipeRefreshLayout swp_fragment_tab_swipe;
    private RecyclerView rv_fragment_tab_list;
    /**
     * Created only when banner data exists, so it stays null otherwise; onResume and onPause check
     * for that.
     */
    private SimpleImageBanner sib;//BaseQuickAdapter:headerview的模块视图

    private static final int MESSAGE_DONE = 0;
    /**
     * Wait in milliseconds before a load-more request is sent.
     */
    private static final long DELAYED_MILLIS = 1000;
    /**
     * Replaced by a new instance on every initAdapters call; load-more results are appended to
     * whichever instance is current.
     */
    private MultiItemQuickAdapter multiItemQuickAdapter;// BaseQuickAdapter

    /**
     * Turns off the refresh spinner when MESSAGE_DONE arrives; onRefresh's two-second timer is
     * what sends that message.
     */
    private Handler tabFragmentHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_DONE:{
                    swp_fragment_tab_swipe.setRefreshing(false);
                    break;
                }
                default:break;
            }
        }
    };

    private int PAGE_SIZE;

    /**
     * The argument becomes classtype, so a fragment with no arguments leaves classtype null for
     * all later lookups and requests.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null){
            mArgument = bundle.getString(ARGUMENT);
            Log.d(TAG,mArgument);
            classtype = mArgument;

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab,container,false);
        initViews(view);
        return view;

    }

    /**
     * Chooses among three setups from DataServer: banners and items give a banner header plus the
     * list with load-more; items without banners give the list with load-more; no items, even when
     * banners exist, give an empty view with no load-more.
     */
    private void initAdapters(){
        //1. 初始化适配器
        if (DataServer.getBannerItemData(classtype).size() > 0 && DataServer.getMultipleItemData(classtype).size() > 0){
            Log.d(TAG, "初始化适配器 数据源header&&vol都不为空执行了!!");
            // Inflated with no parent because the adapter takes this view as its header.
            View view = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.view_flycobanner_view, null);
            sib = (SimpleImageBanner)view.findViewById(R.id.sib);
            sib.setSource(DataServer.getBannerItemData(classtype)).startScroll();
            sib.setOnItemClickL(new BaseBanner.OnItemClickL() {
                @Override
                public void onItemClick(int position) {
                    // The banner is looked up in DataServer at click time, so the position always
                    // indexes the currently stored list.
                    List<BannerItem> list = DataServer.getBannerItemData(classtype);
                    BannerItem b = list.get(position);
                    Intent intent = new Intent();
                    // An implicit intent with this action and category, resolved by whichever
                    // activity declares a matching intent filter.
                    intent.setAction("jzfb.intent.action.WEB");
                    intent.addCategory("jzfb.intent.category.WEB");
                    intent.putExtra("url", b.getSharedUri());
                    intent.putExtra("articleid",b.getArticleId());
                    intent.putExtra("isFromFav",0);// 0不是从收藏fragment转入，1是
                    startActivity(intent);

                }
            });
            multiItemQuickAdapter = new MultiItemQuickAdapter(getActivity(), DataServer.getMultipleItemData(classtype));
            multiItemQuickAdapter.addHeaderView(view);
            rv_fragment_tab_list.setAdapter(multiItemQuickAdapter);
            // Load-more is turned on only in the branches that have list data.
            multiItemQuickAdapter.openLoadMore(PAGE_SIZE);
            multiItemQuickAdapter.setOnLoadMoreListener(this);//open loadmore
        }else if (DataServer.getBannerItemData(classtype).size() <= 0 && DataServer.getMultipleItemData(classtype).size() > 0){
            Log.d(TAG, "初始化适配器--header数据为空,vol数据不为空执行了!!");
            multiItemQuickAdapter = new MultiItemQuickAdapter(getActivity(), DataServer.getMultipleItemData(classtype));
            rv_fragment_tab_list.setAdapter(multiItemQuickAdapter);
            multiItemQuickAdapter.openLoadMore(PAGE_SIZE);
            multiItemQuickAdapter.setOnLoadMoreListener(this);//open loadmore

        }else {
            Log.d(TAG, "初始化适配器 数据源header&&vol都为空执行了!!");
            multiItemQuickAdapter = new MultiItemQuickAdapter(getActivity(),null);
            // The RecyclerView's parent is passed only so the layout parameters resolve;
            // attachToRoot false leaves attaching to the adapter.
            View emptyView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.view_empty_view,(ViewGroup) rv_fragment_tab_list.getParent(), false);
            multiItemQuickAdapter.setEmptyView(emptyView);
            rv_fragment_tab_list.setAdapter(multiItemQuickAdapter);
        }

    }

    /**
     * onRefresh is called before the RecyclerView is found, which works because Volley answers
     * asynchronously on the main thread, after this method has returned and rv_fragment_tab_list
     * is set.
     */
    private void initViews(View v) {
        //1. 下拉刷新控件初始化
        swp_fragment_tab_swipe = (SwipeRefreshLayout) v.findViewById(R.id.swp_fragment_tab_swipe);
        swp_fragment_tab_swipe.setOnRefreshListener(this);


        // Spinner moves from 0 to 200 pixels without scaling.
        swp_fragment_tab_swipe.setProgressViewOffset(false,0,200);
        swp_fragment_tab_swipe.setColorSchemeResources(R.color.lightblue_500);

        //2. 首次进入开始刷新动画
        swp_fragment_tab_swipe.post(new Runnable() {
            @Override public void run() {
                swp_fragment_tab_swipe.setRefreshing(true);
            }
        });
        //开始请求数据
        onRefresh();

        //2. 初始化适配器数据
        rv_fragment_tab_list = (RecyclerView)v.findViewById(R.id.rv_fragment_tab_list);
        rv_fragment_tab_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        //基础Flexiblediver
        rv_fragment_tab_list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .drawable(R.drawable.divider_bg)
                .build());

        //ItemViewclick
        rv_fragment_tab_list.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void SimpleOnItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                MultipleItem multipleItem = DataServer.getMultipleItemData(classtype).get(i);
                if (multipleItem.getItemType() == MultipleItem.IMGS){
                    //专门处理图集item
                    Log.d(TAG,"clicked item " + i + " type: " + multipleItem.getArticleType());
                    Intent intent0 = new Intent(getActivity(), PhotoviewActivity.class);
                    intent0.putExtra("articleid",multipleItem.getArticleId());
                    startActivity(intent0);
                }else {
                    Log.d(TAG,"clicked item " + i + " type: " + multipleItem.getArticleType());
                    Intent intent = new Intent();
                    intent.setAction("jzfb.intent.action.WEB");
                    intent.addCategory("jzfb.intent.category.WEB");
                    intent.putExtra("url", multipleItem.getSharedUri());
                    intent.putExtra("articleid",multipleItem.getArticleId());
                    intent.putExtra("isFromFav",0);// 0不是从收藏fragment转入，1是
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        // Waits DELAYED_MILLIS, 1000 ms, before fetching the next page.
        rv_fragment_tab_list.postDelayed(new Runnable() {
            @Override
            public void run() {
                getArticleByVolMore();
            }
        }, DELAYED_MILLIS);
    }

    /**
     * Starts the load chain and, independently, after 2000 ms sends MESSAGE_DONE to hide the
     * spinner, so the spinner stops even when a request fails and never reaches
     * handleArticleByVol.
     */
    @Override
    public void onRefresh() {
        //get request header first
        getArticleHeader();
        //modify refreshing state
        tabFragmentHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = MESSAGE_DONE;
                tabFragmentHandler.sendMessage(message);
            }
        },2000);
    }
    /**
     * Sends the category both as an HTTP header and as a POST form parameter; on a network error
     * it skips banners and goes straight to the first page.
     */
    private void getArticleHeader() {
        Log.d(TAG,"getArticleHeader executed");
        String url = "http://www.news-portal.example//app/ArticleProvider/GetArticleHeader";
        StringRequest articleHeaderRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(TAG,"getArticleHeader " + s);
                handleArticleHeader(s,classtype);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG,"getArticleHeader " + volleyError);
                getArticleByVol();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put(CLASSTYPE,classtype);
                return map;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put(CLASSTYPE,classtype);
                return map;
            }
        };
        // Tagged with this fragment, so that onDestroyView cancels its requests.
        articleHeaderRequest.setTag(this);
        MyApplication.getQueue().add(articleHeaderRequest);
    }

    /**
     * Reads the "Value" array into BannerItems, where optString turns a missing field into an
     * empty string. The classtype parameter hides the field but is given the same value. Both
     * success and a JSON error go on to getArticleByVol.
     */
    private void handleArticleHeader(String result, String classtype) {
        Log.d(TAG,"handleArticleHeader executed");
        try {
            JSONObject j = new JSONObject(result);
            JSONArray Value = j.getJSONArray("Value");
            List<BannerItem> list = new ArrayList<>();
            for (int i = 0; i < Value.length(); i++){
               JSONObject j1 = (JSONObject)Value.get(i);
                BannerItem bannerItem = new BannerItem();
                bannerItem.setThumbnail(j1.optString("Thumbnail"));
                bannerItem.setTitle(j1.optString("Title"));
                bannerItem.setExtImgs(j1.optString("Extimgs"));
                bannerItem.setSharedUri(j1.optString("SharedUri"));
                bannerItem.setArticleType(j1.optString("ArticleType"));
                bannerItem.setArticleId(j1.optString("ArticleId"));
                bannerItem.setJoinTime(j1.optString("JoinTime"));
                list.add(bannerItem);
            }
            // Replaces the stored banners for this category before the list request starts, so
            // initAdapters later sees the new banners.
            DataServer.setBannerItemData(list,classtype);
            getArticleByVol();
        } catch (JSONException e) {
            e.printStackTrace();
            getArticleByVol();
        }
    }
    /**
     * Always asks for the first page with vol "0". A network error still calls initAdapters, which
     * then shows whatever DataServer already holds for this category, or the empty view.
     */
    private void getArticleByVol() {
        //2. 开始加载数据
        String url = "http://www.news-portal.example//app/ArticleProvider/GetArticleByVol";
        StringRequest articleRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(TAG,"getArticleByVol " + s);
                handleArticleByVol(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG,"getArticleByVol " + volleyError.toString());
                initAdapters();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put(CLASSTYPE,classtype);
                map.put(VOL,"0");//from 0 + pagesize
                return map;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put(CLASSTYPE,classtype);
                map.put(VOL,"0");//from 0 + pagesize
                return map;
            }
        };
        articleRequest.setTag(this);
        MyApplication.getQueue().add(articleRequest);

    }

    /**
     * Parses the first page, replaces the stored items for this category, rebuilds the adapter
     * and, if the spinner is still on, turns it off without waiting for the timer.
     */
    private void handleArticleByVol(String jsonResult) {
        try{
            List<MultipleItem> list = new ArrayList<>();
            JSONObject j = new JSONObject(jsonResult);
            JSONArray value = j.getJSONArray("Value");
            for (int i = 0; i < value.length(); i++){
                JSONObject j1 = (JSONObject)value.get(i);

                MultipleItem multipleItem = new MultipleItem();
                multipleItem.setTitle(j1.optString("Title"));
                multipleItem.setVol(j1.optString("Vol"));
                //图集的url需要处理一下
                List<String> thumbList = new ArrayList<>();
                // The bar is escaped because split takes a regex, in which a bare "|" means
                // alternation; "a.jpg|b.jpg" gives two entries, a value without a bar gives one,
                // and an empty value gives one empty string.
                String[] s = j1.optString("Thumbnail").split("\\|");
                Collections.addAll(thumbList,s);
                multipleItem.setThumbnail(thumbList);
                multipleItem.setExtImgs(j1.optString("Extimgs"));
                multipleItem.setSharedUri(j1.optString("SharedUri"));
                multipleItem.setArticleType(j1.optString("ArticleType"));
                multipleItem.setArticleId(j1.optString("ArticleId"));
                multipleItem.setJoinTime(j1.optString("JoinTime"));
                //articletype
                multipleItem.setItemType(Integer.parseInt(multipleItem.getArticleType()));
                Log.d(TAG,String.valueOf(multipleItem));
                list.add(multipleItem);
            }
            //add list to multipledata array
            DataServer.setMultipleItemData(list,classtype);
            initAdapters();
            if (swp_fragment_tab_swipe.isRefreshing()){
                swp_fragment_tab_swipe.post(new Runnable() {
                    @Override
                    public void run() {
                        swp_fragment_tab_swipe.setRefreshing(false);
                    }
                });
            }
        }catch(JSONException e){
            e.printStackTrace();
            initAdapters();
        }
    }

    /**
     * The cursor is the vol of the last stored item; for example, a last item with vol "120" makes
     * the request send "120". With an empty list, get(-1) throws, and the catch sets "0".
     */
    private void getArticleByVolMore() {
        try {
            MultipleItem m = DataServer.getMultipleItemData(classtype).get(DataServer.getMultipleItemData(classtype).size() - 1);
            if (m.equals(null)){
                vol = "0";
            }else{
                vol = m.getVol();
            }
        }catch (Exception e){
            // The value logged is the vol left over from the previous call, since this one failed
            // before assigning it.
            Log.d(TAG,"vol is : " + vol);
            vol = "0";
        }
        //2. 开始加载数据
        String url = "http://www.news-portal.example//app/ArticleProvider/GetArticleByVol";
        StringRequest articleRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(TAG,"getArticleByVol " + s);
                handleArticleByVolMore(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG,"getArticleByVol " + volleyError.toString());
                // On a network error the adapter is rebuilt from the stored data, replacing the
                // instance that was waiting for more.
                initAdapters();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put(CLASSTYPE,classtype);
                map.put(VOL,vol);
                return map;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put(CLASSTYPE,classtype);
                map.put(VOL,vol);
                return map;
            }
        };
        articleRequest.setTag(this);
        MyApplication.getQueue().add(articleRequest);

    }

    /**
     * Parses a page the same way as handleArticleByVol but appends, first to DataServer and then
     * to the adapter, so the adapter positions that click handlers use keep matching the stored
     * list.
     */
    private void handleArticleByVolMore(String jsonResult) {
        try{
            List<MultipleItem> list = new ArrayList<>();
            JSONObject j = new JSONObject(jsonResult);
            JSONArray value = j.getJSONArray("Value");
            for (int i = 0; i < value.length(); i++){
                JSONObject j1 = (JSONObject)value.get(i);

                MultipleItem multipleItem = new MultipleItem();
                multipleItem.setTitle(j1.optString("Title"));
                multipleItem.setVol(j1.optString("Vol"));
                //图集的url需要处理一下
                List<String> thumbList = new ArrayList<>();
                String[] s = j1.optString("Thumbnail").split("\\|");
                Collections.addAll(thumbList,s);
                multipleItem.setThumbnail(thumbList);
                multipleItem.setExtImgs(j1.optString("Extimgs"));
                multipleItem.setSharedUri(j1.optString("SharedUri"));
                multipleItem.setArticleType(j1.optString("ArticleType"));
                multipleItem.setArticleId(j1.optString("ArticleId"));
                multipleItem.setJoinTime(j1.optString("JoinTime"));
                //articletype
                multipleItem.setItemType(Integer.parseInt(multipleItem.getArticleType()));

                Log.d(TAG,String.valueOf(multipleItem));
                list.add(multipleItem);

            }
            //add list to multipledata array
            DataServer.addMultipleItemData(list,classtype);
            multiItemQuickAdapter.addData(list);
        }catch(JSONException e){
            e.printStackTrace();
            // On malformed JSON the footer is removed and loadComplete ends the pending load-more.
            multiItemQuickAdapter.removeAllFooterView();
            multiItemQuickAdapter.loadComplete();
        }

    }


    /**
     * Left empty; list clicks arrive through the touch listener added in initViews.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the tag that every request sets, so no response handler runs against views that
        // are already destroyed.
        MyApplication.getQueue().cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // sib exists only when the adapter was built with a banner header.
        if (sib != null) {
            sib.startScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the banner's automatic scrolling while the fragment is not in the foreground.
        if (sib != null) {
            sib.pauseScroll();
        }
    }

    public static TabFragment newInstance(String argument){
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT,argument);
        TabFragment tabFragment = new TabFragment();
        tabFragment.setArguments(bundle);
        return tabFragment;
    }
    /**
     * Copies every entry of b, but onCreate reads only the "argument" key, so b must carry the
     * category under that key.
     */
    public static TabFragment newInstance(Bundle b){
        Bundle bundle = new Bundle();
        bundle.putAll(b);
        TabFragment tabFragment = new TabFragment();
        tabFragment.setArguments(bundle);
        return tabFragment;
    }



}
