/*
 * Renders the article list in a RecyclerView with three row layouts, chosen by each MultipleItem's
 * item type: text only, three images, or one image. Every row gets its title and join time.
 * convert then fills the row's image slots through loadThumbnail, which either loads the matching
 * thumbnail url with Glide or clears the slot.
 */
package com.ixrotix.www.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixrotix.www.R;
import com.ixrotix.www.entity.MultipleItem;

import java.util.List;

/**
 * 文章列表: 纯文字, 三图, 单图三种item
 */
public class MultiItemQuickAdapter extends BaseMultiItemQuickAdapter<MultipleItem> {

    private final Context context;

    public MultiItemQuickAdapter(Context context, List<MultipleItem> data) {
        super(data);
        this.context = context;
        // Maps each item type to its row layout; every type that convert handles needs its layout
        // registered here.
        addItemType(MultipleItem.TEXT, R.layout.item_multi_text);
        addItemType(MultipleItem.IMGS, R.layout.item_multi_imgs);
        addItemType(MultipleItem.IMG, R.layout.item_multi_img);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultipleItem item) {
        helper.setText(R.id.tv_item_multi_title, item.getTitle())
                .setText(R.id.tv_item_multi_time, item.getJoinTime());
        switch (item.getItemType()) {
            case MultipleItem.IMGS:
                loadThumbnail(helper, R.id.iv_item_multi_img0, item, 0);
                loadThumbnail(helper, R.id.iv_item_multi_img1, item, 1);
                loadThumbnail(helper, R.id.iv_item_multi_img2, item, 2);
                break;
            case MultipleItem.IMG:
                loadThumbnail(helper, R.id.iv_item_multi_img0, item, 0);
                break;
            // TEXT rows, and any other type, show only the title and time.
            default:
                break;
        }
    }

    private void loadThumbnail(BaseViewHolder helper, int viewId, MultipleItem item, int index) {
        ImageView imageView = helper.getView(viewId);
        // Slots beyond the thumbnail count are cleared so a recycled row does not keep the
        // previous item's image. For example, an IMGS item with 2 thumbnails loads slots 0 and 1
        // and blanks slot 2. getThumbnail() must not be null here.
        if (index < item.getThumbnail().size()) {
            Glide.with(context).load(item.getThumbnail().get(index)).into(imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
