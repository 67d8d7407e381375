/*
 * Holds one headline banner entry (thumbnail url, title, shared uri, article id and other text
 * fields), filled through setters. SimpleImageBanner reads the title and thumbnail for each page.
 * Only thumbnail, title, sharedUri and articleId have getters; extImgs, articleType and joinTime
 * can only be set here.
 */
package com.ixrotix.www.entity;

/**
 * 头条banner
 */
public class BannerItem {

    private String thumbnail;
    private String title;
    private String extImgs;
    private String sharedUri;
    private String articleType;
    private String articleId;
    private String joinTime;

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
    }
}
