/*
 * LitePal-stored QQ profile whose field names match the profile JSON keys that Gson fills;
 * BaseUiListener replaces it after each login.
 */
package com.ixrotix.www.entity;

import org.litepal.crud.DataSupport;

/**
 * QQ用户信息接口的返回
 */
public class UserQQInfoDetail extends DataSupport {

    private int id;

    private String nickname;
    private String figureurl_qq_2;

    public String getNickname() {
        return nickname;
    }

    public String getFigureurl_qq_2() {
        return figureurl_qq_2;
    }
}
