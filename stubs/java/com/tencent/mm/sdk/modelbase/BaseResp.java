// Stand-in for the WeChat SDK's BaseResp: WeChat's answer, carried in a Bundle.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";
    public static final String KEY_ERR_CODE = "_wxapi_resp_err_code";
    public static final String KEY_ERR_STR = "_wxapi_resp_err_str";

    /**
     * Only two codes are defined here; the SDK's ErrCode also defines others, such as
     * ERR_AUTH_DENIED (-4).
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt(KEY_COMMAND_TYPE, getType());
        b.putInt(KEY_ERR_CODE, errCode);
        b.putString(KEY_ERR_STR, errStr);
    }

    public void fromBundle(Bundle b) {
        errCode = b.getInt(KEY_ERR_CODE);
        errStr = b.getString(KEY_ERR_STR);
    }
}
