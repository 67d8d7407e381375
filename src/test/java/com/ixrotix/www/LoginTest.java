/*
 * Tests password login. Its static helpers build the main screen on the user tab, tap the avatar
 * to get the login intent, read the shown name, and fill in and submit the login form;
 * ChangeInfoTest also uses nameShown. One test logs in and checks the stored openid and token,
 * result code 1, and the name the user tab shows once that result is delivered. The other checks
 * local input refusals, the server's error message, a network failure and the messages of
 * InputChecker.checkNewPwd.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrotix.www.activity.LoginActivity;
import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.util.InputChecker;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Login with account and password. */
public class LoginTest extends AppTest {

    /** Main screen on the user tab, logged out. */
    static MainActivity userTab() {
        // Built with no stored login, so the tab shows its logged-out state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom3);
        return main;
    }

    /** The avatar tap of a logged-out user tab: the intent of LoginActivity, started for a result. */
    static Intent tapAvatar(MainActivity main) {
        click(main, R.id.iv_fragment_user_avatar);
        // A logged-out avatar tap starts the login screen for a result; its intent lets the test
        // build LoginActivity and later deliver the result back.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static String nameShown(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_fragment_user_name)).getText().toString();
    }

    static void type(LoginActivity login, String account, String pwd) {
        ((EditText) login.findViewById(R.id.et_activity_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_activity_login_password)).setText(pwd);
        // click idles the looper, so a toast from a local check can be read at once, while answers
        // from the server still need waitFor.
        click(login, R.id.btn_activity_login_login);
    }

    @Test
    public void passwordLoginIsStoredAndShownOnTheUserTab() throws Exception {
        server.addUser("13800000001", "secret1");
        MainActivity main = userTab();
        Intent toLogin = tapAvatar(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        type(login, "13800000001", "secret1");
        waitFor(login::isFinishing);

        UserLoginInfo stored = DataSupport.findLast(UserLoginInfo.class);
        String openid = server.openidOf("13800000001");
        assertEquals(openid, stored.getOpenid());
        assertEquals(server.users().get(openid).get("token"), stored.getToken());
        // Main is expected to handle a result with code 1.
        assertEquals(1, shadowOf(login).getResultCode());

        // Hands the login's result intent to main together with the original request intent, as
        // the system does when the login screen finishes.
        shadowOf(main).receiveResult(toLogin, 1, shadowOf(login).getResultIntent());
        assertEquals("锦州网友", nameShown(main));
    }

    @Test
    public void badInputIsRefusedAndWrongPasswordShowsTheServersMessage() throws Exception {
        server.addUser("13800000002", "12345"); // the server would take this short password
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty account is refused before the password is looked at.
        type(login, "", "secret1");
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        type(login, "13800000002", "12345");
        // Five characters are refused locally, even though the server would accept them.
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());

        type(login, "13800000002", "wrong12");
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refused login leaves no stored row.
        assertTrue(DataSupport.findAll(UserLoginInfo.class).isEmpty());

        System.setProperty("server", "http://127.0.0.1:1"); // no server answers there
        type(login, "13800000002", "secret1");
        waitFor(() -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // checkNewPwd tests the mobile, then the code, then the password; each call breaks one of
        // them with the others valid, and each returns false with its own toast. Here the mobile
        // has ten digits, one short.
        assertFalse(InputChecker.checkNewPwd("1380000000", "123456", "secret1"));
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        assertFalse(InputChecker.checkNewPwd("13800000002", "", "secret1"));
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        // A five-character new password fails the 6-character minimum.
        assertFalse(InputChecker.checkNewPwd("13800000002", "123456", "12345"));
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
    }
}
