/*
 * Holds one row of a list shown through a multi-item adapter, whose getItemType result selects how
 * the row is laid out. The other fields carry the row's title, images, sharing link and article
 * data, all filled through setters. The class is Serializable, so a whole item can be written with
 * Java serialization, and its List field is serialized together with it.
 */
package com.ixrotix.www.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.List;

public class MultipleItem implements MultiItemEntity, Serializable {

    /**
     * Type codes read back through getItemType; the adapter picks a layout from this value.
     */
    public static final int TEXT = 1;
    public static final int IMGS = 2;
    public static final int IMG = 3;
    public static final int TEXT2 = 4;

    private String title;
    private String vol;

    /**
     * Can hold TEXT2 (4) only when it comes through the constructor, because setItemType folds
     * every value above IMG back to TEXT.
     */
    private int itemType;

    private List<String> thumbnail;

    private String extImgs;

    private String sharedUri;

    private String articleType;

    private String articleId;

    private String joinTime;


    public MultipleItem() {
    }

    public MultipleItem(int itemType) {
        this.itemType = itemType;
    }


    @Override
    public int getItemType() {
        return itemType;
    }

    /**
     * Any value above IMG (3) becomes TEXT: setItemType(4) or setItemType(9) stores 1, while 0 or
     * a negative number is stored unchanged.
     */
    public void setItemType(int itemType) {
        if (itemType > IMG) {
            itemType = TEXT;
        }
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVol() {
        return vol;
    }

    public void setVol(String vol) {
        this.vol = vol;
    }

    public List<String> getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(List<String> thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getExtImgs() {
        return extImgs;
    }

    public void setExtImgs(String extImgs) {
        this.extImgs = extImgs;
    }

    public String getSharedUri() {
        return sharedUri;
    }

    public void setSharedUri(String sharedUri) {
        this.sharedUri = sharedUri;
    }

    public String getArticleType() {
        return articleType;
    }

    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
    }

    /**
     * Builds a single-line dump from the getters, so unset fields print as "null" and the
     * thumbnail list prints as its own toString.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" itemtype: ").append(getItemType())
                .append(" title: ").append(getTitle())
                .append(" vol: ").append(getVol())
                .append(" thumbnail: ").append(getThumbnail())
                .append(" extImgs: ").append(getExtImgs())
                .append(" sharedUri: ").append(getSharedUri())
                .append(" articleType: ").append(getArticleType())
                .append(" articleId: ").append(getArticleId())
                .append(" joinTime: ").append(getJoinTime());
        return stringBuilder.toString();
    }
}
