/*
 * Tests WeChat and QQ login against the test server. For WeChat, the login screen sends a SendAuth
 * request, and WeChat's reply is played by starting WXEntryActivity with a SendAuth response
 * carrying a code. The second test cuts the server address at each of the three WeChat requests in
 * turn and expects the network-error toast. For QQ, a JSON login result is fed into the login
 * screen's onActivityResult. Static state that survives between tests is reset by the tests
 * themselves: LoginActivity.wxLogin, the recorded WeChat requests, Tencent.keptProfile, the
 * "server" system property and the queue listener.
 */
package com.ixrotix.www;

import static com.ixrotix.www.LoginTest.nameShown;
import static com.ixrotix.www.LoginTest.tapAvatar;
import static com.ixrotix.www.LoginTest.userTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.ixrotix.www.activity.LoginActivity;
import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** WeChat and QQ login. */
public class SocialLoginTest extends AppTest {

    @Test
    public void weChatLoginSyncsItsProfileAndTheUserTabShowsIt() throws Exception {
        // The flag and the recorded WeChat requests are static, so both are cleared first.
        LoginActivity.wxLogin = 0;
        WXAPIFactory.sentRequests.clear();
        MainActivity main = userTab();
        Intent toLogin = tapAvatar(main);
        ActivityController<LoginActivity> loginCtl = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        LoginActivity login = loginCtl.get();

        click(login, R.id.layout_activity_login_wx);
        SendAuth.Req req = (SendAuth.Req) WXAPIFactory.sentRequests.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        // Pausing and stopping the login screen matches it going to the background while WeChat is
        // in front.
        loginCtl.pause().stop();

        String head = server.base() + "/img/a/1/1.png";
        // The test server maps this code to this openid, nickname and avatar.
        server.registerWeChat("wx-code", "wx-openid", "微信网友", head);
        List<String> urls = requested();
        WXEntryActivity wx = weChatAnswers("wx-code");
        waitFor(wx::isFinishing);
        assertHttps(urls);

        UserLoginInfo stored = DataSupport.findLast(UserLoginInfo.class);
        assertEquals("微信网友", stored.getNickName());
        assertEquals(head, stored.getFaceIcon());
        Map<String, String> user = server.users().get(stored.getOpenid());
        assertEquals("微信网友", user.get("nickname"));
        assertEquals(head, user.get("faceIcon"));
        assertEquals(user.get("token"), stored.getToken());
        // WeChat accounts are stored with the prefix "1:"; the QQ test expects "0:".
        assertEquals("1:wx-openid", user.get("thirdParty"));

        // Coming back to the front, the login screen finishes with result 0; passed to the main
        // screen, that result shows the WeChat nickname.
        loginCtl.restart().resume();
        assertTrue(login.isFinishing());
        assertEquals(0, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(toLogin, 0, shadowOf(login).getResultIntent());
        assertEquals("微信网友", nameShown(main));
    }

    /** WeChat hands its answer with that code to WXEntryActivity. */
    static WXEntryActivity weChatAnswers(String code) {
        // toBundle writes the response into extras, the form WXEntryActivity reads from its
        // intent.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        return Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(answer)).setup().get();
    }

    @Test
    public void weChatLoginThatLosesTheServerOnTheWaySaysSoAndCloses() throws Exception {
        // the token exchange, the server's login, the sync of a first login's profile
        String[] steps = {"wxRequest", "wxInfo2ServerRequest", "wxUserInfoDetailsRequest"};
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            // Every pass restores the real address, because the previous pass's listener left the
            // property pointing at a dead port.
            System.setProperty("server", server.base());
            server.registerWeChat("code" + i, "openid" + i, "微信网友", "");
            // Once the request tagged with this step is queued, the server property is switched to
            // an address where nothing answers.
            RequestQueue.RequestEventListener cut = (request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && step.equals(request.getTag())) {
                    System.setProperty("server", "http://127.0.0.1:1"); // no server answers there
                }
            };
            // The listener is removed at the end of each pass, so it cannot affect the next step
            // or later tests.
            MyApplication.getQueue().addRequestEventListener(cut);
            // Clearing the toasts makes the latest toast this step's own.
            ShadowToast.reset();
            WXEntryActivity wx = weChatAnswers("code" + i);
            waitFor(wx::isFinishing);
            assertEquals(step, "网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
            // The step name is the assertion message, so a failure shows which cut broke.
            assertEquals(step, i == 2 ? 1 : 0, LoginActivity.wxLogin); // only the sync comes after the login
            LoginActivity.wxLogin = 0;
            MyApplication.getQueue().removeRequestEventListener(cut);
        }
    }

    @Test
    public void qqLoginStoresTheQqProfileAndTheUserTabShowsIt() throws Exception {
        // keptProfile is static and is cleared so no QQ profile carries over.
        Tencent.keptProfile = null;
        MainActivity main = userTab();
        Intent toLogin = tapAvatar(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        List<String> urls = requested();
        click(login, R.id.layout_activity_login_qq);
        ShadowActivity.IntentForResult toQq = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_LOGIN, toQq.requestCode);
        String face = server.base() + "/img/a/2/1.png";
        // A QQ login answer with openid, access token, expiry, nickname and avatar address.
        String json = "{\"openid\":\"qq-openid\",\"access_token\":\"qq-token\",\"expires_in\":\"7776000\","
                + "\"nickname\":\"QQ网友\",\"figureurl_qq_2\":\"" + face + "\"}";
        shadowOf(login).receiveResult(toQq.intent, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_RESPONSE, json));
        // The login is stored in the background, so the test waits for the row.
        waitFor(() -> DataSupport.findLast(UserLoginInfo.class) != null);

        UserLoginInfo stored = DataSupport.findLast(UserLoginInfo.class);
        assertEquals(server.users().get(stored.getOpenid()).get("token"), stored.getToken());
        assertEquals("0:qq-openid", server.users().get(stored.getOpenid()).get("thirdParty"));
        assertHttps(urls);
        // The screen stays open until two seconds of main-looper time have passed, then finishes
        // with RESULT_OK.
        assertFalse(login.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("QQ网友", nameShown(main));
        // The stored avatar is the figureurl_qq_2 address from the QQ answer.
        assertEquals(face, DataSupport.findLast(UserLoginInfo.class).getFaceIcon());
    }
}
