/*
 * Gson model of a JSON response that holds an InvokeResult flag and a Value object. Value carries
 * one article's comment count, title, favourite flag, share data and id, plus a Source list. Each
 * SourceBean in that list has a Key, a URI and a Description. Every field has a @SerializedName
 * that fixes its JSON key, so renaming a Java field does not change which key it reads. The
 * toString methods nest: PhotoEntity prints Value, Value prints its list, and the list prints each
 * SourceBean.
 */
package com.ixrotix.www.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PhotoEntity {


    /**
     * InvokeResult : true
     * Value : ValueBean
     */

    @SerializedName("InvokeResult")
    private boolean InvokeResult;
    /**
     * When the JSON has no "Value" key, Gson leaves this field null, so getValue() callers must
     * check it before use.
     */
    @SerializedName("Value")
    private ValueBean Value;

    public boolean isInvokeResult() {
        return InvokeResult;
    }

    public void setInvokeResult(boolean InvokeResult) {
        this.InvokeResult = InvokeResult;
    }

    public ValueBean getValue() {
        return Value;
    }

    public void setValue(ValueBean Value) {
        this.Value = Value;
    }

    @Override
    public String toString() {
        return "PhotoEntity{" +
                "InvokeResult=" + InvokeResult +
                ", Value=" + Value +
                '}';
    }

    /**
     * Declared static, so Gson can create it without an enclosing PhotoEntity.
     */
    public static class ValueBean {
        /**
         * CommentCount : 0
         * IsFav : false
         * Source : []
         */

        @SerializedName("CommentCount")
        private int CommentCount;
        @SerializedName("Title")
        private String Title;
        @SerializedName("IsFav")
        private boolean IsFav;
        @SerializedName("RootUri")
        private String RootUri;
        @SerializedName("ShareImg")
        private String ShareImg;
        @SerializedName("ShareUrl")
        private String ShareUrl;
        /**
         * Read as an int here, so a JSON string id that is not a plain number makes Gson fail on
         * the whole response. A missing key leaves the value at 0.
         */
        @SerializedName("ArticleId")
        private int ArticleId;
        /**
         * An empty JSON array such as "Source": [] gives an empty list, while a missing key leaves
         * null. Callers that loop over getSource() need to handle both cases.
         */
        @SerializedName("Source")
        private List<SourceBean> Source;

        public int getCommentCount() {
            return CommentCount;
        }

        public void setCommentCount(int CommentCount) {
            this.CommentCount = CommentCount;
        }

        public String getTitle() {
            return Title;
        }

        public void setTitle(String Title) {
            this.Title = Title;
        }

        public boolean isIsFav() {
            return IsFav;
        }

        public void setIsFav(boolean IsFav) {
            this.IsFav = IsFav;
        }

        public String getRootUri() {
            return RootUri;
        }

        public void setRootUri(String RootUri) {
            this.RootUri = RootUri;
        }

        public String getShareImg() {
            return ShareImg;
        }

        public void setShareImg(String ShareImg) {
            this.ShareImg = ShareImg;
        }

        public String getShareUrl() {
            return ShareUrl;
        }

        public void setShareUrl(String ShareUrl) {
            this.ShareUrl = ShareUrl;
        }

        public int getArticleId() {
            return ArticleId;
        }

        public void setArticleId(int ArticleId) {
            this.ArticleId = ArticleId;
        }

        public List<SourceBean> getSource() {
            return Source;
        }

        public void setSource(List<SourceBean> Source) {
            this.Source = Source;
        }

        /**
         * Source is printed through the list's own toString, which calls SourceBean.toString for
         * each element, or prints "null" when the list is absent.
         */
        @Override
        public String toString() {
            return "ValueBean{" +
                    "CommentCount=" + CommentCount +
                    ", Title='" + Title + '\'' +
                    ", IsFav=" + IsFav +
                    ", RootUri='" + RootUri + '\'' +
                    ", ShareImg='" + ShareImg + '\'' +
                    ", ShareUrl='" + ShareUrl + '\'' +
                    ", ArticleId=" + ArticleId +
                    ", Source=" + Source +
                    '}';
        }

        /**
         * One entry of the Source array. Its toString is placed above the fields, but it prints
         * the same three values the getters return.
         */
        public static class SourceBean {
            @Override
            public String toString() {
                return "SourceBean{" +
                        "Key='" + Key + '\'' +
                        ", URI='" + URI + '\'' +
                        ", Description='" + Description + '\'' +
                        '}';
            }

            /**
             * Key :
             * URI :
             * Description :
             */

            @SerializedName("Key")
            private String Key;
            @SerializedName("URI")
            private String URI;
            @SerializedName("Description")
            private String Description;

            public String getKey() {
                return Key;
            }

            public void setKey(String Key) {
                this.Key = Key;
            }

            public String getURI() {
                return URI;
            }

            public void setURI(String URI) {
                this.URI = URI;
            }

            public String getDescription() {
                return Description;
            }

            public void setDescription(String Description) {
                this.Description = Description;
            }
        }
    }
}
