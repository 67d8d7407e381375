// Stand-in for the QQ SDK's UserInfo: answers with the profile kept from the last login answer.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        JSONObject profile = Tencent.keptProfile;
        if (token == null || token.getOpenId() == null) {
            listener.onError(new UiError(-1, "openid not set", null));
            return;
        }
        if (profile == null) {
            listener.onError(new UiError(-1, "no profile kept from a login answer", null));
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
            result.put("nickname", profile.opt("nickname"));
            result.put("figureurl_qq_2", profile.opt("figureurl_qq_2"));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, "could not build the profile", e.toString()));
            return;
        }
        listener.onComplete(result);
    }
}
