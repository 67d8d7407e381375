package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable under each row, across the row's width, and leaves room for it (the
 * drawable's intrinsic height, at least 1px).
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDrawable;
    private final int mHeight;

    private HorizontalDividerItemDecoration(Drawable drawable) {
        mDrawable = drawable;
        mHeight = Math.max(1, drawable.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        outRect.set(0, 0, 0, mHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int translationX = Math.round(child.getTranslationX());
            int translationY = Math.round(child.getTranslationY());
            int top = child.getBottom() + params.bottomMargin + translationY;
            int left = child.getLeft() + translationX;
            int right = child.getRight() + translationX;
            mDrawable.setBounds(left, top, right, top + mHeight);
            mDrawable.draw(c);
        }
    }

    public static class Builder {

        private final Context mContext;
        private int mDrawableResId;

        public Builder(Context context) {
            mContext = context;
        }

        /** The drawable resource drawn as the divider. */
        public Builder drawable(int drawableResId) {
            mDrawableResId = drawableResId;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            Drawable drawable = null;
            if (mDrawableResId != 0) {
                drawable = ContextCompat.getDrawable(mContext, mDrawableResId);
            }
            if (drawable == null) {
                drawable = new ColorDrawable(0xFFDDDDDD);
            }
            return new HorizontalDividerItemDecoration(drawable);
        }
    }
}
