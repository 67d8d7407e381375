/*
 * Keeps static in-memory caches: banner lists and article lists keyed by classtype, plus a single
 * favorites list. A lookup of an unknown classtype returns a fresh empty list that is not stored,
 * so adding to that list caches nothing. The setters replace the entry, and addMultipleItemData
 * appends a page by storing a new combined list.
 */
package com.ixrotix.www.data;

import com.ixrotix.www.entity.BannerItem;
import com.ixrotix.www.entity.MultipleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存缓存: 每个classtype的banner与文章列表, 以及我的收藏列表; getter不返回null
 */
public class DataServer {

    private static final Map<String, List<BannerItem>> bannerItemData = new HashMap<>();
    private static final Map<String, List<MultipleItem>> multipleItemData = new HashMap<>();
    private static List<MultipleItem> multipleItemListMyFav = new ArrayList<>();

    public static List<BannerItem> getBannerItemData(String classtype) {
        List<BannerItem> list = bannerItemData.get(classtype);
        // Example: a classtype that was never set gives a new empty ArrayList on each call, and a
        // later set stores a different list.
        return list == null ? new ArrayList<BannerItem>() : list;
    }

    public static void setBannerItemData(List<BannerItem> list, String classtype) {
        bannerItemData.put(classtype, list);
    }

    public static List<MultipleItem> getMultipleItemData(String classtype) {
        List<MultipleItem> list = multipleItemData.get(classtype);
        return list == null ? new ArrayList<MultipleItem>() : list;
    }

    public static void setMultipleItemData(List<MultipleItem> list, String classtype) {
        multipleItemData.put(classtype, list);
    }

    /**
     * Stores a new list of the old items and then the new ones. The list handed out before stays
     * untouched, since the adapter holds that one and appends the page to it itself.
     */
    public static void addMultipleItemData(List<MultipleItem> list, String classtype) {
        // Example: 10 cached items plus a page of 5 store a new 15-item list under the key.
        List<MultipleItem> all = new ArrayList<>(getMultipleItemData(classtype));
        all.addAll(list);
        multipleItemData.put(classtype, all);
    }

    public static List<MultipleItem> getMultipleItemListMyFav() {
        return multipleItemListMyFav;
    }

    public static void setMultipleItemDataMyFav(List<MultipleItem> list) {
        // Stores the caller's list itself, so later changes the caller makes show up here.
        multipleItemListMyFav = list;
    }

    public static void clearMultipleItemListMyFav() {
        // Replaces the list rather than clearing it, so a list handed out earlier keeps its items.
        multipleItemListMyFav = new ArrayList<>();
    }
}
