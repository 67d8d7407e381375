// Stand-in for the WeChat SDK's SendAuth: the sign-in request and WeChat's answer carrying the code.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

    public static final int TYPE = 1;

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {

        public static final String KEY_CODE = "_wxapi_auth_resp_code";

        /**
         * Only the code is carried over; the SDK's SendAuth.Resp also has fields such as state,
         * lang and country.
         */
        public String code;

        public Resp() {
        }

        public Resp(Bundle b) {
            fromBundle(b);
        }

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString(KEY_CODE, code);
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            code = b.getString(KEY_CODE);
        }
    }
}
