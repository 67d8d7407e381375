package com.chad.library.adapter.base.entity;

/** Stand-in for BaseRecyclerViewAdapterHelper's MultiItemEntity: an item that tells its layout (item type). */
public interface MultiItemEntity {
    int getItemType();
}
