/*
 * LitePal-stored WeChat profile whose fields Gson fills from matching userinfo JSON keys; only the
 * nickname and head image url are read back here.
 */
package com.ixrotix.www.entity;

import org.litepal.crud.DataSupport;

/**
 * 微信userinfo接口的返回
 */
public class UserWXInfoDetail extends DataSupport {

    private int id;

    private String openid;
    private String nickname;
    private String headimgurl;

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
