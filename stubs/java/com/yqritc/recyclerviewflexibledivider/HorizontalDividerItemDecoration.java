/*
 * Builder resolves the resource to the drawable that the callbacks use; a divider goes under every
 * row, the last too, unlike the library, which skips it without showLastDivider.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for recyclerview-flexibledivider's HorizontalDividerItemDecoration: draws the drawable
 * under each row, across its width, in room left for its height (at least 1px).
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable drawable;
    private final int height;

    private HorizontalDividerItemDecoration(Drawable drawable) {
        this.drawable = drawable;
        height = Math.max(1, drawable.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            drawable.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + height);
            drawable.draw(c);
        }
    }

    public static class Builder {

        private final Context context;
        private int drawableResId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder drawable(int drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(ContextCompat.getDrawable(context, drawableResId));
        }
    }
}
