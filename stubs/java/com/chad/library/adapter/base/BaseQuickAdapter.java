package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter: an adapter over the very list it
 * is given, with header rows first, an empty view while the data is empty, and, while load more
 * is on and the data is not empty, a load-more row (a ProgressBar) that asks the listener for the
 * next page when it comes into view.
 */
public abstract class BaseQuickAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public static final int HEADER_VIEW = 0x111;
    public static final int EMPTY_VIEW = 0x222;
    public static final int LOADING_VIEW = 0x333;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final List<T> data;
    private final List<View> headerViews = new ArrayList<>();
    private View emptyView;
    private boolean loadMore;
    private boolean loading;
    private int pageSize;
    private RequestLoadMoreListener loadMoreListener;

    public BaseQuickAdapter(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(BaseViewHolder helper, T item);

    /** The layout of the data rows of that view type. */
    protected abstract int getLayoutId(int viewType);

    /** The view type of the data row at that data position. */
    protected abstract int getDefItemViewType(int dataPosition);

    public T getItem(int position) {
        return data.get(position);
    }

    public List<T> getData() {
        return data;
    }

    /** Appends a page and ends a running load; a page shorter than the page size ends load more. */
    public void addData(List<T> page) {
        data.addAll(page);
        loading = false;
        if (page.size() < pageSize) {
            loadMore = false;
        }
        notifyDataSetChanged();
    }

    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void addHeaderView(View header) {
        headerViews.add(header);
        notifyDataSetChanged();
    }

    public int getHeaderLayoutCount() {
        return headerViews.size();
    }

    public void setEmptyView(View view) {
        emptyView = view;
        notifyDataSetChanged();
    }

    public void openLoadMore(int pageSize) {
        this.pageSize = pageSize;
        loadMore = true;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void loadComplete() {
        loadMore = false;
        loading = false;
        notifyDataSetChanged();
    }

    /** The load-more row is the only footer, so this ends load more too. */
    public void removeAllFooterView() {
        loadComplete();
    }

    @Override
    public int getItemCount() {
        if (data.isEmpty()) {
            return headerViews.size() + (emptyView == null ? 0 : 1);
        }
        return headerViews.size() + data.size() + (loadMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int dataPosition = position - headerViews.size();
        if (dataPosition < 0) {
            return HEADER_VIEW;
        }
        if (data.isEmpty()) {
            return EMPTY_VIEW;
        }
        return dataPosition < data.size() ? getDefItemViewType(dataPosition) : LOADING_VIEW;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == HEADER_VIEW || viewType == EMPTY_VIEW) {
            view = new FrameLayout(parent.getContext());
        } else if (viewType == LOADING_VIEW) {
            view = new ProgressBar(parent.getContext());
        } else {
            return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false));
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case HEADER_VIEW:
                show((FrameLayout) holder.itemView, headerViews.get(position));
                break;
            case EMPTY_VIEW:
                show((FrameLayout) holder.itemView, emptyView);
                break;
            case LOADING_VIEW:
                if (!loading && loadMoreListener != null) {
                    loading = true;
                    loadMoreListener.onLoadMoreRequested();
                }
                break;
            default:
                convert(holder, data.get(position - headerViews.size()));
        }
    }

    private static void show(FrameLayout row, View view) {
        row.removeAllViews();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        row.addView(view);
    }
}
