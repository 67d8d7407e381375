package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's OnItemClickListener: reports a single tap on a data
 * row of a BaseQuickAdapter with its data position; taps on the header, the empty view and the
 * load-more row are not passed on. It never consumes the touch events.
 */
public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;

    public abstract void SimpleOnItemClick(BaseQuickAdapter adapter, View view, int position);

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView rv, MotionEvent e) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    View child = rv.findChildViewUnder(event.getX(), event.getY());
                    if (child != null) {
                        BaseQuickAdapter adapter = (BaseQuickAdapter) rv.getAdapter();
                        RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
                        int position = holder.getAdapterPosition() - adapter.getHeaderLayoutCount();
                        int type = holder.getItemViewType();
                        if (type != BaseQuickAdapter.HEADER_VIEW && type != BaseQuickAdapter.EMPTY_VIEW
                                && type != BaseQuickAdapter.LOADING_VIEW && position >= 0) {
                            SimpleOnItemClick(adapter, child, position);
                        }
                    }
                    return true;
                }
            });
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
