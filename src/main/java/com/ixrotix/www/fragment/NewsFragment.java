/*
 * Builds the news screen: a scrollable TabLayout with eight channels tied to a ViewPager of
 * TabFragment pages. The channel labels come from a comma-separated string. Each trimmed label is
 * mapped to the argument string passed to its TabFragment, so page order follows the label string
 * while argument numbers follow the switch. Finally, the fragments and labels go to a
 * TabFragmentAdapter, and the tab strip is linked to the pager.
 */
package com.ixrotix.www.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrotix.www.R;
import com.ixrotix.www.adapter.TabFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯
 * Fragment
 */

public class NewsFragment extends Fragment implements View.OnClickListener {
    private static final String ARGUMENT = "argument";
    private static final String TAG = "NewsFragment";
    private String mArgument;
    private View view;
    private ImageView iv_fragment_news_left;
    private ImageView iv_fragment_news_right;
    private ImageView iv_fragment_news_add;
    private TabLayout layout_fragment_news_tab;
    private ViewPager vp_fragment_news_pager;
    /**
     * Built in initViews with one fragment per label, so index i here belongs to tabList index i.
     */
    List<Fragment> fragmentList;
    List<String> tabList;
    TabFragmentAdapter tabFragmentAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mArgument = bundle.getString(ARGUMENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_news,container,false);
        initViews(view);
        return view;
    }

    /**
     * Runs on every onCreateView, so the label list, fragment list and adapter are rebuilt each
     * time the view is created.
     */
    private void initViews(View v){
        iv_fragment_news_left = (ImageView) v.findViewById(R.id.iv_fragment_news_left);
        iv_fragment_news_right = (ImageView)v.findViewById(R.id.iv_fragment_news_right);
        iv_fragment_news_left.setOnClickListener(this);
        iv_fragment_news_right.setOnClickListener(this);
        layout_fragment_news_tab = (TabLayout) v.findViewById(R.id.layout_fragment_news_tab);
        vp_fragment_news_pager = (ViewPager) v.findViewById(R.id.vp_fragment_news_pager);


        // Only logs the selected page position, and the other two callbacks are empty.
        vp_fragment_news_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG,String.valueOf(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Splitting on "," alone keeps the spaces. This gives eight labels: "头条", " 时政", " 社会", "
        // 图说", " 生活", " 文娱", " 视频" and " 县区 ". That is why the switch below trims each one.
        String tabText = "头条, 时政, 社会, 图说, 生活, 文娱, 视频, 县区 ";
        tabList = new ArrayList<>();


        for (String s : tabText.split(",")) {
            tabList.add(s);
        }

        layout_fragment_news_tab.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Adds one tab per label, and the indexes 0 to 7 assume the string above splits into
        // exactly eight labels. The select flag for the first tab is the TabLayout view's own
        // selected state.
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText(tabList.get(0)),layout_fragment_news_tab.isSelected());
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText(tabList.get(1)));
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText(tabList.get(2)));
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText(tabList.get(3)));
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText(tabList.get(4)));
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText(tabList.get(5)));
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText(tabList.get(6)));
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText(tabList.get(7)));

        fragmentList = new ArrayList<>();

        // Tab position and argument differ. For example, position 3 "图说" gets "7" and position 7
        // "县区" gets "1". A label that matches no case falls to default and gets "0", the same
        // argument as the first channel.
        for (int i = 0; i < tabList.size() ; i++) {
            Log.d(TAG,tabList.get(i));
            switch(tabList.get(i).trim()){
                case "头条":{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(0));
                    fragmentList.add(fragment);
                    break;
                }
                case "县区":{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(1));
                    fragmentList.add(fragment);
                    break;
                }
                case "时政":{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(2));
                    fragmentList.add(fragment);
                    break;
                }
                case "社会":{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(3));
                    fragmentList.add(fragment);
                    break;
                }
                case "生活":{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(4));
                    fragmentList.add(fragment);
                    break;
                }
                case "文娱":{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(5));
                    fragmentList.add(fragment);
                    break;
                }
                case "视频":{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(6));
                    fragmentList.add(fragment);
                    break;
                }
                case "图说":{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(7));
                    fragmentList.add(fragment);
                    break;
                }
                default:{
                    Fragment fragment = TabFragment.newInstance(String.valueOf(0));
                    fragmentList.add(fragment);
                }
            }
        }

        tabFragmentAdapter = new TabFragmentAdapter(getFragmentManager(),fragmentList,tabList);
        vp_fragment_news_pager.setAdapter(tabFragmentAdapter);
        // setupWithViewPager removes the tabs added above and builds new ones from the pager
        // adapter, so the adapter decides the final tab titles.
        layout_fragment_news_tab.setupWithViewPager(vp_fragment_news_pager);
    }

    @Override
    public void onClick(View v) {
        // The view ids come from the two icons that initViews registers with this listener.
        switch (v.getId()){
            case R.id.iv_fragment_news_left:{
                break;
            }
            case R.id.iv_fragment_news_right: {
                break;
            }
        }
    }
    /* 新增一个TabLayout.Tab*/
    @Deprecated
    private void initNewTab() {
        // Appends a label and a fragment, then builds a new adapter and links the tabs again. The
        // "111" tab text is replaced by the one setupWithViewPager takes from the new adapter. The
        // new TabFragment receives the literal string "argument".
        tabList.add(new String("123"));
        layout_fragment_news_tab.addTab(layout_fragment_news_tab.newTab().setText("111"),layout_fragment_news_tab.isSelected());
        Fragment fragment = TabFragment.newInstance(ARGUMENT);
        fragmentList.add(fragment);
        tabFragmentAdapter = new TabFragmentAdapter(getFragmentManager(), fragmentList, tabList);
        vp_fragment_news_pager.setAdapter(tabFragmentAdapter);
        layout_fragment_news_tab.setupWithViewPager(vp_fragment_news_pager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The argument goes into the arguments Bundle, which onCreate reads back into mArgument.
     */
    public static NewsFragment newInstance(String argument) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT, argument);
        NewsFragment newsFragment = new NewsFragment();
        newsFragment.setArguments(bundle);
        return newsFragment;
    }


}
