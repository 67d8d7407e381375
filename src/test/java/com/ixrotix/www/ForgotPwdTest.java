/*
 * Resets a password starting from the login screen. The test registers a mobile on the server with
 * an old password, then opens ForgotPwdActivity from the forgot link. It requests a code, types
 * the code the server issued and a new password, then confirms. Finally it checks the server's
 * password, the stored token, and that exactly three requests were made, all over https.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixrotix.www.activity.ForgotPwdActivity;
import com.ixrotix.www.activity.LoginActivity;
import com.ixrotix.www.entity.UserLoginInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Set a new password with the code sent to the registered mobile. */
public class ForgotPwdTest extends AppTest {

    @Test
    public void newPasswordIsSetAndItsLoginStored() throws Exception {
        String mobile = "13700000001";
        // The account exists only on the server; nothing is stored locally beforehand.
        server.addUser(mobile, "oldpwd1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_activity_login_forgot);
        Intent intent = shadowOf(login).getNextStartedActivity();
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, intent).setup().get();

        // Both listeners attach before the code request, so the count and the address list cover
        // the whole flow.
        AtomicInteger answers = answersHandled();
        List<String> urls = requested();
        ((EditText) forgot.findViewById(R.id.et_activity_forgot_pwd_account)).setText(mobile);
        click(forgot, R.id.btn_activity_forgot_pwd_vcode);
        // codeFor can return the code only after the server has issued it, so the test waits for
        // one handled answer first.
        waitFor(() -> answers.get() == 1);
        ((EditText) forgot.findViewById(R.id.et_activity_forgot_pwd_vcode)).setText(server.codeFor(mobile));
        ((EditText) forgot.findViewById(R.id.et_activity_forgot_pwd_newpwd)).setText("newpwd1");
        click(forgot, R.id.btn_activity_forgot_pwd_confirm);
        waitFor(forgot::isFinishing);

        assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
        Map<String, String> user = server.users().get(server.openidOf(mobile));
        assertEquals("newpwd1", user.get("password")); // the old one no longer matches
        UserLoginInfo stored = DataSupport.findLast(UserLoginInfo.class);
        // The reset also stores a login whose token matches the server's current token for this
        // account.
        assertEquals(user.get("token"), stored.getToken());
        // Counting from the code request onward, the flow makes exactly three requests.
        assertEquals(3, urls.size());
        assertHttps(urls);
    }
}
