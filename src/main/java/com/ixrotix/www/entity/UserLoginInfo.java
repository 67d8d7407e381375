/*
 * LitePal table row holding one login session: an open id, an access token, a refresh token, a
 * sync mark, a nickname, a face icon and a time value. ContributeFragment loads the last stored
 * row with DataSupport.findLast and sends its Token with each submission request. Fields use
 * capitalised names, so LitePal names the columns after them.
 */
package com.ixrotix.www.entity;

import org.litepal.crud.DataSupport;

public class UserLoginInfo extends DataSupport {

    /**
     * LitePal treats a field named id as the primary key and assigns it on save. findLast orders
     * rows by this key.
     */
    private int id;

    private String Openid;
    private String Token;
    private String RefrshToken;
    private String LastSync;
    private String NickName;
    private String FaceIcon;
    private String TimeSpan;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOpenid() {
        return Openid;
    }

    public void setOpenid(String openid) {
        Openid = openid;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getRefrshToken() {
        return RefrshToken;
    }

    public void setRefrshToken(String refrshToken) {
        RefrshToken = refrshToken;
    }

    public String getLastSync() {
        return LastSync;
    }

    public void setLastSync(String lastSync) {
        LastSync = lastSync;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getFaceIcon() {
        return FaceIcon;
    }

    public void setFaceIcon(String faceIcon) {
        FaceIcon = faceIcon;
    }

    public String getTimeSpan() {
        return TimeSpan;
    }

    public void setTimeSpan(String timeSpan) {
        TimeSpan = timeSpan;
    }

    /**
     * Prints one field per line and leaves out id. A null field prints as "null".
     */
    @Override
    public String toString() {
        return " Openid : " + getOpenid() + "\n" +
                " Token : " + getToken() + "\n" +
                " RefrshToken " + getRefrshToken() + "\n" +
                " LastSync " + getLastSync() + "\n" +
                " NickName " + getNickName() + "\n" +
                " FaceIcon " + getFaceIcon() + "\n" +
                " TimeSpan " + getTimeSpan() + "\n";

    }
}
