/*
 * Backs an image-gallery pager where page n shows the nth url of the given list. getItem packs
 * that url into a fresh ImageFragment's arguments, and the fragment's onCreateView reads it back
 * and has Glide load it into its ImageView. The list is kept as given, so its size is the page
 * count.
 */
package com.ixrotix.www.adapter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixrotix.www.R;

import java.util.List;

/**
 * 图集: 第n页显示第n张图片
 */
public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Argument key shared by getItem, which writes the url, and ImageFragment, which reads it;
     * both sides must use the same key.
     */
    private static final String URL = "url";
    private final List<String> urls;

    public ImageViewPagerAdapter(FragmentManager fm, List<String> urls) {
        super(fm);
        this.urls = urls;
    }

    @Override
    public Fragment getItem(int position) {
        // The url travels in the arguments Bundle rather than in a field because
        // FragmentStatePagerAdapter may destroy a page's fragment and recreate it later, and the
        // arguments are restored with it.
        Bundle bundle = new Bundle();
        bundle.putString(URL, urls.get(position));
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    /**
     * Kept static with the implicit no-argument constructor so the framework can recreate it from
     * its arguments.
     */
    public static class ImageFragment extends Fragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_image, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_fragment_image);
            // Glide.with(this) ties the load to this fragment's lifecycle.
            Glide.with(this).load(getArguments().getString(URL)).into(imageView);
            return view;
        }
    }
}
