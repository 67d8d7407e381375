/*
 * Headline banner built on BaseBanner. For each position, onCreateItemView inflates a new page
 * view, sets the BannerItem's title on it and has Glide load the item's thumbnail url. Items come
 * from the base class's mDatas list, so the position must fall within it.
 */
package com.ixrotix.www.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flyco.banner.widget.Banner.base.BaseBanner;
import com.ixrotix.www.R;
import com.ixrotix.www.entity.BannerItem;

/**
 * 头条banner: 每页一张缩略图和标题
 */
public class SimpleImageBanner extends BaseBanner<BannerItem, SimpleImageBanner> {

    public SimpleImageBanner(Context context) {
        super(context);
    }

    public SimpleImageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleImageBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View onCreateItemView(int position) {
        // Inflated without a parent and returned for the banner to place.
        View view = View.inflate(mContext, R.layout.item_simple_image_banner, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_banner_img);
        TextView textView = (TextView) view.findViewById(R.id.tv_banner_title);
        BannerItem item = mDatas.get(position);
        textView.setText(item.getTitle());
        Glide.with(mContext).load(item.getThumbnail()).into(imageView);
        return view;
    }
}
