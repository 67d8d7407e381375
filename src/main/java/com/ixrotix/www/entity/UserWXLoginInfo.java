/*
 * LitePal row for the WeChat access_token reply, with fields named after its JSON keys for Gson.
 * Only the access token and openid are read back, and MyApplication.clearLoginInfo deletes all of
 * its rows.
 */
package com.ixrotix.www.entity;

import org.litepal.crud.DataSupport;

/**
 * 微信access_token接口的返回
 */
public class UserWXLoginInfo extends DataSupport {

    private int id;

    private String access_token;
    private String expires_in;
    private String refresh_token;
    private String openid;
    private String scope;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
