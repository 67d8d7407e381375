// Stand-in for the QQ SDK's Tencent: QQ is not installed, so the login is started as an Intent for
// whoever plays QQ's part, its answer comes back through onActivityResultData, and shares are kept.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static final String TAG = "Tencent";

    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String KEY_RESPONSE = "key_response";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_SCOPE = "scope";

    // Profile ("nickname", "figureurl_qq_2") from the last login answer; read by UserInfo.
    public static JSONObject keptProfile;

    private final QQToken token;

    public Bundle lastShareParams;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Expiry is not tracked, because setAccessToken drops expiresIn; in the SDK, the session also
     * ends when the token expires.
     */
    public boolean isSessionValid() {
        return token.getAccessToken() != null && token.getOpenId() != null;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(KEY_APP_ID, token.getAppId());
        intent.putExtra(KEY_SCOPE, scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            Log.d(TAG, "login request handed on, scope " + scope);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "no app handles the login request", e.toString()));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        String answer = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (resultCode != Activity.RESULT_OK || answer == null) {
            listener.onCancel();
            return true;
        }
        JSONObject json;
        try {
            json = new JSONObject(answer);
            JSONObject profile = new JSONObject();
            profile.put("nickname", json.optString("nickname", null));
            profile.put("figureurl_qq_2", json.optString("figureurl_qq_2", null));
            // Kept for UserInfo, which in this stub answers from it instead of asking QQ's servers
            // for the profile as the SDK does.
            keptProfile = profile;
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad login answer", e.toString()));
            return true;
        }
        listener.onComplete(json);
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }

    /**
     * The listener is never called here, whereas the SDK reports the share's outcome through it.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastShareParams = params;
        Log.d(TAG, "share request handed on: " + params);
    }
}
