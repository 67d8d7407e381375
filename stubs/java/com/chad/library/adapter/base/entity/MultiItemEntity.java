package com.chad.library.adapter.base.entity;

/** An item that tells a BaseMultiItemQuickAdapter which layout (item type) it uses. */
public interface MultiItemEntity {
    int getItemType();
}
