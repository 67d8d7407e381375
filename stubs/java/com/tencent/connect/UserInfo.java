// Stand-in for the QQ SDK's UserInfo: answers with the profile kept from the last login answer.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token.getOpenId() == null || Tencent.keptProfile == null) {
            listener.onError(new UiError(-1, "no QQ login", null));
            return;
        }
        listener.onComplete(Tencent.keptProfile);
    }
}
