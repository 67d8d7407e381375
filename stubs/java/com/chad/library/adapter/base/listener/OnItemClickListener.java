package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Reports single taps on the data rows of a RecyclerView whose adapter is a BaseQuickAdapter.
 * Taps on header rows, the empty view and the load-more row are not reported. The touch events
 * are never consumed.
 */
public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;

    /**
     * Called for a single tap on a data row.
     *
     * @param adapter  the RecyclerView's adapter
     * @param view     the row's item view
     * @param position the data position (adapter position minus the header rows)
     */
    public abstract void SimpleOnItemClick(BaseQuickAdapter adapter, View view, int position);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (recyclerView == null) {
            recyclerView = rv;
            // A plain OnGestureListener (no double-tap listener), so quick successive taps are
            // each reported as a single tap.
            gestureDetector = new GestureDetector(rv.getContext(),
                    new GestureDetector.OnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent event) {
                            return true;
                        }

                        @Override
                        public void onShowPress(MotionEvent event) {
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent event) {
                            handleTap(event);
                            return true;
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
                            return false;
                        }

                        @Override
                        public void onLongPress(MotionEvent event) {
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2,
                                float velocityX, float velocityY) {
                            return false;
                        }
                    });
        }
        if (rv == recyclerView) {
            gestureDetector.onTouchEvent(e);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void handleTap(MotionEvent e) {
        RecyclerView rv = recyclerView;
        if (rv == null || !(rv.getAdapter() instanceof BaseQuickAdapter)) {
            return;
        }
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child == null) {
            return;
        }
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
        if (holder == null) {
            return;
        }
        int viewType = holder.getItemViewType();
        if (viewType == BaseQuickAdapter.HEADER_VIEW || viewType == BaseQuickAdapter.EMPTY_VIEW
                || viewType == BaseQuickAdapter.LOADING_VIEW) {
            return;
        }
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        BaseQuickAdapter adapter = (BaseQuickAdapter) rv.getAdapter();
        int dataPosition = adapterPosition - adapter.getHeaderLayoutCount();
        if (dataPosition < 0 || dataPosition >= adapter.getData().size()) {
            return;
        }
        SimpleOnItemClick(adapter, child, dataPosition);
    }
}
