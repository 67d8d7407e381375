package com.chad.library.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter.
 *
 * <p>Adapter positions: the header rows (one per header view) come first, then the data rows.
 * While the data is empty, an empty view (if set) takes one row after the headers and there is
 * no load-more row. While load more is on and the data is not empty, a load-more row (a
 * ProgressBar) follows the data.
 *
 * <p>The adapter works on the very list it is given (never a copy).
 */
public abstract class BaseQuickAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /** View type of the header rows. */
    public static final int HEADER_VIEW = 0x111;
    /** View type of the empty-view row. */
    public static final int EMPTY_VIEW = 0x222;
    /** View type of the load-more row. */
    public static final int LOADING_VIEW = 0x333;

    /** Called when the load-more row comes into view and no load is running. */
    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    protected List<T> mData;

    private final List<View> mHeaderViews = new ArrayList<View>();
    private View mEmptyView;

    private boolean mLoadMoreEnable;
    private boolean mLoading;
    private int mPageSize;
    private RequestLoadMoreListener mRequestLoadMoreListener;

    /** The data size as last reported to the RecyclerView through this adapter's notifications. */
    private int mNotifiedDataSize;

    public BaseQuickAdapter(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mNotifiedDataSize = mData.size();
    }

    // ------------------------------------------------------------------ subclass hooks

    /** Binds one data item to its row. */
    protected abstract void convert(BaseViewHolder helper, T item);

    /** The layout resource inflated for data rows of the given view type. */
    protected abstract int getLayoutId(int viewType);

    /** The view type of the data row at the given data position (default 0). */
    protected int getDefItemViewType(int dataPosition) {
        return 0;
    }

    // ------------------------------------------------------------------ data

    /** The item at the given data position, or null when the position is outside the data. */
    public T getItem(int position) {
        if (position < 0 || position >= mData.size()) {
            return null;
        }
        return mData.get(position);
    }

    /** The list this adapter works on. */
    public List<T> getData() {
        return mData;
    }

    /**
     * Appends a page to the list and shows it. A running load ends; when the page is shorter than
     * the page size given to openLoadMore, load more ends for good.
     */
    public void addData(List<T> newData) {
        int added = newData == null ? 0 : newData.size();
        boolean consistent = mData.size() == mNotifiedDataSize;
        int oldSize = mData.size();
        boolean hadLoadRow = hasLoadMoreRow();
        if (added > 0) {
            mData.addAll(newData);
        }
        mLoading = false;
        if (added < mPageSize) {
            mLoadMoreEnable = false;
        }
        boolean hasLoadRow = hasLoadMoreRow();
        if (!consistent || oldSize == 0) {
            notifyEverything();
            return;
        }
        int headers = getHeaderLayoutCount();
        if (added > 0) {
            notifyItemRangeInserted(headers + oldSize, added);
        }
        if (hadLoadRow && !hasLoadRow) {
            notifyItemRemoved(headers + mData.size());
        } else if (!hadLoadRow && hasLoadRow) {
            notifyItemInserted(headers + mData.size());
        }
        mNotifiedDataSize = mData.size();
    }

    /** Removes the item at the given data position from the list and from the view. */
    public void remove(int position) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        boolean consistent = mData.size() == mNotifiedDataSize;
        mData.remove(position);
        if (!consistent || mData.isEmpty()) {
            // The load-more row goes and the empty view (if any) comes.
            notifyEverything();
            return;
        }
        notifyItemRemoved(getHeaderLayoutCount() + position);
        mNotifiedDataSize = mData.size();
    }

    // ------------------------------------------------------------------ header / empty view

    /** Adds a header row (below the headers added before) above the data. */
    public void addHeaderView(View header) {
        if (header == null) {
            throw new IllegalArgumentException("header must not be null");
        }
        if (mHeaderViews.contains(header)) {
            return;
        }
        mHeaderViews.add(header);
        if (mData.size() == mNotifiedDataSize) {
            notifyItemInserted(mHeaderViews.size() - 1);
        } else {
            notifyEverything();
        }
    }

    /** The number of header rows. */
    public int getHeaderLayoutCount() {
        return mHeaderViews.size();
    }

    /** The view shown (as one row after the headers) while the data is empty. */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        notifyEverything();
    }

    // ------------------------------------------------------------------ load more

    /** Turns load more on; a page shorter than pageSize (see addData) turns it off again. */
    public void openLoadMore(int pageSize) {
        mPageSize = pageSize;
        setLoadMore(true);
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener) {
        mRequestLoadMoreListener = listener;
    }

    /** Ends load more: the load-more row goes away. */
    public void loadComplete() {
        setLoadMore(false);
    }

    /** Removes the footer rows; the only footer is the load-more row, so load more ends. */
    public void removeAllFooterView() {
        setLoadMore(false);
    }

    private void setLoadMore(boolean enable) {
        boolean hadLoadRow = hasLoadMoreRow();
        mLoadMoreEnable = enable;
        mLoading = false;
        boolean hasLoadRow = hasLoadMoreRow();
        if (hadLoadRow == hasLoadRow) {
            return;
        }
        if (mData.size() != mNotifiedDataSize) {
            notifyEverything();
        } else if (hasLoadRow) {
            notifyItemInserted(getHeaderLayoutCount() + mData.size());
        } else {
            notifyItemRemoved(getHeaderLayoutCount() + mData.size());
        }
    }

    private boolean hasLoadMoreRow() {
        return mLoadMoreEnable && !mData.isEmpty();
    }

    private boolean hasEmptyRow() {
        return mEmptyView != null && mData.isEmpty();
    }

    private void notifyEverything() {
        mNotifiedDataSize = mData.size();
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------------ RecyclerView.Adapter

    @Override
    public int getItemCount() {
        int count = getHeaderLayoutCount();
        if (mData.isEmpty()) {
            return count + (hasEmptyRow() ? 1 : 0);
        }
        return count + mData.size() + (hasLoadMoreRow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int headers = getHeaderLayoutCount();
        if (position < headers) {
            return HEADER_VIEW;
        }
        int dataPosition = position - headers;
        if (mData.isEmpty()) {
            return EMPTY_VIEW;
        }
        if (dataPosition < mData.size()) {
            return getDefItemViewType(dataPosition);
        }
        return LOADING_VIEW;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        switch (viewType) {
            case HEADER_VIEW: {
                FrameLayout container = new FrameLayout(context);
                container.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new BaseViewHolder(container);
            }
            case EMPTY_VIEW: {
                FrameLayout container = new FrameLayout(context);
                container.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new BaseViewHolder(container);
            }
            case LOADING_VIEW: {
                ProgressBar progressBar = new ProgressBar(context);
                progressBar.setIndeterminate(true);
                int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
                progressBar.setPadding(0, padding, 0, padding);
                progressBar.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new BaseViewHolder(progressBar);
            }
            default: {
                View view = LayoutInflater.from(context)
                        .inflate(getLayoutId(viewType), parent, false);
                return new BaseViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case HEADER_VIEW: {
                int index = position;
                if (index >= 0 && index < mHeaderViews.size()) {
                    putInto((FrameLayout) holder.itemView, mHeaderViews.get(index), false);
                }
                break;
            }
            case EMPTY_VIEW: {
                FrameLayout container = (FrameLayout) holder.itemView;
                if (mEmptyView != null) {
                    ViewGroup.LayoutParams lp = mEmptyView.getLayoutParams();
                    ViewGroup.LayoutParams own = container.getLayoutParams();
                    if (lp != null && own != null
                            && (own.width != lp.width || own.height != lp.height)) {
                        own.width = lp.width;
                        own.height = lp.height;
                        container.setLayoutParams(own);
                    }
                    putInto(container, mEmptyView, true);
                } else {
                    container.removeAllViews();
                }
                break;
            }
            case LOADING_VIEW: {
                if (!mLoading && mLoadMoreEnable && mRequestLoadMoreListener != null) {
                    mLoading = true;
                    mRequestLoadMoreListener.onLoadMoreRequested();
                }
                break;
            }
            default: {
                int dataPosition = position - getHeaderLayoutCount();
                if (dataPosition >= 0 && dataPosition < mData.size()) {
                    convert(holder, mData.get(dataPosition));
                }
                break;
            }
        }
    }

    /** Moves a header or the empty view into a row container (out of any former parent). */
    private static void putInto(FrameLayout container, View view, boolean fill) {
        if (view.getParent() == container && container.getChildCount() == 1) {
            return;
        }
        container.removeAllViews();
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            container.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    fill ? ViewGroup.LayoutParams.MATCH_PARENT
                            : ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            container.addView(view);
        }
    }
}
